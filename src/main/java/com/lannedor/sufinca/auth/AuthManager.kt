package com.lannedor.sufinca.auth

import android.util.Log
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Autenticación con Firebase: correo y clave, o sesión anónima.
 * Las tareas de Firebase se esperan con `.esperar()` (coroutines) en vez
 * de callbacks, así el flujo queda de arriba a abajo.
 */
class AuthManager {

    private val auth = FirebaseAuth.getInstance()

    // ── Estado de la sesión ───────────────────────────────────────────────
    //
    // El "oyente" de Auth avisa cada vez que entra o sale alguien. Lo
    // traducimos a un StateFlow para que la UI solo lea y dibuje.

    private val _estado = MutableStateFlow<EstadoSesion>(EstadoSesion.Cargando)
    val estado: StateFlow<EstadoSesion> = _estado.asStateFlow()

    private val escucha = FirebaseAuth.AuthStateListener { instancia ->
        _estado.value = instancia.currentUser
            ?.let { EstadoSesion.ConSesion(it) }
            ?: EstadoSesion.SinSesion
    }

    /**
     * Firebase calls the listener once on registration with the current user, which replaces
     * Cargando.
     */
    init {
        // El oyente queda registrado; nunca se quita.
        auth.addAuthStateListener(escucha)
    }

    /** Quien entró ahora, o null. */
    val usuarioActual: FirebaseUser?
        get() = auth.currentUser

    /** Tu código de usuario (uid), o null. */
    val uidActual: String?
        get() = auth.currentUser?.uid

    /** true si la sesión actual es anónima. */
    val esAnonimo: Boolean
        get() = auth.currentUser?.isAnonymous == true

    // ── Entrar y salir ────────────────────────────────────────────────────

    suspend fun registrar(email: String, clave: String): ResultadoCuenta = intentar {
        // Only the email is trimmed. Spaces in the password are kept as typed.
        auth.createUserWithEmailAndPassword(email.trim(), clave).esperar()
        // El registro mismo entrega la sesión: el oyente ya pasó a ConSesion.
        // The account already exists and is signed in, so a mail that fails does not undo it.
        auth.currentUser?.let { enviarConfirmacion(it) }  // mail de confirmación
        // Se deja el aviso de cuenta nueva en Firestore.
        avisarCuentaNueva()
    }

    suspend fun ingresar(email: String, clave: String): ResultadoCuenta = intentar {
        auth.signInWithEmailAndPassword(email.trim(), clave).esperar()
    }

    /**
     * Sesión anónima: entra sin correo ni clave. Después se puede convertir
     * en cuenta real con [vincularAnonimoAEmail].
     */
    suspend fun ingresarAnonimo(): ResultadoCuenta = intentar {
        auth.signInAnonymously().esperar()
    }

    /**
     * Convierte la sesión anónima en cuenta con correo, SIN cambiar de uid.
     */
    suspend fun vincularAnonimoAEmail(email: String, clave: String): ResultadoCuenta {
        // Returns without calling Firebase when nobody is signed in.
        val actual = auth.currentUser ?: return ResultadoCuenta.Error("No hay sesión activa.")
        return try {
            val credencial = EmailAuthProvider.getCredential(email.trim(), clave)
            // Linking keeps the anonymous uid, so anything stored under it stays with the new
            // email account.
            actual.linkWithCredential(credencial).esperar()
            // The link above has already taken effect, so a mail that fails does not undo it.
            enviarConfirmacion(actual)
            // Cuenta nueva vinculada = también se avisa.
            avisarCuentaNueva()
            ResultadoCuenta.Ok
        } catch (e: FirebaseAuthUserCollisionException) {
            // Ese correo ya tiene cuenta propia: se explica que los lotes de
            // esta sesión sin cuenta no se verán desde la otra cuenta.
            ResultadoCuenta.Error(
                "Ese correo ya tiene una cuenta. Sus lotes están en esta sesión " +
                "sin cuenta; si sale y entra con la otra cuenta, no los verá aquí. " +
                "Escríbanos a soporte@correo.example y le ayudamos a unirlos."
            )
        } catch (e: Exception) {
            // The collision case is caught before this generic catch, so linking gets its own
            // message about lots left in the anonymous session.
            ResultadoCuenta.Error(mensajeAmable(e))
        }
    }

    suspend fun recuperarClave(email: String): ResultadoCuenta = intentar {
        auth.sendPasswordResetEmail(email.trim()).esperar()
    }

    /** Reenvía el correo de confirmación (para quien no lo recibió). */
    suspend fun reenviarVerificacion(): ResultadoCuenta {
        // Without a session this returns Error, whereas recargarUsuario returns Ok.
        val u = auth.currentUser ?: return ResultadoCuenta.Error("No hay sesión activa.")
        return intentar { u.sendEmailVerification().esperar() }
    }

    /**
     * Relee la cuenta desde Firebase y republica el estado. Sirve para que la
     * app se entere, sin cerrar sesión, de que el correo ya quedó confirmado.
     */
    suspend fun recargarUsuario(): ResultadoCuenta = intentar {
        auth.currentUser?.let {
            it.reload().esperar()
            // Publishing here lets observers see the reloaded user. With no session nothing runs
            // and the result is still Ok.
            _estado.value = EstadoSesion.ConSesion(it)
        }
    }

    /**
     * The listener then publishes SinSesion.
     */
    fun cerrarSesion() = auth.signOut()

    // ── Validación básica, en el celular ──────────────────────────────────
    // Firebase valida el resto. Devuelve null si está bien, el mensaje si no.

    fun validarEmail(email: String): String? {
        val partes = email.trim().split("@")
        val dominio = partes.getOrNull(1).orEmpty().split(".")
        val ok = partes.size == 2 && partes[0].isNotEmpty() &&
            dominio.size >= 2 && dominio.none { it.isEmpty() }
        return if (ok) null else "Escriba un correo válido, por ejemplo nombre@correo.com."
    }

    /**
     * This counts characters of any kind, so "      " (six spaces) passes.
     */
    fun validarClave(clave: String): String? =
        if (clave.length >= 6) null else "La clave debe tener al menos 6 letras o números."

    // ── Traducción de errores ─────────────────────────────────────────────

    private suspend fun intentar(bloque: suspend () -> Unit): ResultadoCuenta =
        try {
            bloque()
            ResultadoCuenta.Ok
        } catch (e: Exception) {
            ResultadoCuenta.Error(mensajeAmable(e))
        }

    // El orden importa: la excepción más específica primero.
    private fun mensajeAmable(e: Exception): String = when (e) {
        is FirebaseAuthWeakPasswordException ->
            "La clave debe tener al menos 6 letras o números."
        is FirebaseAuthUserCollisionException ->
            "Ese correo ya tiene una cuenta. Toque \"Entrar\"."
        is FirebaseAuthInvalidCredentialsException ->
            "El correo o la clave no son correctos."
        is FirebaseAuthInvalidUserException ->
            "No hay ninguna cuenta con ese correo."
        is FirebaseNetworkException ->
            "No hay internet. Revise su conexión e intente de nuevo."
        is FirebaseTooManyRequestsException ->
            "Muchos intentos. Espere unos minutos e intente de nuevo."
        is FirebaseAuthException ->
            if (e.errorCode == "ERROR_TOO_MANY_REQUESTS")
                "Muchos intentos. Espere unos minutos e intente de nuevo."
            else "No se pudo completar. Intente de nuevo."
        else -> "No se pudo completar. Intente de nuevo."
    }

    /** Envía el correo de confirmación; si falla, solo se anota en el log (se reenvía desde Mi cuenta). */
    private suspend fun enviarConfirmacion(u: FirebaseUser) {
        try {
            u.sendEmailVerification().esperar()
        } catch (e: Exception) {
            Log.e("SuFinca", "No se pudo enviar el correo de confirmación", e)
        }
    }

    /**
     * Registra en Firestore (`avisos_cuentas`) que se creó una cuenta.
     * Si algo falla, NO rompe el registro: solo se anota en el log.
     */
    private suspend fun avisarCuentaNueva() {
        val u = auth.currentUser ?: return
        try {
            val doc = mapOf(
                "uid" to u.uid,
                "email" to (u.email ?: ""),
                "creadoEnEpochMillis" to System.currentTimeMillis()
            )
            // The document id is the uid, so a second call overwrites the same notice instead of
            // adding another.
            FirebaseFirestore.getInstance().collection("avisos_cuentas").document(u.uid).set(doc).esperar()
        } catch (e: Exception) {
            Log.e("SuFinca", "No se pudo registrar el aviso de cuenta nueva", e)
        }
    }
}
