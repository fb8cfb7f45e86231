/*
 * Checks Prefs against real SharedPreferences under Robolectric. Reading trims values and defaults
 * the prefix. Linking clears the queue only when the business changes. Unlinking keeps the
 * connection settings and installation id. Delivery counters accumulate. The tests write straight
 * into the "levocaptor" and "levocaptor_cola" files to set up or inspect the state that Prefs and
 * Cola share.
 */
package dev.levo.captor

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Opens the same file Prefs reads, so a test can seed raw keys or look at them directly.
     */
    private fun sp() = ctx.getSharedPreferences("levocaptor", Context.MODE_PRIVATE)

    /** Pone capturas pendientes en la cola, como lo hace el código de captura de la app. */
    private fun encolar(vararg ids: String) {
        val e = ctx.getSharedPreferences("levocaptor_cola", Context.MODE_PRIVATE).edit()
        // Any key counts as one pending entry for Cola.tamano, so the stored value only has to be
        // some string.
        ids.forEach { e.putString(it, "{\"monto\":10}") }
        e.commit()
    }

    /**
     * Url, anon key, prefix and team are fixed, and only the secret and business id vary, so each
     * call shows how changing either one affects the queue.
     */
    private fun vincular(secreto: String, empresaId: String) =
        Prefs.aplicarVinculo(ctx, "https://api.x", "anon", "komo", "eq1", secreto,
                             "Caja 1", "Centro", "Tienda", empresaId)

    @Test
    fun leerRecortaYPrefijoPorDefecto() {
        // With nothing stored the prefix reads as "komo", and a blank stored prefix falls back the
        // same way.
        assertEquals("komo", Prefs.leer(ctx).prefijo)
        sp().edit().putString("url", " https://api.x ").putString("anon", " k ")
            .putString("prefijo", "   ").putString("equipo", " e ").putString("secreto", " s ").commit()
        assertEquals(Cfg("https://api.x", "k", "komo", "e", "s"), Prefs.leer(ctx))
        sp().edit().putString("prefijo", " kipu ").commit()
        assertEquals("kipu", Prefs.leer(ctx).prefijo)
    }

    @Test
    fun vincularVaciaLaColaSoloAlCambiarDeNegocio() {
        encolar("a", "b")
        Prefs.marcarRevocado(ctx, true)
        Prefs.guardarUltimoError(ctx, "HTTP 500")
        // The result is how many queued captures were dropped. A first link from a revoked state
        // keeps the queue, clears the revoked flag and the last error, and stores the business
        // name.
        assertEquals(0, vincular("s1", "1"))
        assertEquals(2, Cola.tamano(ctx))
        assertTrue(Prefs.vinculado(ctx))
        assertFalse(Prefs.revocado(ctx))
        assertEquals("", Prefs.ultimoError(ctx))
        assertEquals("Tienda", Prefs.empresa(ctx))

        // Otro secreto, mismo negocio: la cola sigue.
        assertEquals(0, vincular("s2", "1"))
        assertEquals(2, Cola.tamano(ctx))
        // Otro secreto y otro negocio: se vacía y devuelve cuántas había.
        assertEquals(2, vincular("s3", "2"))
        assertEquals(0, Cola.tamano(ctx))
        assertEquals("s3", Prefs.leer(ctx).secreto)
    }

    @Test
    fun desvincularBorraElVinculoYConservaLaConexion() {
        vincular("s1", "1")
        val id = Prefs.instalacion(ctx)
        Prefs.marcarLatidoOk(ctx)
        Prefs.guardarUltimoError(ctx, "x")
        encolar("a")
        Prefs.desvincular(ctx)
        assertFalse(Prefs.vinculado(ctx))
        assertEquals("" to "", Prefs.nombre(ctx) to Prefs.local(ctx))
        assertEquals("", Prefs.empresa(ctx))
        // The stored business key is reset to an empty string, not left with its old value.
        assertEquals("", sp().getString("negocio", null))
        assertEquals("", Prefs.ultimoError(ctx))
        assertEquals(0L, Prefs.ultimoLatidoOk(ctx))
        assertEquals(0, Cola.tamano(ctx))
        // Only the secret becomes empty, which is what Cfg treats as unlinked; the connection
        // fields survive.
        assertEquals(Cfg("https://api.x", "anon", "komo", "eq1", ""), Prefs.leer(ctx))
        assertEquals(id, Prefs.instalacion(ctx))
    }

    @Test
    fun instalacionSeGeneraUnaVez() {
        val id = Prefs.instalacion(ctx)
        assertTrue(id.isNotBlank())
        assertEquals(id, Prefs.instalacion(ctx))
    }

    @Test
    fun marcarEntregaSumaUnoYGuardaElInstante() {
        val antes = System.currentTimeMillis()
        Prefs.marcarEntrega(ctx)
        Prefs.marcarEntrega(ctx)
        assertEquals(2, Prefs.total(ctx))
        // Only a lower bound on the timestamp can be checked, because the clock moves between the
        // calls.
        assertTrue(Prefs.ultimaEntrega(ctx) >= antes)
    }
}
