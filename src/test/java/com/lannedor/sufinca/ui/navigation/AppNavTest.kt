/*
 * Checks where MainActivity starts and how its bottom bar moves between screens. Without a session
 * it opens the welcome screen with its sign-in choices. With a session it opens the plots list
 * with Lotes selected, and each entry of the bar leads to a screen recognized by one text it
 * shows.
 */
package com.lannedor.sufinca.ui.navigation

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.esperarTexto
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppNavSinSesionTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * EstadoLimpio is given no email here, so MainActivity starts with no account signed in.
     */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio()).around(compose)

    @Test
    fun sinSesionMuestraLaEntrada() {
        compose.esperarTexto("Bienvenido a Su Finca")
        listOf("Entrar", "Crear cuenta", "Olvidé mi clave").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Seguir sin cuenta", substring = true).assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppNavConSesionTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("ana@finca.co")).around(compose)

    @Test
    fun conSesionAbreLosLotes() {
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Lotes").assertIsSelected()
    }

    @Test
    fun laBarraCambiaDePantalla() {
        compose.esperarTexto("Mis lotes")
        val pantallas = listOf(
            "Sem\u00e1foro" to "Sem\u00e1foro de fumigaci\u00f3n",
            "Servicios" to "Servicios EcoAndes",
            "Mi cuenta" to "Cerrar sesi\u00f3n",
            "Doctor" to "Diagn\u00f3stico por foto",
            "Calculadora" to "Calculadora de pesticidas",
        )
        // Each click is made from the screen the previous click opened, so every screen but the
        // last must still show the bar.
        for ((entrada, muestra) in pantallas) {
            compose.onNodeWithText(entrada).performClick()
            compose.esperarTexto(muestra)
        }
        // The calculator's route is a pattern ("calculadora?productoId=…"), so AppNav hides the bar there.
        compose.onNodeWithText("Lotes").assertDoesNotExist()
    }
}
