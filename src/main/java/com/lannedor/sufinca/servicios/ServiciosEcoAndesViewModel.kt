package com.lannedor.sufinca.servicios

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Logica de la pagina "Servicios EcoAndes".
 * La app SOLO LEE: lista las entregas de esta finca.
 */
class ServiciosEcoAndesViewModel(aplicacion: Application) : AndroidViewModel(aplicacion) {

    private val repositorio = ServiciosEcoAndesRepository(aplicacion)

    /** Codigo de finca con el que se buscan las entregas en EcoAndes. */
    private val _codigo = MutableStateFlow(repositorio.codigoGuardado())
    val codigo: StateFlow<String> = _codigo.asStateFlow()

    /** Entregas ya registradas por EcoAndes para la finca. */
    private val _entregas = MutableStateFlow<List<EntregaEcoAndes>>(emptyList())
    val entregas: StateFlow<List<EntregaEcoAndes>> = _entregas.asStateFlow()

    /** Indicador de carga al contactar la nube. */
    private val _cargando = MutableStateFlow(false)
    val cargando: StateFlow<Boolean> = _cargando.asStateFlow()

    /** Para avisar que se muestra la copia guardada en el celu. */
    private val _desdeCache = MutableStateFlow(false)
    val desdeCache: StateFlow<Boolean> = _desdeCache.asStateFlow()

    /** Motivo concreto del ultimo fallo (null si no hubo): permite mensajes precisos en la UI. */
    private val _errorNube = MutableStateFlow<CausaFalloNube?>(null)
    val errorNube: StateFlow<CausaFalloNube?> = _errorNube.asStateFlow()

    /** Se vuelve true cuando ya se intento leer (para diferenciar "sin registros" de "no se pudo"). */
    private val _yaBusco = MutableStateFlow(false)
    val yaBusco: StateFlow<Boolean> = _yaBusco.asStateFlow()

    init {
        val codigoGuardado = _codigo.value
        if (codigoGuardado.isNotBlank()) {
            // Mostrar al instante lo guardado para que funcione sin senal; despues se actualiza de la nube.
            val enCache = repositorio.leerCache(codigoGuardado)
            // With an empty cache, yaBusco stays false, so the UI does not report "no records"
            // before the cloud answers.
            if (enCache.isNotEmpty()) {
                _entregas.value = enCache
                _desdeCache.value = true
                _yaBusco.value = true
            }
            actualizar()
        } else {
            // Autollenado: sin codigo guardado, se toma "codigoFinca" del documento usuarios/{uid}.
            viewModelScope.launch {
                val usuario = FirebaseAuth.getInstance().currentUser ?: return@launch
                val uid = usuario.uid ?: return@launch
                val doc = try {
                    withContext(Dispatchers.IO) {
                        Tasks.await(FirebaseFirestore.getInstance().collection("usuarios").document(uid).get())
                    }
                } catch (e: Exception) { return@launch }
                try {
                    val codigoHallado = doc.getString("codigoFinca")?.trim().orEmpty()
                    // Checks again because the user may have typed a code while the user document
                    // was loading; a code they entered is never overwritten by this autofill.
                    if (codigoHallado.isNotBlank() && _codigo.value.isBlank()) {
                        guardarCodigoYBuscar(codigoHallado)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /** Guarda el codigo (sin espacios) y dispara la busqueda de entregas para esa finca. */
    fun guardarCodigoYBuscar(nuevoCodigo: String) {
        val codigoLimpio = nuevoCodigo.trim()
        repositorio.guardarCodigo(codigoLimpio)
        _codigo.value = codigoLimpio
        // Clears the previous finca's results and state so they never appear under the new code.
        _entregas.value = emptyList()
        _desdeCache.value = false
        _errorNube.value = null
        _yaBusco.value = false
        // A blank code is still saved, which clears the stored one, but no search runs.
        if (codigoLimpio.isNotBlank()) actualizar()
    }

    /** Lee las entregas de EcoAndes para el codigo actual y refresca la lista. */
    fun actualizar() {
        val codigoActual = _codigo.value
        // A call made while a read is running is dropped, not queued; when that read ends under
        // another code, it runs the search for the new one. A blank code never reaches the cloud.
        if (codigoActual.isBlank() || _cargando.value) return
        // Set before the coroutine starts, so a second call on the same thread already sees the
        // read as running.
        _cargando.value = true
        viewModelScope.launch {
            try {
                // Primero intento la nube (datos frescos). Solo caigo a la copia guardada si fallo.
                try {
                    val frescas = repositorio.leerDeLaNube(codigoActual)
                    // A code saved meanwhile: the previous finca's list is not shown under it.
                    if (_codigo.value != codigoActual) return@launch
                    _entregas.value = frescas
                    _desdeCache.value = false
                    _errorNube.value = null
                } catch (e: Exception) {
                    if (_codigo.value != codigoActual) return@launch
                    // Distinguir SIN INTERNET de un fallo con conexion.
                    val sinInternet = !repositorio.hayInternetValidado()
                    _errorNube.value = if (sinInternet) CausaFalloNube.SIN_INTERNET else clasificarFalloNube(e)
                    val enCache = repositorio.leerCache(codigoActual)
                    // With no cached copy, the list shown before the failure is kept, yet
                    // desdeCache is still set to true.
                    if (enCache.isNotEmpty()) _entregas.value = enCache
                    _desdeCache.value = true
                }
            } finally {
                // This also runs on failure or cancellation, so the loading flag is never left on.
                _cargando.value = false
                // Under a new code, its own search runs now (the one asked for during this read).
                if (_codigo.value != codigoActual) actualizar() else _yaBusco.value = true
            }
        }
    }
}
