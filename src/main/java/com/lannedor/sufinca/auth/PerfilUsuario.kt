package com.lannedor.sufinca.auth

/** El documento de perfil `usuarios/{uid}` como objeto (se lee con toObject). */
data class PerfilUsuario(
    val uid: String = "",
    val nombre: String = "",
    val nombreFinca: String = "",
    val municipio: String = "",
    val telefono: String = "",
    val codigoFinca: String = "",
)
