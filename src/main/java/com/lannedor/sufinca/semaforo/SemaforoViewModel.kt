package com.lannedor.sufinca.semaforo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.semaforo.data.ClimaRepository
import com.lannedor.sufinca.semaforo.data.GeocodificacionRepository
import com.lannedor.sufinca.semaforo.data.ResultadoClima
import com.lannedor.sufinca.semaforo.domain.SemaforoEngine
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel del semáforo: evalúa los datos cargados a mano o, con el botón
 * "Usar mi ubicación", obtiene el GPS del teléfono, consulta el clima en
 * línea y completa el formulario automáticamente. El modo manual queda
 * como respaldo.
 */
class SemaforoViewModel(application: Application) : AndroidViewModel(application) {

    private val climaRepository = ClimaRepository()
    private val geoRepository = GeocodificacionRepository()

    private val _uiState = MutableStateFlow(SemaforoUiState())
    val uiState: StateFlow<SemaforoUiState> = _uiState.asStateFlow()

    fun onVientoChange(v: String) = _uiState.update { it.copy(vientoTexto = v) }
    fun onTemperaturaChange(v: String) = _uiState.update { it.copy(temperaturaTexto = v) }
    fun onHumedadChange(v: String) = _uiState.update { it.copy(humedadTexto = v) }
    fun onLluviaEnCursoChange(v: Boolean) = _uiState.update { it.copy(lluviaEnCurso = v) }
    fun onLluviaProximaChange(v: Boolean) = _uiState.update { it.copy(lluviaProxima = v) }
    fun limpiarError() = _uiState.update { it.copy(error = null) }

    fun evaluarManual() {
        val viento = _uiState.value.vientoTexto.toDoubleOrNull()
        val temperatura = _uiState.value.temperaturaTexto.toDoubleOrNull()
        val humedad = _uiState.value.humedadTexto.toDoubleOrNull()

        val errorValidacion = when {
            viento == null || temperatura == null || humedad == null ->
                "Ingrese el viento (km/h), la temperatura (°C) y la humedad (%) con números válidos."
            // Humidity bounds are inclusive, so 0 and 100 pass. Temperature has no range check.
            viento < 0 || humedad !in 0.0..100.0 ->
                "Revise los valores: el viento no puede ser negativo y la humedad debe estar entre 0 y 100 %."
            else -> null
        }
        if (errorValidacion != null) {
            _uiState.update { it.copy(error = errorValidacion) }
            return
        }

        // All three values are non-null here because the when above returned early otherwise.
        val resultado = SemaforoEngine.evaluar(
            viento!!,
            temperatura!!,
            humedad!!,
            _uiState.value.lluviaEnCurso,
            _uiState.value.lluviaProxima
        )
        // City and coordinates are cleared so that an earlier GPS location is not shown next to a
        // manual result.
        _uiState.update {
            it.copy(
                error = null,
                resultado = resultado,
                origenDatos = "Manual",
                ciudadDetectada = null,
                coordenadasTexto = null
            )
        }
    }

    /** Se va a solicitar el permiso de ubicación: apagar la tarjeta
     *  "sin permiso" hasta que la persona responda el diálogo del sistema. */
    fun permisoSolicitado() {
        _uiState.update { it.copy(solicitarPermisoUbicacion = false) }
    }

    /** La persona negó el permiso: explicarle que puede volver a
     *  otorgarlo desde el botón o en los ajustes del teléfono. */
    fun onPermisoUbicacionDenegado() {
        _uiState.update {
            it.copy(
                error = "Sin permiso de ubicación no se puede usar el GPS. " +
                    "Puede concederlo la próxima vez que toque el botón, " +
                    "en los ajustes del teléfono, o usar el modo manual.",
                solicitarPermisoUbicacion = false
            )
        }
    }

    /** El permiso acaba de concederse: lanzar la ubicación automáticamente. */
    fun onPermisoUbicacionConcedido() {
        _uiState.update { it.copy(solicitarPermisoUbicacion = false) }
        usarUbicacion()
    }

    /**
     * Obtiene la ubicación del teléfono, consulta el clima y evalúa el
     * semáforo. Si todo sale bien, el formulario muestra los valores usados.
     * Si falla el GPS o la consulta de clima, deja un mensaje de error.
     */
    fun usarUbicacion() {
        val app = getApplication<Application>()
        // Either fine or coarse permission is enough to continue.
        val tienePermiso = ContextCompat.checkSelfPermission(
            app, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                app, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        if (!tienePermiso) {
            // The permission card is shown and any earlier error is cleared. No lookup starts
            // until the permission is granted.
            _uiState.update { it.copy(error = null, solicitarPermisoUbicacion = true) }
            return
        }
        // cargando is set before the coroutine starts. Each exit below sets it back to false.
        _uiState.update { it.copy(cargando = true, error = null) }

        viewModelScope.launch {
            val ubicacion = obtenerUbicacion(app)
            if (ubicacion == null) {
                _uiState.update {
                    it.copy(
                        cargando = false,
                        error = "No se pudo obtener la ubicación GPS. " +
                            "Active el GPS e intente de nuevo, o use el modo manual."
                    )
                }
                return@launch
            }
            val (lat, lon) = ubicacion

            // Nombre de ciudad cercano. Si se usó una ubicación guardada
            // vieja, se aclara en el texto de las coordenadas.
            val ciudad = geoRepository.nombreCiudad(lat, lon, app)
            // Uses the device locale, so the decimal separator may be a comma. This text is only
            // displayed and is never parsed by evaluarManual.
            val coordenadasTexto = String.format("%.5f, %.5f", lat, lon) +
                if (ubicacion.esGuardadaVieja) " · ubicación guardada (puede no ser la actual)" else ""

            when (val resultado = climaRepository.obtenerClima(lat, lon)) {
                is ResultadoClima.Ok -> {
                    val datos = resultado.datos
                    val semaforo = SemaforoEngine.evaluar(
                        datos.vientoKmh,
                        datos.temperaturaC,
                        datos.humedadRel,
                        datos.lluviaEnCurso,
                        datos.lluviaProximaHoras
                    )
                    _uiState.update {
                        it.copy(
                            // Punto decimal fijo para que evaluarManual pueda volver a leerlos.
                            vientoTexto = String.format(Locale.US, "%.1f", datos.vientoKmh),
                            temperaturaTexto = String.format(Locale.US, "%.1f", datos.temperaturaC),
                            humedadTexto = String.format(Locale.US, "%.0f", datos.humedadRel),
                            lluviaEnCurso = datos.lluviaEnCurso,
                            lluviaProxima = datos.lluviaProximaHoras,
                            cargando = false,
                            resultado = semaforo,
                            origenDatos = "GPS + clima en línea",
                            ciudadDetectada = ciudad,
                            coordenadasTexto = coordenadasTexto
                        )
                    }
                }
                is ResultadoClima.Error ->
                    _uiState.update { it.copy(cargando = false, error = resultado.mensaje) }
            }
        }
    }

    // ---- Obtención de ubicación ----

    private data class UbicacionHallada(
        val latitud: Double,
        val longitud: Double,
        /** true si se entregó la última ubicación conocida, no reciente,
         *  a falta de una lectura fresca. */
        val esGuardadaVieja: Boolean
    )

    /**
     * Estrategia para obtener la ubicación:
     * 1. Última ubicación conocida, si es reciente (hasta 10 min).
     * 2. Si no, una lectura fresca con timeout de 12 s.
     * 3. Si tampoco hay lectura fresca, la última conocida aunque sea vieja.
     */
    private suspend fun obtenerUbicacion(context: Context): UbicacionHallada? {
        val reciente = ultimaUbicacionConocida(context)
        if (reciente != null) {
            // Una ubicación sin timestamp (time <= 0) no cuenta como reciente.
            val edad = System.currentTimeMillis() - reciente.time
            // Ages up to 10 min count as fresh, 10 min included. For example, a fix taken 540_000
            // ms ago is fresh, while one taken 600_001 ms ago is not. A time of 0 always fails
            // this check.
            val fresca = reciente.time > 0L && edad <= EDAD_MAXIMA_UBICACION_MS
            if (fresca) return UbicacionHallada(reciente.latitude, reciente.longitude, false)
        }
        val lecturaFresca = lecturaFrescaConTimeout(context)
        if (lecturaFresca != null) {
            return UbicacionHallada(lecturaFresca.latitude, lecturaFresca.longitude, false)
        }
        // Sin lectura fresca: se entrega la guardada (aunque sea vieja) y el
        // texto lo aclara.
        return reciente?.let { UbicacionHallada(it.latitude, it.longitude, true) }
    }

    /** La última ubicación conocida más reciente entre GPS y red. */
    @SuppressLint("MissingPermission")
    private fun ultimaUbicacionConocida(context: Context): Location? {
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { proveedor ->
                    try {
                        manager.getLastKnownLocation(proveedor)
                    } catch (_: SecurityException) {
                        null
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }
                .maxByOrNull { it.time }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pide UNA lectura de ubicación fresca, con timeout de 12 s. Devuelve
     * null si no hay ningún proveedor prendido, si falla el pedido, si el
     * proveedor se apaga o si se cumple el timeout. Quita la escucha al
     * recibir la lectura, al apagarse el proveedor o al cancelarse la espera.
     */
    @SuppressLint("MissingPermission")
    private suspend fun lecturaFrescaConTimeout(context: Context): Location? {
        val manager = try {
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        } catch (e: Exception) {
            return null
        }
        // GPS is tried first, then network, and only the first enabled provider is asked. If
        // neither is enabled, this returns null right away without waiting.
        val proveedor = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull {
                try {
                    manager.isProviderEnabled(it)
                } catch (e: Exception) {
                    false
                }
            }
            ?: return null

        return withTimeoutOrNull(TIMEOUT_LECTURA_GPS_MS) {
            // withTimeoutOrNull cancels this wait after 12 s. That is why every resume checks
            // isActive: a late callback, or a second one such as onProviderDisabled after a fix,
            // must not resume an already finished continuation, because that would throw.
            suspendCancellableCoroutine<Location?> { continuar ->
                val oyente = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        try {
                            // The listener is removed before resuming, so a single fix never
                            // produces a second delivery.
                            manager.removeUpdates(this)
                        } catch (e: Exception) {
                        }
                        if (continuar.isActive) continuar.resume(location)
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {
                        try {
                            // A wait that ends here is not cancelled, so the listener goes now.
                            manager.removeUpdates(this)
                        } catch (e: Exception) {
                        }
                        if (continuar.isActive) continuar.resume(null)
                    }
                }
                // Runs when the 12 s timeout or the caller's scope cancels the wait. Without it
                // the listener would stay registered with LocationManager after the timeout.
                continuar.invokeOnCancellation {
                    try {
                        manager.removeUpdates(oyente)
                    } catch (e: Exception) {
                    }
                }
                try {
                    // Callbacks are delivered on the main looper whatever thread the coroutine
                    // runs on. Any of the listener methods may therefore run after this call
                    // returns.
                    manager.requestSingleUpdate(proveedor, oyente, Looper.getMainLooper())
                } catch (e: Exception) {
                    // If the request itself throws, no callback will ever arrive, so the wait ends
                    // at once with null instead of running out the full timeout.
                    if (continuar.isActive) continuar.resume(null)
                }
            }
        }
    }

    companion object {
        /**
         * 600_000 ms is 10 min and 12_000 ms is 12 s.
         */
        private const val EDAD_MAXIMA_UBICACION_MS = 600_000L
        private const val TIMEOUT_LECTURA_GPS_MS = 12_000L
    }
}
