package dev.levo.captor;

/** Recursos generados por aapt (equivalente al R.java real). */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034210;
        public static int navy = 2131034865;
        public static int tarjeta = 2131034890;
        public static int tarjeta2 = 2131034891;
        public static int cian = 2131034160;
        public static int texto = 2131034892;
        public static int texto2 = 2131034893;
        public static int texto3 = 2131034894;
        public static int ok = 2131034868;
        public static int aviso = 2131034141;
        public static int error = 2131034203;
        public static int oro = 2131034869;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int inUrl = 2131230927;
        public static int inEquipo = 2131230925;
        public static int txtVinculo = 2131231179;
        public static int txtErrorVincular = 2131231174;
        public static int inCodigo = 2131230924;
        public static int btnVincular = 2131230812;
        public static int txtCaptura = 2131231172;
        public static int txtContadores = 2131231173;
        public static int txtLog = 2131231176;
        public static int btnDesvincular = 2131230810;
        public static int txtBateria = 2131231171;
        public static int txtPermiso = 2131231177;
        public static int txtInternet = 2131231175;
        public static int txtResumen = 2131231178;
        public static int swCaptura = 2131231121;
        public static int cardVincular = 2131230817;
        public static int cardEstado = 2131230816;
        public static int btnWifi = 2131230813;
        public static int btnBateria = 2131230809;
        public static int btnPermiso = 2131230811;
        public static int btnAvanzado = 2131230808;
        public static int inAnon = 2131230923;
        public static int inPrefijo = 2131230926;
        public static int panelAvanzado = 2131231038;
    }

    public static final class style {
        private style() {}
        public static int Campo = 2131755296;
        public static int FilaEstado = 2131755301;
        public static int Theme_LevoCaptor = 2131755563;
        public static int BotonFila = 2131755295;
        public static int Etiqueta = 2131755300;
    }
}
