/*
 * Exercises the dose calculator end to end through MainActivity, and separately through its view
 * model without a session. elegirAlto opens the calculator from the plots list, filters the
 * catalogue by typing a crop, and picks one product. The tests then type area, dose and plant
 * counts and check the derived amounts, the droplet advice for each aircraft, and that a
 * calculation saved to a plot becomes a spray record in the database. The no-session test calls
 * CalculadoraViewModel directly and idles the main looper so that its coroutine finishes before
 * the message is read.
 */
package com.lannedor.sufinca.calculadora

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.esperarTexto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 17–19 from MainActivity (job 20 is the doctor's way in: DoctorTest). */
@RunWith(RobolectricTestRunner::class)
class CalculadoraTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Same ordering as the account tests: the state rule runs around the activity, with a
     * signed-in user.
     */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)

    private fun elegirAlto() {
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Calculadora").performClick()
        // Typing the crop filters the list, so the other product must no longer be shown.
        compose.onNodeWithText("Buscar producto, plaga o registro ICA").performTextInput("CAFE")
        compose.onNodeWithText("RIDOMIL GOLD MZ 68 WP").assertDoesNotExist()
        compose.onNodeWithText("ALTO 100 SL").performClick()
    }

    /**
     * The fields sit down a scrolling column, so each one is scrolled into view before text is
     * typed.
     */
    private fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performScrollTo().performTextInput(texto)

    @Test
    fun buscaEligeYCalcula() {
        elegirAlto()
        // With 2 ha, the product's range of 0.5–0.75 L/ha gives 1–1.5 L of product and 400 L of
        // water, which is 200 L/ha.
        escribir("Área a tratar (ha)", "2")
        compose.onNodeWithText("Producto: 1–1.5 L").assertExists()
        compose.onNodeWithText("Agua de mezcla: 400 L").assertExists()
        // 1 L/ha lies above the 0.75 L/ha top of the range, so the over-range warning appears.
        escribir("Dosis planeada por hectárea (L/ha)", "1")
        compose.onNodeWithText("POR ENCIMA del rango", substring = true).assertExists()
        compose.onNodeWithText("Por plantas").performScrollTo().performClick()
        // 5000 plants at 10000 plants/ha is 0.5 ha. That gives 0.25–0.375 L, shown rounded as
        // 0.38.
        escribir("Número de plantas", "5000")
        escribir("Plantas por hectárea (densidad)", "10000")
        compose.onNodeWithText("Para 0.5 ha necesita:").assertExists()
        compose.onNodeWithText("Producto: 0.25–0.38 L").assertExists()
    }

    @Test
    fun gotaSegunLaAeronave() {
        elegirAlto()
        // The default aircraft's reach message has to be scrolled into view. Choosing an
        // unverified aircraft from the dropdown replaces that message with the unverified-data
        // warning.
        compose.onNodeWithText("Su DJI Agras T55 sí puede dar ese tamaño de gota", substring = true).performScrollTo()
        compose.onNodeWithText("Media (M)").assertExists()
        compose.onNodeWithText("DJI Agras T55").performClick()
        compose.onNodeWithText("XAG P100 Pro (sin verificar)").performClick()
        compose.esperarTexto("Los datos de gota de XAG P100 Pro no están verificados", substring = true)
    }

    @Test
    fun guardaElCalculoEnUnLote() {
        val app = compose.activity.application as SuFincaApp
        // The plot is created through the repository before the calculator opens, so the save list
        // has a plot to offer.
        val loteId = runBlocking { app.loteRepository.guardar("Cafetal", "Café", 3.0, null, null, "") }
        elegirAlto()
        escribir("Área a tratar (ha)", "2")
        compose.onNodeWithText("Guardar en un lote").performScrollTo().performClick()
        compose.esperarTexto("Cafetal · Café") // the plots come from Room's own thread
        compose.onNodeWithText("Cafetal · Café").performClick()
        compose.esperarTexto("Listo: el cálculo quedó guardado en las fumigaciones del lote.")
        // single() fails if the save produced zero rows or several. The stored dose is 0.5, the
        // low end of the range, and the area is the 2 ha typed. The notes use a decimal comma,
        // "1–1,5 L", while the screen showed "1–1.5 L".
        val a = runBlocking { app.baseDatos.aplicacionDao().obtenerPorDuenoYLote(app.authManager.uidActual!!, loteId) }.single()
        assertEquals(listOf("alto-100-sl", 0.5, 2.0), listOf(a.productoId, a.dosisAplicada, a.areaAplicadaHa))
        assertTrue(a.notas, a.notas!!.endsWith("L/ha. Total para 2 ha: 1–1,5 L."))
    }
}

@RunWith(RobolectricTestRunner::class)
class CalculadoraSinSesionTest {
    /**
     * EstadoLimpio with no email leaves no one signed in.
     */
    @get:Rule val limpio = EstadoLimpio()

    @Test
    fun sinSesionNoGuardaYLoDice() {
        val modelo = CalculadoraViewModel(ApplicationProvider.getApplicationContext())
        // An unknown product id leaves no product selected.
        modelo.preseleccionar("no-existe")
        assertNull(modelo.ui.value.producto)
        modelo.preseleccionar("alto-100-sl")
        modelo.onArea("2")
        // Saving to plot 1 needs a signed-in user. Idling the main looper lets the save coroutine
        // post its message before ui.value is read.
        modelo.guardarCalculoEnLote(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No se pudo guardar: no hay una sesión activa.", modelo.ui.value.avisoGuardado)
    }
}
