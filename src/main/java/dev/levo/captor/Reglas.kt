package dev.levo.captor

import java.io.IOException
import java.util.Locale

/**
 * Reglas del cliente reunidas en un solo lugar, sin dependencias de Android,
 * para poder probarlas con JUnit puro.
 */
object Reglas {

    /** Backoff (best-effort): espera ante error transitorio de red. */
    const val ESPERA_BASE_MS = 20_000L
    const val ESPERA_MAX_MS = 5 * 60_000L

    /** Errores transitorios seguidos tras los que se corta la ronda. */
    const val MAX_TRANSITORIOS_SEGUIDOS = 3

    /** Intentos con error definitivo tras los que se descarta una captura. */
    const val MAX_INTENTOS_DEFINITIVOS = 25

    /** Edad máxima de una captura en cola (7 días). */
    const val MAX_EDAD_COLA_MS = 7 * 24 * 60 * 60 * 1000L

    private const val VENCIDO =
        "El código no es válido o ya venció. Genera uno nuevo en %s (cada código sirve una sola vez y dura pocos minutos)."
    private const val BLOQUEADO =
        "Hubo demasiados intentos con códigos equivocados. Espera 15 minutos y genera un código nuevo en %s."
    private const val FORMATO =
        "Ese código no es correcto. Revisa que esté completo; se ve así: KOMO-ABCD1234 (o KIPU-ABCD1234)."
    /**
     * Both placeholders take the app name.
     */
    private const val BAJA =
        "Este celular fue dado de baja en %s. Genera un código nuevo desde el panel de %s."
    private const val NO_DISP =
        "%s no tiene NovaCaptor habilitado para este negocio. Avisa a soporte de NovaSoft."

    /** Prefijo de app aceptable al reintentar con el que sugiere el servidor. */
    private val PREFIJO_VALIDO = Regex("^[a-z]{3,8}$")

    /** Red caída o HTTP 5xx/408/429: se reintenta solo. */
    fun esTransitorio(e: Throwable): Boolean = when (e) {
        is IOException -> true // red caída = transitoria
        is ErrorServidor -> e.http >= 500 || e.http == 408 || e.http == 429
        else -> false
    }

    /**
     * The match is exact and case-sensitive.
     */
    fun esSecretoRechazado(error: String): Boolean = error == "NO_AUTORIZADO"

    /** Espera de backoff por rondas fallidas: base * 2^rondas (rondas hasta 5), tope ESPERA_MAX_MS. */
    fun esperaMs(rondasFallidas: Int, secretoRechazado: Boolean): Long = when {
        // A rejected secret jumps straight to the longest wait, whatever the round count.
        secretoRechazado -> ESPERA_MAX_MS
        // Doubles per failed round and caps at ESPERA_MAX_MS: 1 → 40 s, 2 → 80 s, 3 → 160 s, 4 and
        // beyond → 300 s. Limiting the shift to 5 keeps it from growing without bound.
        rondasFallidas <= 0 -> ESPERA_BASE_MS
        else -> (ESPERA_BASE_MS shl rondasFallidas.coerceAtMost(5)).coerceAtMost(ESPERA_MAX_MS)
    }

    /** Solo se borra tras desvincular si nadie revinculó con otro secreto mientras tanto. */
    fun borrarTrasDesvincular(secretoDesvinculado: String, secretoVigente: String): Boolean =
        secretoDesvinculado.isNotBlank() && secretoDesvinculado == secretoVigente

    /**
     * La cola se vacía cuando cambia el secreto y no consta que el negocio siga
     * siendo el mismo.
     */
    fun debeVaciarCola(
        secretoPrevio: String,
        secretoNuevo: String,
        negocioPrevio: String = "",
        negocioNuevo: String = "",
    ): Boolean =
        secretoPrevio.isNotBlank() && secretoPrevio != secretoNuevo &&
                (negocioPrevio.isBlank() || negocioNuevo.isBlank() || negocioPrevio != negocioNuevo)

    /** Clave del negocio: url|prefijo|empresaId normalizados; vacía sin empresaId. */
    fun negocio(url: String, prefijo: String, empresaId: String): String =
        if (empresaId.isBlank()) "" else
            url.trim().trimEnd('/').lowercase(Locale.ROOT) + "|" +
                    prefijo.trim().lowercase(Locale.ROOT) + "|" + empresaId.trim()

    /** Prefijo con el que reintentar una vez si el servidor dice que el código es de otra app. */
    fun prefijoReintento(e: Throwable, prefijoProbado: String, yaReintentado: Boolean): String? {
        // At most one retry, and only for an OTRA_APP rejection. Any other error returns null.
        if (yaReintentado || e !is RechazoServidor || e.motivo != "OTRA_APP") return null
        val sugerido = e.prefijo.trim().lowercase(Locale.ROOT)
        // After trim and lowercase, the suggestion must be 3 to 8 letters a–z. Otherwise there is
        // no retry.
        if (!PREFIJO_VALIDO.matches(sugerido)) return null
        // A suggestion equal to the prefix already tried gives null, so the same call is not
        // repeated.
        return if (sugerido != prefijoProbado.lowercase(Locale.ROOT)) sugerido else null
    }

    /**
     * NO_AUTORIZADO also counts as unlinked, since the server no longer accepts that secret.
     */
    fun desvinculadoOk(ok: Boolean, error: String): Boolean = ok || error == "NO_AUTORIZADO"

    fun mensajeVincular(e: Throwable, app: String): String = when (e) {
        is IOException ->
            "No se pudo conectar. Revisa que el celular tenga internet (Wi-Fi o datos) y vuelve a intentar."
        is ErrorServidor -> when {
            e.http == 404 ->
                "Este código es de $app, pero $app todavía no está habilitado para NovaCaptor. Avisa a soporte de NovaSoft."
            e.http == 401 || e.http == 403 ->
                "El servidor no reconoció a la app. Avisa a soporte de NovaSoft."
            e.http >= 500 ->
                "El servidor no respondió bien. Espera un minuto y vuelve a intentar."
            else ->
                "No se pudo vincular (error ${e.http}). Vuelve a intentar o avisa a soporte."
        }
        is RechazoServidor -> mensajeRechazo(e, app)
        else -> "No se pudo vincular. Vuelve a intentar en un momento."
    }

    fun mensajeRechazo(e: RechazoServidor, app: String): String {
        // The reason is compared case-insensitively. A blank or unknown reason falls through to
        // matching the error text.
        when (e.motivo.uppercase(Locale.ROOT)) {
            "CODIGO_INVALIDO" -> return VENCIDO.format(app)
            "BLOQUEADO" -> return BLOQUEADO.format(app)
            "OTRA_APP" -> {
                val otra = Defaults.nombreApp(e.prefijo.ifBlank { "otra app" })
                return "Este código es de $otra, no de $app. Genera el código desde $otra o pide uno nuevo."
            }
            "FORMATO" -> return FORMATO
            "EQUIPO_INACTIVO" -> return BAJA.format(app, app)
            "NO_DISPONIBLE" -> return NO_DISP.format(app)
        }
        // Sin motivo conocido: se interpreta el texto del error.
        val error = e.error.lowercase(Locale.ROOT)
        // The first match wins, so order matters. A text containing both "bloqueado" and
        // "inválido" yields BLOQUEADO.
        return when {
            "bloquead" in error -> BLOQUEADO.format(app)
            "vencid" in error || "inválid" in error || "invalid" in error ||
                    "no existe" in error || "usado" in error -> VENCIDO.format(app)
            "caracteres" in error || "formato" in error || "no coincide" in error -> FORMATO
            "equipo no disponible" in error || "no_autorizado" in error ||
                    "desactivad" in error -> BAJA.format(app, app)
            "no_disponible" in error -> NO_DISP.format(app)
            // Only an exact match counts here, not a substring.
            error == "sin_secreto" ->
                "El servidor no completó la vinculación. Genera un código nuevo e intenta otra vez."
            // Unrecognised non-blank server text is shown as is, with its original case.
            e.error.isNotBlank() -> e.error
            else -> "No se pudo vincular. Vuelve a intentar en un momento."
        }
    }

    /**
     * The round stops at the third consecutive transient error.
     */
    fun cortarRonda(transitoriosSeguidos: Int): Boolean = transitoriosSeguidos >= MAX_TRANSITORIOS_SEGUIDOS

    /**
     * The capture is discarded once n reaches 25.
     */
    fun descartarPorIntentos(n: Int): Boolean = n >= MAX_INTENTOS_DEFINITIVOS

    /**
     * A timestamp of 0 or less never expires. Expiry needs strictly more than 7 days.
     */
    fun vencidaEnCola(tsMillis: Long, ahora: Long): Boolean =
        tsMillis > 0L && ahora - tsMillis > MAX_EDAD_COLA_MS
}
