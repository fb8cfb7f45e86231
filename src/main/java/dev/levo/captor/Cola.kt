/*
 * Counts and clears the pending-delivery queue, a SharedPreferences file in which each key is one
 * capture.
 */
package dev.levo.captor

import android.content.Context

/** Cola de entregas pendientes: una entrada por captura en su propio archivo de preferencias.
 *  La llena el código de captura de la app. */
object Cola {
    private const val P = "levocaptor_cola"

    /** Cuántas entregas quedan pendientes. */
    fun tamano(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).all.size

    /** Borra todas las pendientes; commit sincrónico. */
    fun vaciar(ctx: Context) {
        // commit() writes before returning, so a tamano call right after already sees zero.
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
