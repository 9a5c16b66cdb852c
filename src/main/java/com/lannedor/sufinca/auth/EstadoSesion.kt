package com.lannedor.sufinca.auth

import com.google.firebase.auth.FirebaseUser

/** Estado global de la sesión de Firebase. */
sealed interface EstadoSesion {
    /**
     * Initial state before Firebase reports a session; it must not be treated as signed out.
     */
    object Cargando : EstadoSesion
    object SinSesion : EstadoSesion
    data class ConSesion(val usuario: FirebaseUser) : EstadoSesion
}
