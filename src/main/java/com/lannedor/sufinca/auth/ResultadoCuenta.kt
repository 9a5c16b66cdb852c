package com.lannedor.sufinca.auth

/** Resultado de un trámite de cuenta: bien, o el mensaje para el agricultor. */
sealed interface ResultadoCuenta {
    object Ok : ResultadoCuenta
    data class Error(val mensaje: String) : ResultadoCuenta
}
