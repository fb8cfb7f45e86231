package dev.levo.captor

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Configuración local del captor. */
object Prefs {
    private const val P = "levocaptor"

    /** Lee la configuración guardada. `secreto` vacío = sin vincular. */
    fun leer(ctx: Context): Cfg {
        val s = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // A missing, null or whitespace-only prefix falls back to "komo".
        val prefijo = (s.getString("prefijo", "komo") ?: "").trim().ifBlank { "komo" }
        return Cfg(url = (s.getString("url", "") ?: "").trim(),
                   anon = (s.getString("anon", "") ?: "").trim(),
                   prefijo = prefijo,
                   equipo = (s.getString("equipo", "") ?: "").trim(),
                   secreto = (s.getString("secreto", "") ?: "").trim())
    }

    /** Aplica un vínculo en un solo commit. Si el secreto o el negocio emisor
     *  cambian, las entregas pendientes se vacían en el mismo bloqueo y ANTES
     *  de persistir la nueva configuración.
     *  Devuelve cuántas se vaciaron (0 si no hubo descarte). */
    @Synchronized
    fun aplicarVinculo(ctx: Context, url: String, anon: String, prefijo: String,
                       equipo: String, secreto: String, nombre: String, local: String,
                       empresa: String, empresaId: String = ""): Int {
        val previo = leer(ctx)
        // "negocio" is read directly because Cfg does not hold it. A value that was never saved
        // reads as "".
        val prevNegocio = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
            .getString("negocio", "") ?: ""
        // The business is derived from the new url, prefijo and empresaId. A blank prefijo becomes
        // "komo", matching the default in leer, so an empty value never counts as a change of
        // business.
        val negocio = Reglas.negocio(url, prefijo.ifBlank { "komo" }, empresaId)
        val debeVaciar = Reglas.debeVaciarCola(previo.secreto, secreto.trim(), prevNegocio, negocio)
        // Count before clearing, so the returned number is what the clear removes. If no clear is
        // needed, the result is 0.
        val vaciadas = if (debeVaciar) Cola.tamano(ctx) else 0
        // The queue is cleared before the new settings are committed, so no pending delivery is
        // left alongside a different secret or business.
        if (debeVaciar) Cola.vaciar(ctx)
        // commit rather than apply, so the link is on disk before the count is returned. It also
        // clears any previous revocation and error.
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString("url", url.trim())
            .putString("anon", anon.trim())
            .putString("prefijo", prefijo.trim().ifBlank { "komo" })
            .putString("equipo", equipo.trim())
            .putString("secreto", secreto.trim())
            .putString("nombre", nombre.trim())
            .putString("local", local.trim())
            .putString("empresa", empresa.trim())
            .putString("negocio", negocio)
            .putBoolean("revocado", false)
            .putString("ultimoError", "")
            .commit()
        return vaciadas
    }

    /**
     * A secret made only of whitespace counts as unlinked.
     */
    fun vinculado(ctx: Context): Boolean =
        (ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("secreto", "") ?: "").isNotBlank()

    fun empresa(ctx: Context): String =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("empresa", "") ?: ""

    /** Desvincula el equipo: borra secreto, nombre, local, empresa, negocio y
     *  el error, y vacía la cola. */
    fun desvincular(ctx: Context) {
        // url, anon, prefijo, equipo and the installation ID are kept. The last heartbeat time
        // goes back to 0, meaning never.
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString("secreto", "").putString("nombre", "").putString("local", "")
            .putString("empresa", "").putString("negocio", "").putBoolean("revocado", false)
            .putString("ultimoError", "").putLong("ultimoLatidoOk", 0L).commit()
        Cola.vaciar(ctx)
    }

    /** ID de esta instalación; se genera una vez y queda guardado. */
    @Synchronized
    fun instalacion(ctx: Context): String {
        val sp = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        val guardada = sp.getString("instalacion", "") ?: ""
        // A blank stored value counts as absent and is replaced.
        if (guardada.isNotBlank()) return guardada
        val id = UUID.randomUUID().toString()
        // commit sincrónico para que el ID quede persistido antes de devolverlo
        sp.edit().putString("instalacion", id).commit()
        return id
    }

    /** Nombre de este equipo; vacío si no tiene uno asignado. */
    fun nombre(ctx: Context): String =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("nombre", "") ?: ""

    fun local(ctx: Context): String =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("local", "") ?: ""

    /** Marca si este secreto fue revocado. Al vincular de nuevo vuelve a false. */
    fun marcarRevocado(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("revocado", si).apply()
    }

    fun revocado(ctx: Context): Boolean =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getBoolean("revocado", false)

    /** Guarda el instante del último latido exitoso. */
    fun marcarLatidoOk(ctx: Context) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putLong("ultimoLatidoOk", System.currentTimeMillis()).apply()
    }

    /**
     * 0 means no successful heartbeat has been recorded.
     */
    fun ultimoLatidoOk(ctx: Context): Long =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getLong("ultimoLatidoOk", 0)

    /** Estado del botón "captura activa" (activo por defecto); false = pausa manual. */
    fun captura(ctx: Context): Boolean =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getBoolean("captura", true)

    fun guardarCaptura(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("captura", on).apply()
    }

    /** Guarda si la recepción de notificaciones está conectada. */
    fun marcarListenerVivo(ctx: Context, vivo: Boolean) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("listenerVivo", vivo).apply()
    }

    fun listenerVivo(ctx: Context): Boolean =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getBoolean("listenerVivo", false)

    /** Registra una entrega: instante de la última y total acumulado. */
    fun marcarEntrega(ctx: Context) {
        // The total is the stored count plus one, for example 4 becomes 5. The last delivery time
        // is written in the same edit.
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putLong("ultimaEntrega", System.currentTimeMillis())
            .putInt("total", total(ctx) + 1).apply()
    }

    fun ultimaEntrega(ctx: Context): Long =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getLong("ultimaEntrega", 0)

    fun total(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getInt("total", 0)

    /** Último error de envío. */
    fun guardarUltimoError(ctx: Context, e: String) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putString("ultimoError", e).apply()
    }

    fun ultimoError(ctx: Context): String =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("ultimoError", "") ?: ""
}
