package dev.levo.captor

/** Error HTTP del backend; [http] lleva el código de estado. */
class ErrorServidor(val http: Int) : RuntimeException("HTTP $http")
