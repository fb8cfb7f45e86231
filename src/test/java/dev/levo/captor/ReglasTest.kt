/*
 * Pins the pure rules for delivery retries and linking: which failures are transient, how the wait
 * grows, the round, attempt and age limits, when the queue must be cleared, retrying with another
 * app's prefix, unlinking outcomes, and the user messages chosen from an error's motive or text.
 * Everything runs as plain JUnit, with IOException, ErrorServidor and RechazoServidor values built
 * by hand.
 */
package dev.levo.captor

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reglas con JUnit puro, sin Android. */
class ReglasTest {

    @Test
    fun transitorios() {
        assertTrue(Reglas.esTransitorio(IOException("sin red")))
        // Codes 5xx plus 408 and 429 count as transient; 499, 404, 400 and a RechazoServidor do
        // not.
        listOf(500, 503, 408, 429).forEach { assertTrue("$it", Reglas.esTransitorio(ErrorServidor(it))) }
        listOf(499, 404, 400).forEach { assertFalse("$it", Reglas.esTransitorio(ErrorServidor(it))) }
        assertFalse(Reglas.esTransitorio(RechazoServidor("x")))
        // The rejected-secret motive is matched exactly, case included.
        assertTrue(Reglas.esSecretoRechazado("NO_AUTORIZADO"))
        assertFalse(Reglas.esSecretoRechazado("no_autorizado"))
    }

    @Test
    fun esperaCreceHastaElTope() {
        // The wait doubles from 20 s per step: step 0 gives 20 000 ms, step 1 gives 40 000 ms and
        // step 3 gives 160 000 ms. From step 4 on it stays at ESPERA_MAX_MS, and true as the
        // second argument jumps straight to that cap.
        assertEquals(20_000L, Reglas.esperaMs(0, false))
        assertEquals(40_000L, Reglas.esperaMs(1, false))
        assertEquals(160_000L, Reglas.esperaMs(3, false))
        assertEquals(Reglas.ESPERA_MAX_MS, Reglas.esperaMs(4, false))
        assertEquals(Reglas.ESPERA_MAX_MS, Reglas.esperaMs(40, false))
        assertEquals(Reglas.ESPERA_MAX_MS, Reglas.esperaMs(0, true))
    }

    @Test
    fun limitesDeRondaIntentosYEdad() {
        // A round stops at 3, and an entry is dropped at 25 attempts.
        assertFalse(Reglas.cortarRonda(2))
        assertTrue(Reglas.cortarRonda(3))
        assertFalse(Reglas.descartarPorIntentos(24))
        assertTrue(Reglas.descartarPorIntentos(25))
        val ahora = 1_000_000_000_000L
        // An age of exactly MAX_EDAD_COLA_MS is kept and one millisecond more expires the entry; a
        // zero enqueue time is not treated as expired here.
        assertFalse(Reglas.vencidaEnCola(ahora - Reglas.MAX_EDAD_COLA_MS, ahora))
        assertTrue(Reglas.vencidaEnCola(ahora - Reglas.MAX_EDAD_COLA_MS - 1, ahora))
        assertFalse(Reglas.vencidaEnCola(0L, ahora))
    }

    @Test
    fun vaciarColaYNegocio() {
        // An empty previous secret, or the same secret, keeps the queue. With a new secret the
        // queue is kept only when both business keys match, and an empty previous key counts as a
        // change.
        assertFalse(Reglas.debeVaciarCola("", "s"))
        assertFalse(Reglas.debeVaciarCola("s", "s"))
        assertFalse(Reglas.debeVaciarCola("a", "b", "n", "n"))
        assertTrue(Reglas.debeVaciarCola("a", "b", "n", "m"))
        assertTrue(Reglas.debeVaciarCola("a", "b", "", "n"))
        // negocio lowercases the url and prefix, trims spaces and trailing slashes, and joins the
        // parts with "|"; a blank business id yields an empty key.
        assertEquals("https://api.x|komo|7", Reglas.negocio(" HTTPS://Api.X// ", " KOMO ", " 7 "))
        assertEquals("", Reglas.negocio("https://api.x", "komo", " "))
    }

    @Test
    fun prefijoReintento() {
        // A retry prefix is returned only for OTRA_APP, when the suggested prefix, trimmed and
        // lowercased, differs from the current one ignoring case, and when the third argument is
        // false; "k1pu" is refused.
        val otra = RechazoServidor("otra", "OTRA_APP", " KIPU ")
        assertEquals("kipu", Reglas.prefijoReintento(otra, "komo", false))
        assertNull(Reglas.prefijoReintento(otra, "komo", true))
        assertNull(Reglas.prefijoReintento(otra, "KIPU", false))
        assertNull(Reglas.prefijoReintento(RechazoServidor("x", "OTRA_APP", "k1pu"), "komo", false))
        assertNull(Reglas.prefijoReintento(RechazoServidor("x", "BLOQUEADO", "kipu"), "komo", false))
        assertNull(Reglas.prefijoReintento(ErrorServidor(409), "komo", false))
    }

    @Test
    fun desvincular() {
        // True only when both arguments are equal and non-empty.
        assertTrue(Reglas.borrarTrasDesvincular("s", "s"))
        assertFalse(Reglas.borrarTrasDesvincular("s", "t"))
        assertFalse(Reglas.borrarTrasDesvincular("", ""))
        // Unlinking counts as done when the call succeeded or the server answered NO_AUTORIZADO,
        // but not for other errors.
        assertTrue(Reglas.desvinculadoOk(true, ""))
        assertTrue(Reglas.desvinculadoOk(false, "NO_AUTORIZADO"))
        assertFalse(Reglas.desvinculadoOk(false, "HTTP 500"))
    }

    private fun msg(e: Throwable) = Reglas.mensajeVincular(e, "Komo")

    @Test
    fun mensajesDeRedYHttp() {
        // Network failures, 404, 401 and 403 (one shared text), and 5xx each get their own
        // message. Any other code shows "(error N)", and a non-network exception gets the generic
        // retry text.
        assertTrue(msg(IOException()).startsWith("No se pudo conectar."))
        assertTrue(msg(ErrorServidor(404)).startsWith("Este código es de Komo, pero Komo todavía"))
        assertEquals(msg(ErrorServidor(401)), msg(ErrorServidor(403)))
        assertTrue(msg(ErrorServidor(403)).startsWith("El servidor no reconoció"))
        assertTrue(msg(ErrorServidor(502)).startsWith("El servidor no respondió bien."))
        assertTrue(msg(ErrorServidor(409)).contains("(error 409)"))
        assertEquals("No se pudo vincular. Vuelve a intentar en un momento.", msg(IllegalStateException()))
    }

    @Test
    fun mensajesDeRechazoPorMotivo() {
        // Motives match regardless of case, as "codigo_invalido" shows. OTRA_APP with a prefix
        // names that app's display name, and without one it says "another app".
        assertTrue(msg(RechazoServidor("", "codigo_invalido")).contains("no es válido o ya venció. Genera uno nuevo en Komo"))
        assertTrue(msg(RechazoServidor("", "BLOQUEADO")).contains("demasiados intentos"))
        assertTrue(msg(RechazoServidor("", "FORMATO")).startsWith("Ese código no es correcto."))
        assertTrue(msg(RechazoServidor("", "EQUIPO_INACTIVO")).contains("dado de baja en Komo. Genera un código nuevo desde el panel de Komo."))
        assertTrue(msg(RechazoServidor("", "NO_DISPONIBLE")).startsWith("Komo no tiene"))
        assertEquals("Este código es de Kipu, no de Komo. Genera el código desde Kipu o pide uno nuevo.",
                     msg(RechazoServidor("", "OTRA_APP", "kipu")))
        assertTrue(msg(RechazoServidor("", "OTRA_APP")).startsWith("Este código es de otra app, no de Komo."))
    }

    @Test
    fun mensajesDeRechazoPorTexto() {
        // An unknown or missing motive falls back to keywords in the text such as bloqueado,
        // vencido, formato or desactivado. Unmatched text is shown as is, and blank text gets the
        // generic message.
        assertEquals(msg(RechazoServidor("", "BLOQUEADO")), msg(RechazoServidor("Código inválido: bloqueado", "RARO")))
        assertEquals(msg(RechazoServidor("", "CODIGO_INVALIDO")), msg(RechazoServidor("código vencido")))
        assertEquals(msg(RechazoServidor("", "FORMATO")), msg(RechazoServidor("formato")))
        assertEquals(msg(RechazoServidor("", "EQUIPO_INACTIVO")), msg(RechazoServidor("Equipo desactivado")))
        assertEquals(msg(RechazoServidor("", "NO_DISPONIBLE")), msg(RechazoServidor("NO_DISPONIBLE")))
        assertTrue(msg(RechazoServidor("SIN_SECRETO")).startsWith("El servidor no completó"))
        assertEquals("Falta sin_secreto", msg(RechazoServidor("Falta sin_secreto")))
        assertEquals("No se pudo vincular. Vuelve a intentar en un momento.", msg(RechazoServidor(" ")))
    }

    @Test
    fun mensajeDeRechazoServidor() {
        // When a motive is given, message puts it and a colon before the text.
        assertEquals("BLOQUEADO: espera", RechazoServidor("espera", "BLOQUEADO").message)
        assertEquals("espera", RechazoServidor("espera").message)
    }
}
