package com.lannedor.sufinca.doctor.domain

/**
 * Resultado del diagnóstico.
 *
 * [productoSugeridoId] es null si no hay producto sugerido.
 * [concluyente] vale true si no se indica otra cosa.
 */
data class ResultadoDiagnostico(
    val cultivo: String,
    val diagnostico: String,
    val confianza: Float,
    val sana: Boolean,
    val productoSugeridoId: String?,
    val recomendacion: String,
    val concluyente: Boolean = true,
)
