/*
 * Immutable snapshot of a screen's weather text inputs, rain flags, loading and error status, and
 * the SemaforoEngine result with its data source and location details.
 */
package com.lannedor.sufinca.semaforo

import com.lannedor.sufinca.semaforo.domain.SemaforoEngine

/**
 * Every field has a default, so SemaforoUiState() is an idle state with no result, no error and no
 * location-permission request; being all val, updates need a new instance such as copy().
 */
data class SemaforoUiState(
    val vientoTexto: String = "",
    val temperaturaTexto: String = "",
    val humedadTexto: String = "",
    val lluviaEnCurso: Boolean = false,
    val lluviaProxima: Boolean = false,
    val cargando: Boolean = false,
    val error: String? = null,
    val resultado: SemaforoEngine.ResultadoSemaforo? = null,
    val origenDatos: String? = null,
    val ciudadDetectada: String? = null,
    val coordenadasTexto: String? = null,
    val solicitarPermisoUbicacion: Boolean = false
)
