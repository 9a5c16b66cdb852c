package com.lannedor.sufinca.auth

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.data.AppDatabase
import com.lannedor.sufinca.esperarTexto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 7 and the guest's upgrade: ana@finca.co has an account, nobody is signed in. */
@RunWith(RobolectricTestRunner::class)
class EntrarTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private var uidAna = ""
    private val salir = object : ExternalResource() {
        override fun before() { uidAna = auth.currentUser!!.uid; auth.signOut() }
    }
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("ana@finca.co")).around(salir).around(compose)

    private val auth get() = FirebaseAuth.getInstance()
    private fun doc(ruta: String) = FirebaseFirestore.getInstance().collection(ruta.substringBeforeLast('/'))
        .document(ruta.substringAfterLast('/')).get().result

    private fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performTextReplacement(texto)
    private fun tocar(texto: String, parte: Boolean = false) =
        compose.onNodeWithText(texto, substring = parte).performScrollTo().performClick()

    @Test
    fun entrarConCorreoYClave() {
        compose.esperarTexto("Bienvenido a Su Finca")
        // The password shows only after "Ver".
        val campoClave = compose.onNodeWithText("Clave")
        campoClave.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        tocar("Ver"); campoClave.assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Password))
        for ((correo, clave, mensaje) in listOf(
            Triple("ana@finca", "x", "Escriba un correo válido, por ejemplo nombre@correo.com."),
            Triple("ana@finca.co", "", "Escriba su clave."),
            Triple("ana@finca.co", "otra123", "El correo o la clave no son correctos."),
            Triple("pepe@finca.co", "secreta1", "No hay ninguna cuenta con ese correo."),
        )) {
            escribir("Correo", correo); escribir("Clave", clave); tocar("Entrar")
            compose.esperarTexto(mensaje)
        }
        escribir("Clave", "secreta1"); escribir("Correo", " ana@finca.co "); tocar("Entrar")
        compose.esperarTexto("Mis lotes")
        assertEquals("ana@finca.co", auth.currentUser!!.email)
    }

    @Test
    fun crearCuenta() {
        tocar("Crear cuenta")
        compose.esperarTexto("Crear mi cuenta")
        for ((datos, mensaje) in listOf(
            listOf(" ", "pepe@finca.co", "secreta1", "secreta1") to "Escriba su nombre.",
            listOf("Pepe", "pepe@", "secreta1", "secreta1") to "Escriba un correo válido, por ejemplo nombre@correo.com.",
            listOf("Pepe", "pepe@finca.co", "corta", "corta") to "La clave debe tener al menos 6 letras o números.",
            listOf("Pepe", "pepe@finca.co", "secreta1", "secreta2") to "Las claves no coinciden.",
            listOf("Pepe", "ANA@finca.co", "secreta1", "secreta1") to "Ese correo ya tiene una cuenta. Toque \"Entrar\".",
        )) {
            listOf("Su nombre", "Correo", "Clave (mínimo 6 letras o números)", "Repita la clave")
                .zip(datos).forEach { (campo, valor) -> escribir(campo, valor) }
            tocar("Crear mi cuenta")
            compose.esperarTexto(mensaje)
        }
        escribir("Su nombre", " Pepe Díaz "); escribir("Correo", "pepe@finca.co"); escribir("Repita la clave", "secreta1")
        tocar("Crear mi cuenta")
        compose.esperarTexto("Mis lotes")
        val uid = auth.currentUser!!.uid
        val perfil = doc("usuarios/$uid")
        assertEquals(listOf("Pepe Díaz", "pepe@finca.co", "gratis"), listOf("nombre", "email", "plan").map { perfil.getString(it) })
        assertEquals(uid, doc("avisos_cuentas/$uid").getString("uid"))
        assertTrue("verify:pepe@finca.co" in auth.sentEmails)
    }

    /** The account is made, signed in and recorded even when its verification mail can't go out. */
    @Test
    fun crearCuentaSinQueSalgaElCorreo() {
        auth.setMailOffline(true)
        tocar("Crear cuenta")
        listOf("Su nombre", "Correo", "Clave (mínimo 6 letras o números)", "Repita la clave")
            .zip(listOf("Pepe", "pepe@finca.co", "secreta1", "secreta1")).forEach { (campo, valor) -> escribir(campo, valor) }
        tocar("Crear mi cuenta")
        compose.esperarTexto("Mis lotes")
        val uid = auth.currentUser!!.uid
        assertEquals("Pepe", doc("usuarios/$uid").getString("nombre"))
        assertEquals(uid, doc("avisos_cuentas/$uid").getString("uid"))
    }

    @Test
    fun recuperarClave() {
        tocar("Olvidé mi clave")
        escribir("Correo de su cuenta", "pepe@finca.co"); tocar("Enviar correo")
        compose.esperarTexto("No hay ninguna cuenta con ese correo.")
        escribir("Correo de su cuenta", "ana@finca.co"); tocar("Enviar correo")
        compose.esperarTexto("Le enviamos un correo para cambiar su clave. Revise también la carpeta de spam.")
        assertEquals(listOf("reset:ana@finca.co"), auth.sentEmails)
        tocar("Volver a entrar")
        compose.esperarTexto("Bienvenido a Su Finca")
    }

    /** Job 7, then Mi cuenta's upgrade of the guest (job 8). */
    @Test
    fun sinCuentaYLuegoConCorreo() {
        tocar("Seguir sin cuenta", parte = true)
        compose.esperarTexto("Mis lotes")
        val uid = auth.currentUser!!.uid
        assertTrue(auth.currentUser!!.isAnonymous)
        assertEquals("Sin cuenta", doc("usuarios/$uid").getString("nombre"))

        compose.onNodeWithText("Mi cuenta").performClick()
        compose.esperarTexto("Guardar mis datos")
        compose.onNodeWithText("Sin cuenta").assertExists()
        escribir("Correo para su cuenta", "ana@finca.co")
        escribir("Clave (mínimo 6 letras o números)", "secreta1"); escribir("Repita la clave", "secreta1")
        tocar("Guardar mis datos")
        compose.esperarTexto("Ese correo ya tiene una cuenta. Sus lotes están en esta sesión", substring = true)
        escribir("Correo para su cuenta", "luz@finca.co"); tocar("Guardar mis datos")
        compose.esperarTexto("¡Listo! Sus datos quedaron guardados en su cuenta.")
        compose.onNodeWithText("luz@finca.co").assertExists()
        assertEquals(uid, auth.currentUser!!.uid)
        assertFalse(auth.currentUser!!.isAnonymous)
        assertTrue("verify:luz@finca.co" in auth.sentEmails)
        assertEquals("luz@finca.co", doc("avisos_cuentas/$uid").getString("email"))
    }

    /** Job 3: signing in loads the profile and runs both syncs; so does every resume. */
    @Test
    fun alEntrarSeCargaElPerfilYSeSincroniza() {
        val uid = uidAna
        val db = FirebaseFirestore.getInstance()
        db.collection("usuarios").document(uid).set(mapOf("nombre" to "Ana", "plan" to "pro")).result
        val lote = db.collection("lotes").add(mapOf("ownerUid" to uid, "nombre" to "Potrero alto", "updatedAt" to 1L)).result
        lote.collection("aplicaciones").document().set(mapOf("productoNombre" to "Cobre", "updatedAt" to 1L)).result

        escribir("Correo", "ana@finca.co"); escribir("Clave", "secreta1"); tocar("Entrar")
        compose.esperarTexto("Potrero alto")
        val base = AppDatabase.obtener(compose.activity)
        val loteLocal = runBlocking { base.loteDao().obtenerPorDueno(uid) }.single()
        fun aplicaciones() = runBlocking { base.aplicacionDao().obtenerPorDuenoYLote(uid, loteLocal.id) }.map { it.productoNombre }
        // Each resume syncs again: a record added in the cloud meanwhile comes down.
        lote.collection("aplicaciones").document().set(mapOf("productoNombre" to "Azufre", "updatedAt" to 1L)).result
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { aplicaciones().sorted() == listOf("Azufre", "Cobre") }
        assertEquals("pro", doc("usuarios/$uid").getString("plan"))
        compose.onNodeWithText("Mi cuenta").performClick()
        compose.esperarTexto("Cerrar sesión")
        compose.onNodeWithText("Ana").assertExists()
    }
}
