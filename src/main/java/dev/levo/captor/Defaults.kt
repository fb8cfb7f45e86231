/*
 * Maps a code prefix, trimmed and lowercased, to the app's display name; an unknown prefix comes
 * back untouched, spaces included.
 */
package dev.levo.captor

import java.util.Locale

object Defaults {
    /** Nombre visible de la app según el prefijo del código; otro texto vuelve tal cual. */
    fun nombreApp(prefijo: String): String = when (prefijo.trim().lowercase(Locale.ROOT)) {
        "komo" -> "Komo"
        "kipu" -> "Kipu"
        else -> prefijo
    }
}
