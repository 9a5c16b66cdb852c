package com.lannedor.sufinca.servicios

import com.google.firebase.firestore.FirebaseFirestoreException

/** Motivo de un fallo al leer las entregas de la nube, para dar a cada uno su mensaje. */
enum class CausaFalloNube {
    /** El teléfono no tiene una conexión a internet que funcione. */
    SIN_INTERNET,
    /** La nube rechazó la lectura (sesión o reglas de acceso). */
    SIN_PERMISO,
    /** Hay internet, pero el servicio de la nube no respondió. */
    SERVICIO_NO_DISPONIBLE,
    /** Cualquier otro error. */
    OTRO
}

/** Clasifica la excepción de una lectura fallida con conexión (SIN_INTERNET lo decide quien llama). */
fun clasificarFalloNube(e: Exception): CausaFalloNube =
    when ((e as? FirebaseFirestoreException)?.code) {
        FirebaseFirestoreException.Code.PERMISSION_DENIED,
        FirebaseFirestoreException.Code.UNAUTHENTICATED -> CausaFalloNube.SIN_PERMISO
        FirebaseFirestoreException.Code.UNAVAILABLE,
        FirebaseFirestoreException.Code.DEADLINE_EXCEEDED -> CausaFalloNube.SERVICIO_NO_DISPONIBLE
        else -> CausaFalloNube.OTRO
    }
