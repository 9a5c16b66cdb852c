package com.lannedor.sufinca.auth

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.SuFincaApp
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the account screens rest on; ana@finca.co is signed in. */
@RunWith(RobolectricTestRunner::class)
class ReglasAuthTest {
    @get:Rule val limpio = EstadoLimpio("ana@finca.co")

    private val app get() = ApplicationProvider.getApplicationContext<SuFincaApp>()
    private val auth get() = FirebaseAuth.getInstance()

    @Test
    fun validaciones() {
        val am = app.authManager
        listOf("ana@finca.co", " ana@mail.finca.co ").forEach { assertNull(it, am.validarEmail(it)) }
        listOf("", "ana", "ana@finca", "@finca.co", "ana@finca.co@x.co", "ana@finca..co", "ana@.co").forEach {
            assertEquals(it, "Escriba un correo válido, por ejemplo nombre@correo.com.", am.validarEmail(it))
        }
        // Six characters of any kind, spaces too.
        listOf("secret", "      ").forEach { assertNull(am.validarClave(it)) }
        assertEquals("La clave debe tener al menos 6 letras o números.", am.validarClave("12345"))
    }

    /** Messages the screens cannot reach (their own checks come first) or that come without a session. */
    @Test
    fun mensajesDeError() = runBlocking {
        val am = app.authManager
        fun mensaje(r: ResultadoCuenta) = (r as ResultadoCuenta.Error).mensaje
        assertEquals("La clave debe tener al menos 6 letras o números.", mensaje(am.registrar("luz@finca.co", "corta")))
        assertEquals(ResultadoCuenta.Ok, am.ingresarAnonimo())
        // Any other Firebase refusal: a guest has no email to verify.
        assertEquals("No se pudo completar. Intente de nuevo.", mensaje(am.reenviarVerificacion()))
        am.cerrarSesion()
        assertEquals("No hay sesión activa.", mensaje(am.reenviarVerificacion()))
        assertEquals("No hay sesión activa.", mensaje(am.vincularAnonimoAEmail("luz@finca.co", "secreta1")))
        assertEquals(ResultadoCuenta.Ok, am.recargarUsuario())
        assertEquals(EstadoSesion.SinSesion, am.estado.value)
    }

    @Test
    fun unTramiteALaVez() {
        val vm = AuthViewModel(app)
        // Off the main thread both requests are only queued; the second finds the first running.
        thread { vm.entrarSinCuenta(); vm.recuperarClave("ana@finca.co") }.join()
        assertTrue(vm.ocupada)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.ocupada)
        assertTrue(auth.currentUser!!.isAnonymous)
        assertEquals(emptyList<String>(), auth.sentEmails)
        assertNull(vm.aviso)
    }
}
