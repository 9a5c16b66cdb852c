/*
 * Drives the account screen of MainActivity under Robolectric for a signed-in email account. The
 * rule chain resets state with that account signed in and then starts the activity, and the
 * @Before step moves from the plots list to the account screen. One test edits the profile and
 * walks the email-verification flow, checking the Firestore profile document and the auth object's
 * list of sent emails. The other checks that signing out asks for confirmation first. The auth and
 * profile getters are evaluated on every access, so they always read the current Firebase user.
 */
package com.lannedor.sufinca.auth

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.esperarTexto
import com.lannedor.sufinca.tocar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8 for an account with email (the guest's upgrade is in EntrarTest). */
@RunWith(RobolectricTestRunner::class)
class MiCuentaTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As the outer rule, EstadoLimpio wraps the compose rule: its setup runs before the activity
     * launches and its teardown after the activity closes.
     */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("ana@finca.co")).around(compose)

    private val auth get() = FirebaseAuth.getInstance()
    /**
     * The !! throws if no user is signed in; the profile document id is the signed-in user's uid.
     */
    private val perfil get() = FirebaseFirestore.getInstance().collection("usuarios").document(auth.currentUser!!.uid)
    private fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performTextReplacement(texto)

    @Before
    fun abrirMiCuenta() {
        // Waiting for the plots list ensures the tap lands on the loaded main screen, and waiting
        // for the sign-out button ensures the account screen is showing before each test body
        // runs.
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Mi cuenta").performClick()
        compose.esperarTexto("Cerrar sesión")
    }

    @Test
    fun misDatosYMiCorreo() {
        compose.onNodeWithText("ana@finca.co").assertExists()
        // No profile document yet: update refuses it.
        escribir("Su nombre", "Ana"); compose.tocar("Guardar datos")
        compose.esperarTexto("No se pudo guardar. Revise su internet.")
        perfil.set(mapOf("nombre" to "Ana", "nombreFinca" to "La Esperanza", "plan" to "gratis")).result
        compose.esperarTexto("La Esperanza")
        // A blank name is rejected with its own message before any write happens.
        escribir("Su nombre", "  "); compose.tocar("Guardar datos")
        compose.esperarTexto("Escriba su nombre.")
        // The surrounding spaces are trimmed, because the assertion below expects the name without
        // them.
        escribir("Su nombre", " Ana Ruiz "); escribir("Municipio", "Fresno")
        escribir("Teléfono (opcional)", "3001234567"); escribir("Código de finca (el que le entrega EcoAndes)", "ECO-12")
        compose.tocar("Guardar datos")
        compose.esperarTexto("Datos guardados.")
        // The farm name and plan were never typed in this test, yet they still hold the values
        // written by set.
        val doc = perfil.get().result
        assertEquals(listOf("Ana Ruiz", "La Esperanza", "Fresno", "3001234567", "ECO-12", "gratis"),
            listOf("nombre", "nombreFinca", "municipio", "telefono", "codigoFinca", "plan").map { doc.getString(it) })

        compose.onNodeWithText("Correo sin verificar").assertExists()
        compose.tocar("Reenviar correo")
        compose.esperarTexto("Correo enviado. Revise su bandeja.")
        // sentEmails records each verification mail as "verify:" followed by the address.
        // markEmailVerified sets the flag that the "Ya verifiqué" button then reads back.
        assertEquals(listOf("verify:ana@finca.co"), auth.sentEmails)
        auth.markEmailVerified("ana@finca.co")
        compose.tocar("Ya verifiqué mi correo")
        compose.esperarTexto("Correo verificado ✓")
        // Once the address is verified, the resend button is removed.
        compose.onNodeWithText("Reenviar correo").assertDoesNotExist()
    }

    @Test
    fun cerrarSesionPreguntaAntes() {
        compose.tocar("Cerrar sesión")
        compose.onNodeWithText("¿Seguro que desea salir de su cuenta?").assertExists()
        // Cancel closes the dialog and leaves the user signed in. Only the confirm button signs
        // out and returns to the welcome screen.
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("¿Cerrar sesión?").assertDoesNotExist()
        assertNotNull(auth.currentUser)
        compose.tocar("Cerrar sesión")
        compose.onNodeWithText("Sí, cerrar sesión").performClick()
        compose.esperarTexto("Bienvenido a Su Finca")
        assertNull(auth.currentUser)
    }
}
