package com.lannedor.sufinca.auth

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.lotes.SincronizadorLotes
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Lógica de la pantalla de cuentas.
 *
 * Flujos soportados:
 * - Entrada anónima como invitado.
 * - El mismo usuario anónimo vincula e‑mail + clave en Firebase.
 * - Registro normal con e‑mail y clave + verificación de correo.
 * - También: ingreso con e‑mail, recuperación de clave y cierre de sesión.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This cast throws unless the manifest's Application class is SuFincaApp.
     */
    private val app = application as SuFincaApp
    private val auth: AuthManager = app.authManager
    private val perfiles: PerfilRepository = app.perfilRepository
    private val sinc: SincronizadorLotes = app.sincronizador

    /** Estado de la sesión. */
    val estado: StateFlow<EstadoSesion> = auth.estado

    /** Perfil del agricultor en vivo (nombre, finca, etc.). */
    val perfil: StateFlow<PerfilUsuario?> = perfiles.perfil

    /** true mientras se procesa un trámite (para deshabilitar botones). */
    var ocupada by mutableStateOf(false); private set

    /** Mensaje de error mostrado bajo los formularios. */
    var error by mutableStateOf<String?>(null); private set

    /** Mensaje informativo (p. ej. "te enviamos un correo"). */
    var aviso by mutableStateOf<String?>(null); private set

    /** true si la sesión actual es un invitado sin cuenta. */
    val esAnonimo: Boolean get() = auth.esAnonimo

    /** E-mail de la cuenta actual (si la hay). */
    val emailActual: String? get() = auth.usuarioActual?.email

    /** true si la cuenta actual ya verificó su correo. */
    val correoVerificado: Boolean get() = auth.usuarioActual?.isEmailVerified == true

    /**
     * Ejecuta un trámite con los indicadores `ocupada` / `error` gestionados.
     * Si algo falla, sale un aviso claro y la pantalla sigue utilizable.
     */
    private fun correr(bloque: suspend () -> Unit) {
        // A second request while one is running is dropped, not queued, so a double tap cannot
        // start two sign-ins.
        if (ocupada) return
        error = null
        aviso = null
        ocupada = true
        viewModelScope.launch {
            try {
                bloque()
            } catch (e: Exception) {
                // A message the block set before throwing is kept. The generic network text
                // appears only when nothing more specific was set.
                if (error == null) error = "No se pudo completar. Revise su internet e intente de nuevo."
            } finally {
                // This runs in finally so the buttons re-enable after a failure or a cancelled
                // coroutine too.
                ocupada = false
            }
        }
    }

    /** Tras iniciar/crear sesión: asegura el perfil y empieza a seguirlo. */
    private suspend fun despuesDeEntrar(nombreSugerido: String = "") {
        // With no current user, nothing is observed or synced.
        val usuario = auth.usuarioActual ?: return
        try {
            perfiles.asegurarPerfil(
                usuario.uid,
                usuario.email.orEmpty(),
                nombreSugerido
            )
        } catch (e: Exception) {
            // No bloquea el acceso.
            if (aviso == null) {
                // A notice already set, such as "account created", is not replaced by this one.
                aviso = "Entró bien, pero no se pudo guardar su perfil ahora. Revise su internet."
            }
        }
        // Observing and syncing happen even when saving the profile failed, so the session still
        // works.
        perfiles.observar(usuario.uid)
        sinc.sincronizarAhora()
    }

    // ---------- Ingreso con e-mail ----------

    fun entrar(email: String, clave: String) = correr {
        // validarEmail returns a message when the address is rejected and null when it is
        // accepted.
        auth.validarEmail(email)?.let { error = it; return@correr }
        if (clave.isEmpty()) { error = "Escriba su clave."; return@correr }
        when (val r = auth.ingresar(email, clave)) {
            ResultadoCuenta.Ok -> despuesDeEntrar()
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    // ---------- Registro ----------

    /** Crea una cuenta nueva con e‑mail y clave. */
    fun crearCuenta(nombre: String, email: String, clave: String, clave2: String) = correr {
        // A name made only of spaces is rejected, and the trimmed name is what gets stored.
        if (nombre.trim().isEmpty()) { error = "Escriba su nombre."; return@correr }
        auth.validarEmail(email)?.let { error = it; return@correr }
        auth.validarClave(clave)?.let { error = it; return@correr }
        if (clave != clave2) { error = "Las claves no coinciden."; return@correr }

        when (val r = auth.registrar(email, clave)) {
            ResultadoCuenta.Ok -> {
                // This is set before despuesDeEntrar so a later profile failure cannot replace it.
                aviso = "¡Cuenta creada! Le enviamos un correo para confirmarla. Ábralo cuando pueda."
                despuesDeEntrar(nombre.trim())
            }
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    /** Entra como invitado. */
    fun entrarSinCuenta() = correr {
        when (val r = auth.ingresarAnonimo()) {
            ResultadoCuenta.Ok -> despuesDeEntrar("Sin cuenta")
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    // ---------- Recuperación, verificación y cierre ----------

    /** Envía el correo para cambiar la clave. */
    fun recuperarClave(email: String) = correr {
        auth.validarEmail(email)?.let { error = it; return@correr }
        when (val r = auth.recuperarClave(email)) {
            ResultadoCuenta.Ok ->
                aviso = "Le enviamos un correo para cambiar su clave. Revise también la carpeta de spam."
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    /** Convierte la cuenta de invitado en una con e‑mail y clave. */
    fun guardarEnCuenta(email: String, clave: String, clave2: String) = correr {
        auth.validarEmail(email)?.let { error = it; return@correr }
        auth.validarClave(clave)?.let { error = it; return@correr }
        if (clave != clave2) { error = "Las claves no coinciden."; return@correr }

        when (val r = auth.vincularAnonimoAEmail(email, clave)) {
            ResultadoCuenta.Ok -> {
                aviso = "¡Listo! Sus datos quedaron guardados en su cuenta."
                despuesDeEntrar()
            }
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    fun guardarPerfil(
        nombre: String,
        finca: String,
        municipio: String,
        telefono: String,
        codigoFinca: String
    ) = correr {
        // With no signed-in uid, this returns without showing any error.
        val uid = auth.uidActual ?: return@correr
        if (nombre.trim().isEmpty()) { error = "Escriba su nombre."; return@correr }
        try {
            perfiles.actualizarDatos(
                uid,
                nombre.trim(),
                finca.trim(),
                municipio.trim(),
                telefono.trim(),
                codigoFinca.trim()
            )
            aviso = "Datos guardados."
        } catch (e: Exception) {
            // This is caught here so the user sees a save-specific message instead of the generic
            // one from correr.
            error = "No se pudo guardar. Revise su internet."
        }
    }

    fun reenviarVerificacion() = correr {
        when (val r = auth.reenviarVerificacion()) {
            ResultadoCuenta.Ok -> aviso = "Correo enviado. Revise su bandeja."
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    /** Vuelve a cargar el usuario de Firebase (para ver si ya verificó el correo). */
    fun actualizarEstadoCorreo() = correr {
        when (val r = auth.recargarUsuario()) {
            ResultadoCuenta.Ok -> {
                val usuario = auth.usuarioActual
                // A failure here is not caught locally, so correr shows its generic message.
                if (usuario != null) perfiles.asegurarPerfil(usuario.uid, usuario.email.orEmpty(), "")
            }
            is ResultadoCuenta.Error -> error = r.mensaje
        }
    }

    /**
     * This is not wrapped in correr, so it runs even while a request is in progress and leaves
     * error and aviso as they are.
     */
    fun cerrarSesion() {
        auth.cerrarSesion()
    }
}
