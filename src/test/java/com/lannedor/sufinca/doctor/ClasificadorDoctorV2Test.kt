/*
 * Tests the two-stage photo classifier on solid-colour images. Stage 1 decides whether the photo
 * shows a plant, and stage 2 scores the disease labels read from labels.txt. conEtapa2 keeps the
 * shipped stage-1 model but uses contextoConAssets to supply its own stage-2 model and labels.
 * That lets the tests reach the low-margin case and a label the lookup does not know. Results are
 * checked for conclusiveness, diagnosis, crop, health flag, suggested product, and the start or
 * end of the advice text.
 */
package com.lannedor.sufinca.doctor

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lannedor.sufinca.calculadora.contextoConAssets
import com.lannedor.sufinca.doctor.domain.ClasificadorDoctorV2
import com.lannedor.sufinca.doctor.domain.ResultadoDiagnostico
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The classifier's rules, on solid-colour photos scored by the TensorFlow Lite stand-in (see its model files). */
@RunWith(RobolectricTestRunner::class)
class ClasificadorDoctorV2Test {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the whole asset into memory so it can be repacked into another context.
     */
    private fun asset(nombre: String) = app.assets.open(nombre).use { it.readBytes() }

    /**
     * A new classifier is built for each call, and runBlocking waits for the suspend
     * classification.
     */
    private fun clasificar(r: Int, g: Int, b: Int, contexto: Context = app): ResultadoDiagnostico =
        runBlocking { ClasificadorDoctorV2(contexto).clasificar(fotoDeColor(r, g, b)) }

    /** The shipped stage-1 model with [etapa2] and [etiquetas] in place of stage 2 and labels.txt. */
    private fun conEtapa2(etapa2: ByteArray, etiquetas: String) = contextoConAssets(
        "modelo_etapa1.tflite" to asset("modelo_etapa1.tflite"), "modelo_etapa2.tflite" to etapa2, "labels.txt" to etiquetas.toByteArray(),
    )

    @Test
    fun etapa1DetieneLoQueNoEsPlanta() {
        val gris = clasificar(128, 128, 128)
        assertEquals(listOf(false, "No se pudo identificar", null), listOf(gris.concluyente, gris.diagnostico, gris.productoSugeridoId))
        // The plant probability is read back from the advice text as the number between "(" and
        // "%"; for example, "(40%" gives 40.
        val pPlanta = gris.recomendacion.substringAfter("(").substringBefore("%").toInt()
        assertTrue(pPlanta < 70 && gris.recomendacion.startsWith("Esto no parece ser una hoja de planta"))
        // For a non-plant, the confidence is the chance that it is not a plant: 40% plant would
        // give 0.60, to within 0.01.
        assertEquals(1f - pPlanta / 100f, gris.confianza, 0.01f)
    }

    @Test
    fun zonaGrisPorConfianzaYPorMargen() {
        val dudosa = clasificar(52, 115, 42) // between "Papa sana" and "Tomate sano"
        assertEquals(listOf(false, "No se pudo identificar"), listOf(dudosa.concluyente, dudosa.diagnostico))
        // Confidence below 0.8 alone is enough to make the result inconclusive.
        assertTrue(dudosa.confianza < 0.8f && dudosa.recomendacion.startsWith("La foto no fue clara"))
        // zero point -230: every output reads at least 230/256 ≈ 0.9, so the top one is sure but not 0.15 ahead
        val modelo = "salidas 2\ntemperatura 8\nescala 0.00390625\ncero -230\n0 165 120 45\n1 60 125 50\n".toByteArray()
        // Confidence passes the 0.8 bar here, so only the margin rule can make this result
        // inconclusive.
        val pegada = clasificar(165, 120, 45, conEtapa2(modelo, "Roya del café (Hemileia vastatrix)\nPapa sana"))
        assertEquals(listOf(false, "No se pudo identificar"), listOf(pegada.concluyente, pegada.diagnostico))
        assertTrue(pegada.confianza >= 0.8f)
    }

    @Test
    fun etiquetaDaCultivoProductoYConsejo() {
        // A known label maps to its crop and to a suggested product id.
        val roya = clasificar(165, 120, 45)
        assertEquals(listOf(true, "Café (Coffea arabica)", "Roya del café (Hemileia vastatrix)", false, "alto-100-sl"),
            listOf(roya.concluyente, roya.cultivo, roya.diagnostico, roya.sana, roya.productoSugeridoId))
        assertTrue(roya.confianza >= 0.8f && roya.recomendacion.endsWith("Diagnóstico preliminar: confirme siempre con un ingeniero agrónomo."))
        // A healthy label sets sana and suggests no product.
        val sana = clasificar(60, 125, 50)
        assertEquals(listOf("Papa (Solanum tuberosum)", "Papa sana", true, null), listOf(sana.cultivo, sana.diagnostico, sana.sana, sana.productoSugeridoId))
        // a label infoPara does not know (here without its accent) gives no crop and no product
        val etiquetas = String(asset("labels.txt")).replaceFirst("Roya del café", "Roya del cafe")
        // The stage-2 model is the shipped one and only the label text changed. The scores
        // therefore stay the same, and concluyente stays true. The crop falls back to the generic
        // "Cultivo", and the advice opens with the non-conclusive text.
        val rara = clasificar(165, 120, 45, conEtapa2(asset("modelo_etapa2.tflite"), etiquetas))
        assertEquals(listOf(true, "Cultivo", "Roya del cafe (Hemileia vastatrix)", null), listOf(rara.concluyente, rara.cultivo, rara.diagnostico, rara.productoSugeridoId))
        assertTrue(rara.recomendacion.startsWith("Diagnóstico no concluyente."))
    }
}
