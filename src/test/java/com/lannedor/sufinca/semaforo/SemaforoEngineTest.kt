/*
 * Checks the pure rules of SemaforoEngine.evaluar at the edges of each band: wind, temperature
 * paired with humidity, rain, and the overall level with its advice. evaluar has defaults of 7
 * km/h, 20 °C, 60 %, no rain now and none forecast, which all come out green, so each case changes
 * only the inputs under test. nivel picks one condition by name and fails unless exactly one
 * condition has that name.
 */
package com.lannedor.sufinca.semaforo

import com.lannedor.sufinca.semaforo.domain.SemaforoEngine
import com.lannedor.sufinca.semaforo.domain.SemaforoEngine.Nivel.NARANJA
import com.lannedor.sufinca.semaforo.domain.SemaforoEngine.Nivel.ROJO
import com.lannedor.sufinca.semaforo.domain.SemaforoEngine.Nivel.VERDE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SemaforoEngineTest {
    private fun evaluar(viento: Double = 7.0, temp: Double = 20.0, hr: Double = 60.0, ahora: Boolean = false, pronto: Boolean = false) =
        SemaforoEngine.evaluar(viento, temp, hr, ahora, pronto)

    private fun nivel(condicion: String, resultado: SemaforoEngine.ResultadoSemaforo) =
        resultado.condiciones.single { it.nombre == condicion }.nivel

    @Test
    fun franjasDelViento() {
        // The bounds are inclusive: 2.9 is red and 3.0 green, 10.9 green and 11.0 orange, 15.0
        // still orange and 15.1 red.
        val niveles = listOf(2.9, 3.0, 10.9, 11.0, 15.0, 15.1).map { nivel("Viento", evaluar(viento = it)) }
        assertEquals(listOf(ROJO, VERDE, VERDE, NARANJA, NARANJA, ROJO), niveles)
    }

    @Test
    fun temperaturaYHumedad() {
        // (temperature, humidity) → (temperature level, humidity level): red heat needs > 30 °C and < 45 %
        val casos = mapOf(
            (25.0 to 50.0) to (VERDE to VERDE), (25.1 to 49.9) to (NARANJA to NARANJA),
            (30.0 to 44.9) to (NARANJA to NARANJA), (30.1 to 44.9) to (ROJO to NARANJA), (30.1 to 45.0) to (NARANJA to NARANJA),
        )
        casos.forEach { (entrada, esperado) ->
            val r = evaluar(temp = entrada.first, hr = entrada.second)
            // The input pair is the failure message, so a failing case names its own temperature
            // and humidity.
            assertEquals("$entrada", esperado, nivel("Temperatura", r) to nivel("Humedad relativa", r))
        }
    }

    @Test
    fun lluviaYNivelGlobal() {
        // last() relies on rain being the final condition in the list.
        val lluvias = listOf(evaluar(), evaluar(ahora = true), evaluar(pronto = true)).map { it.condiciones.last() }
        assertEquals(listOf("Sin lluvia" to VERDE, "Lloviendo ahora" to ROJO, "Pron\u00f3stico de lluvia en < 6 h" to ROJO),
            lluvias.map { it.valor to it.nivel })
        // the worst condition rules, with its advice
        for ((r, global, consejo) in listOf(
            Triple(evaluar(), VERDE, "APLIQUE."), Triple(evaluar(viento = 12.0), NARANJA, "PRECAUCI\u00d3N."),
            Triple(evaluar(viento = 12.0, pronto = true), ROJO, "NO APLIQUE."),
        )) {
            assertEquals(global, r.nivel)
            assertTrue(r.recomendacion.startsWith(consejo))
        }
    }
}
