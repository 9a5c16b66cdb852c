package com.lannedor.sufinca.auth

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lee y mantiene el perfil del usuario en Firestore (colección "usuarios", doc = uid).
 * [perfil] es un StateFlow que se actualiza en tiempo real mientras haya sesión.
 */
class PerfilRepository {

    private val db = FirebaseFirestore.getInstance()

    private val _perfil = MutableStateFlow<PerfilUsuario?>(null)
    val perfil: StateFlow<PerfilUsuario?> = _perfil.asStateFlow()

    private var escucha: ListenerRegistration? = null

    /** Empieza a escuchar el perfil del usuario [uid] en tiempo real. */
    fun observar(uid: String) {
        // Only one listener at a time, so snapshots from an earlier uid cannot overwrite the
        // profile.
        escucha?.remove()
        escucha = db.collection("usuarios").document(uid)
            .addSnapshotListener { snapshot, _ ->
                _perfil.value = snapshot?.toObject(PerfilUsuario::class.java)?.copy(uid = uid)
            }
    }

    fun dejarDeObservar() {
        escucha?.remove()
        escucha = null
        // Cleared so the next user never briefly sees the previous profile.
        _perfil.value = null
    }

    /**
     * Garantiza que exista un documento de perfil para [uid]:
     * - Si NO existe, lo crea con el plan "gratis" por defecto.
     * - Si YA existe, solo actualiza la última sesión y el correo/nombre de la sesión sin tocar el plan.
     */
    suspend fun asegurarPerfil(uid: String, email: String, nombre: String) {
        val ref = db.collection("usuarios").document(uid)
        val existente = ref.get().esperar()
        // One timestamp, so planDesde, creadoEn and ultimaSesion are equal on creation.
        val ahora = System.currentTimeMillis()

        if (!existente.exists()) {
            ref.set(
                mapOf(
                    "email" to email,
                    "nombre" to nombre,
                    "telefono" to "",
                    "nombreFinca" to "",
                    "municipio" to "",
                    "codigoFinca" to "",
                    "plan" to "gratis",
                    "planDesde" to ahora,
                    "creadoEn" to ahora,
                    "ultimaSesion" to ahora,
                    "clientePagoId" to "",
                )
            ).esperar()
        } else {
            // Solo refrescamos datos básicos sin pisar el plan.
            val actualizar = mutableMapOf<String, Any>("ultimaSesion" to ahora)
            if (email.isNotBlank()) actualizar["email"] = email
            // Blank values and the "Sin cuenta" placeholder never overwrite a stored value.
            if (nombre.isNotBlank() && nombre != "Sin cuenta") actualizar["nombre"] = nombre
            // Merge leaves plan and the other fields untouched.
            ref.set(actualizar, SetOptions.merge()).esperar()
        }
    }

    /** Actualiza los datos del usuario/finca en Firestore (update: no toca el plan ni la fecha). */
    suspend fun actualizarDatos(
        uid: String,
        nombre: String,
        nombreFinca: String,
        municipio: String,
        telefono: String,
        codigoFinca: String,
    ) {
        // Firestore update fails if the document does not exist, so asegurarPerfil must have run
        // first.
        db.collection("usuarios").document(uid).update(
            mapOf(
                "nombre" to nombre,
                "nombreFinca" to nombreFinca,
                "municipio" to municipio,
                "telefono" to telefono,
                "codigoFinca" to codigoFinca,
            )
        ).esperar()
    }
}
