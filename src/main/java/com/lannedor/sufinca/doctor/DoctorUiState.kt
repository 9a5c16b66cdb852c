package com.lannedor.sufinca.doctor

import android.graphics.Bitmap

import com.lannedor.sufinca.doctor.domain.ResultadoDiagnostico

// Estados de la pantalla "El Doctor": captura, análisis en curso, resultado y error.
// Es sellada para que la UI (when sea exhaustivo) cubra todos los casos.
sealed interface DoctorUiState {
    // La cámara está abierta, esperando que el agricultor tome la foto.
    data object Capturando : DoctorUiState
    // Se está corriendo el clasificador sobre la foto capturada.
    data object Analizando : DoctorUiState
    // Diagnóstico listo. Guardamos también la foto para mostrarla junto al resultado.
    data class Resultado(val resultado: ResultadoDiagnostico, val foto: Bitmap) : DoctorUiState
    // Algo salió mal (captura o análisis). El mensaje ya viene listo para mostrar.
    data class Error(val mensaje: String) : DoctorUiState
}
