package dev.levo.captor

/** Rechazo del backend. [motivo] lleva el aviso del servidor o "" cuando no
 *  trae uno; [prefijo] acompaña al motivo. El mensaje es "motivo: error" si
 *  hay motivo, o solo el error. */
class RechazoServidor(val error: String, val motivo: String = "", val prefijo: String = "") :
    RuntimeException(if (motivo.isNotBlank()) "$motivo: $error" else error)
