/*
 * Plain JVM tests, with no Android runner, of the calculator's domain rules: the dose engine, the
 * ASABE droplet classes, and the droplet and drift advice. Each test feeds boundary values and
 * pins the exact outputs or message prefixes. A change to any threshold, rounding or text
 * therefore fails a list comparison.
 */
package com.lannedor.sufinca.calculadora

import com.lannedor.sufinca.calculadora.domain.*
import com.lannedor.sufinca.calculadora.domain.EvaluacionDosis.*
import com.lannedor.sufinca.calculadora.model.Aeronave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasCalculadoraTest {

    @Test
    fun motorMultiplicaPorElAreaYJuzgaLaDosis() {
        // 2.5 ha × 0.4–0.8 L/ha gives 1.0–2.0 L. Water is 200 L/ha × 2.5 = 500 L, as both minimum
        // and maximum, and the last field repeats the area of 2.5.
        assertEquals(ResultadoCalculo(1.0, 2.0, "L/ha", 500.0, 500.0, 2.5), CalculadoraMotor.calcular(2.5, 0.4, 0.8, "L/ha", 200.0))
        // A negative area becomes 0, so every amount is 0. A null water rate gives null water
        // amounts.
        assertEquals(ResultadoCalculo(0.0, 0.0, "kg/ha", null, null, 0.0), CalculadoraMotor.calcular(-1.0, 2.0, 2.5, "kg/ha", null))
        // 5000 plants at 2500 plants/ha is 2 ha. Zero plants or zero density each give 0, with no
        // division error.
        assertEquals(listOf(2.0, 0.0, 0.0), listOf(5000.0 to 2500.0, 5000.0 to 0.0, 0.0 to 2500.0).map { CalculadoraMotor.areaDesdePlantas(it.first, it.second) })
        // both ends of the label range are in it
        val juicios = listOf(0.39, 0.4, 0.8, 0.81).map { CalculadoraMotor.evaluarDosisUsuario(it, 0.4, 0.8) }
        assertEquals(listOf(BAJO_RANGO, OK, OK, SOBRE_RANGO), juicios)
        // The message repeats the dose and the label range with its unit, joined by an en dash.
        assertTrue(BAJO_RANGO.mensaje(0.39, 0.4, 0.8, "L/ha").startsWith("La dosis de 0.39 L/ha está POR DEBAJO del rango de la etiqueta (0.4–0.8 L/ha)."))
        assertTrue("DENTRO" in OK.mensaje(0.4, 0.4, 0.8, "L/ha"))
        assertTrue("NO aplique de más" in SOBRE_RANGO.mensaje(0.81, 0.4, 0.8, "L/ha"))
    }

    @Test
    fun claseAsabeSegunMicras() {
        // The values come in pairs on each side of a class edge: 59 is the last XF and 60 the
        // first VF, and so on up to UC, which still applies at 5000.
        val clases = listOf(0, 59, 60, 105, 106, 235, 236, 340, 341, 403, 404, 502, 503, 665, 666, 5000).map { ClaseAsabe.paraMicras(it).codigo }
        assertEquals(listOf("XF", "XF", "VF", "VF", "F", "F", "M", "M", "C", "C", "VC", "VC", "XC", "XC", "UC", "UC"), clases)
        // A negative micras value throws.
        assertTrue(runCatching { ClaseAsabe.paraMicras(-1) }.isFailure)
    }

    /**
     * min and max fill the aircraft's micras slots, and every other optional field is left null.
     */
    private fun dron(verificado: Boolean, min: Int?, max: Int?) =
        Aeronave("d", "Dron X", "F", "centrífugo", min, max, null, null, null, null, null, verificado)

    @Test
    fun gotaSegunTipoYAeronave() {
        assertEquals(listOf(TipoProducto.FUNGICIDA_SISTEMICO, TipoProducto.OTRO), listOf("alto-100-sl", "otro").map(RecomendadorGota::tipoParaProducto))
        // A 50–500 μm aircraft covers every range, so each entry shows that type's recommended
        // range and class, in TipoProducto's declared order.
        val rangos = TipoProducto.values().map { RecomendadorGota.recomendar(it, dron(true, 50, 500)).let { r -> "${r.micrasMin}-${r.micrasMax} ${r.claseAsabe.codigo}" } }
        assertEquals(listOf("236-403 M", "106-340 F", "236-340 M", "106-340 F", "236-340 M", "106-403 M"), rangos)

        // A 400–600 μm aircraft reaches the herbicide range, so no warning is given. For the
        // systemic fungicide's 236–340 μm it does not reach, and the warning quotes both ranges.
        val alcanza = RecomendadorGota.recomendar(TipoProducto.HERBICIDA, dron(true, 400, 600))
        assertTrue(alcanza.aeronaveAlcanza)
        assertNull(alcanza.advertencia)
        assertTrue(alcanza.textoSimple.startsWith("Use gota gruesa") && alcanza.textoSimple.endsWith("Su Dron X sí puede dar ese tamaño de gota."))

        val fuera = RecomendadorGota.recomendar(TipoProducto.FUNGICIDA_SISTEMICO, dron(true, 400, 600))
        assertEquals(false, fuera.aeronaveAlcanza)
        assertTrue(fuera.advertencia!!.startsWith("Dron X genera gotas de 400–600 μm y no alcanza el rango recomendado para este producto (236–340 μm)."))
        // unverified, or verified without micras: nothing is claimed
        for (d in listOf(dron(false, 50, 500), dron(true, null, 500))) {
            val r = RecomendadorGota.recomendar(TipoProducto.OTRO, d)
            assertEquals(false, r.aeronaveAlcanza)
            assertTrue(r.advertencia!!.startsWith("Los datos de gota de Dron X no están verificados"))
        }
    }

    @Test
    fun notaDerivaPorBandas() {
        // Each note is cut at its first colon or " (" so that only the band label is compared.
        // Null means no data and negative is invalid. 0.0–2.9 is leve, 3.0–11.0 moderado and
        // 11.1–15.0 fuerte, while above 15 and NaN give NO APLIQUE.
        val bandas = listOf(null, -1.0, 0.0, 2.9, 3.0, 11.0, 11.1, 15.0, 15.1, Double.NaN)
            .map { RecomendadorGota.notaDeriva(it).substringBefore(':').substringBefore(" (") }
        assertEquals(
            listOf("Sin dato de viento", "Dato de viento inválido.", "Viento leve", "Viento leve", "Viento moderado", "Viento moderado",
                "Viento fuerte", "Viento fuerte", "NO APLIQUE", "NO APLIQUE"),
            bandas,
        )
        // recomendar takes no wind value, so its note equals the one for null wind.
        assertEquals(RecomendadorGota.notaDeriva(null), RecomendadorGota.recomendar(TipoProducto.OTRO, dron(true, 50, 500)).notaDeriva)
    }
}
