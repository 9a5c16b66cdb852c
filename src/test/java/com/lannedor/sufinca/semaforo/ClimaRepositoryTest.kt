/*
 * Checks how ClimaRepository turns HTTP answers into ResultadoClima values by pointing it, through
 * the sufinca.openMeteoUrl system property, at a local HttpServer that answers every path with a
 * chosen status and body. Each clima call stops the previous server, starts a new one, sets the
 * property to its port and runs obtenerClima to completion with runBlocking. parar stops the last
 * server and clears the property, so no later test inherits the override. mensaje casts the result
 * to ResultadoClima.Error, so an Ok result fails the test with a ClassCastException.
 */
package com.lannedor.sufinca.semaforo

import com.lannedor.sufinca.semaforo.data.ClimaRepository
import com.lannedor.sufinca.semaforo.data.DatosClima
import com.lannedor.sufinca.semaforo.data.ResultadoClima
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ClimaRepository against a server of this test that answers every request with a given status and body.
 * Under Robolectric: run on the plain JVM first, it left android.os.Build unloadable for the Robolectric tests after it.
 */
@RunWith(RobolectricTestRunner::class)
class ClimaRepositoryTest {
    /**
     * Holds the server of the latest clima call so that the next call and parar can stop it; null
     * until clima first runs.
     */
    private var servidor: HttpServer? = null

    @After
    fun parar() {
        servidor?.stop(0)
        // A system property is global to the JVM, so clearing it keeps a later test from reaching
        // a server that is already stopped.
        System.clearProperty("sufinca.openMeteoUrl")
    }

    private fun clima(codigo: Int, cuerpo: String, url: String? = null): ResultadoClima {
        servidor?.stop(0)
        // Port 0 lets the system pick a free loopback port, read back from address.port below; a
        // backlog of 0 means the system default.
        servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A response length of 0 makes HttpServer use chunked encoding, so a body of any
            // length can follow.
            createContext("/") { it.sendResponseHeaders(codigo, 0); it.responseBody.use { b -> b.write(cuerpo.toByteArray()) } }
            start()
        }
        // An explicit url replaces the local server's address; the offline case uses this, and its
        // server goes unused.
        System.setProperty("sufinca.openMeteoUrl", url ?: "http://127.0.0.1:${servidor!!.address.port}/")
        return runBlocking { ClimaRepository().obtenerClima(4.34, -74.36) }
    }

    private fun mensaje(codigo: Int, cuerpo: String, url: String? = null) = (clima(codigo, cuerpo, url) as ResultadoClima.Error).mensaje

    @Test
    fun camposQueFaltan() {
        assertTrue(mensaje(200, "{}").contains("no devolvi\u00f3 datos actuales"))
        assertTrue(mensaje(200, """{"current":{"temperature_2m":20}}""").contains("no devolvi\u00f3 el viento"))
        assertTrue(mensaje(200, """{"current":{"wind_speed_10m":5}}""").contains("no devolvi\u00f3 la temperatura"))
        // humidity and rain now fall back to 0; a null probability counts as 0; only the first 6 hours count
        val actual = """"current":{"wind_speed_10m":5,"temperature_2m":20"""
        // Probabilities 10, null and 55: the null counts as 0 and missing humidity gives 0.0. In
        // the second case the 90 sits at index 6, the seventh hour, past the six counted, so the
        // last flag stays false, while precipitation 0.2 turns the fourth flag true.
        assertEquals(ResultadoClima.Ok(DatosClima(5.0, 20.0, 0.0, false, true)),
            clima(200, """{$actual},"hourly":{"precipitation_probability":[10,null,55]}}"""))
        assertEquals(ResultadoClima.Ok(DatosClima(5.0, 20.0, 60.0, true, false)),
            clima(200, """{$actual,"relative_humidity_2m":60,"precipitation":0.2},"hourly":{"precipitation_probability":[0,0,0,0,0,0,90]}}"""))
    }

    @Test
    fun erroresDelServicio() {
        assertTrue(mensaje(429, "{}").contains("l\u00edmite de consultas del servicio gratuito"))
        assertTrue(mensaje(500, "{}").contains("respondi\u00f3 con error 500"))
        // [] is valid JSON but not an object, so it gives the generic error rather than a
        // missing-field message.
        assertTrue(mensaje(200, "[]").contains("error inesperado"))
        // Names under .invalid never resolve, so the request fails before any HTTP answer arrives.
        assertTrue(mensaje(200, "{}", url = "http://sin-red.invalid/").startsWith("Sin conexi\u00f3n a internet"))
    }
}
