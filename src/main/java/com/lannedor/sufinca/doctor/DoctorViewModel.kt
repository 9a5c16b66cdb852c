package com.lannedor.sufinca.doctor

import android.app.Application
import android.graphics.Bitmap

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lannedor.sufinca.doctor.domain.ClasificadorCultivo
import com.lannedor.sufinca.doctor.domain.ClasificadorDoctorV2

import kotlinx.coroutines.launch

/**
 * Recibe la foto (Bitmap) de la cámara y la pasa al ClasificadorCultivo, que comunica
 * el diagnóstico de vuelta.
 *
 * Extiende [AndroidViewModel] (no [androidx.lifecycle.ViewModel]) para recibir Application
 * y pasar su contexto al clasificador.
 */
class DoctorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context lives as long as the process, so the classifier holds no Activity.
     */
    private val clasificador: ClasificadorCultivo = ClasificadorDoctorV2(application.applicationContext)

    /**
     * Compose state, so screens that read uiState recompose on every change. It starts on the
     * camera.
     */
    private val uiStateHolder = mutableStateOf<DoctorUiState>(DoctorUiState.Capturando)
    /**
     * Read-only from outside; only setUiState changes the state.
     */
    val uiState: DoctorUiState get() = uiStateHolder.value
    private fun setUiState(state: DoctorUiState) { uiStateHolder.value = state }

    /**
     * Se llama cuando la cámara entrega la foto capturada. Corre el análisis y publica
     * el resultado para que la pantalla lo muestre.
     */
    fun onFotoCapturada(foto: Bitmap) {
        // Set before launching so the screen switches to the progress state at once, even while
        // the classifier is still running.
        setUiState(DoctorUiState.Analizando)
        viewModelScope.launch {
            try {
                val diagnostico = clasificador.clasificar(foto)
                setUiState(
                    DoctorUiState.Resultado(
                        resultado = diagnostico,
                        foto = foto
                    )
                )
            } catch (e: Exception) {
                // Un fallo técnico no debe dejar al agricultor sin salida:
                // mostramos un mensaje amable y puede reintentar.
                setUiState(
                    DoctorUiState.Error(
                        mensaje = "No se pudo analizar la foto. Revise que la imagen se vea nítida e inténtelo de nuevo."
                    )
                )
            }
        }
    }

    /**
     * Muestra un error de captura con el mensaje recibido.
     */
    fun onErrorCaptura(mensaje: String) {
        setUiState(DoctorUiState.Error(mensaje = mensaje))
    }

    /** Al salir del doctor se libera la memoria nativa de los modelos. */
    override fun onCleared() {
        (clasificador as? ClasificadorDoctorV2)?.cerrar()
    }

    /** Vuelve a la cámara para tomar otra foto. */
    fun reintentar() {
        // Drops the previous result and its photo.
        setUiState(DoctorUiState.Capturando)
    }
}
