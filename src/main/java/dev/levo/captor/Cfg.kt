package dev.levo.captor

/** Configuración guardada que devuelve [Prefs.leer]. `secreto` vacío = sin vincular. */
data class Cfg(val url: String, val anon: String, val prefijo: String,
               val equipo: String, val secreto: String)
