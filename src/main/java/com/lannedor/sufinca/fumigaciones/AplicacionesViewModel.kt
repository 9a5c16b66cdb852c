/*
 * Exposes one lot's fumigation applications and their total cost to the UI as StateFlows, and runs
 * saves, deletes, loads and updates on viewModelScope. Every call goes through the repository held
 * by the SuFincaApp application object, scoped to the loteId fixed at construction. Write results
 * come back through callbacks instead of return values.
 */
package com.lannedor.sufinca.fumigaciones

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.data.AplicacionEntity
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AplicacionesViewModel(
    application: Application,
    private val loteId: Long
) : AndroidViewModel(application) {

    /**
     * Although lazy, it is resolved during construction because the initializers of aplicaciones
     * and costoTotal read it; the cast throws ClassCastException if the Application is not
     * SuFincaApp.
     */
    private val repo: AplicacionRepository by lazy {
        (application as SuFincaApp).aplicacionRepository
    }

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for 5 seconds after the last
     * collector leaves, so a configuration change does not restart it. The list is empty until the
     * first emission.
     */
    val aplicaciones: StateFlow<List<AplicacionEntity>> =
        repo.observarPorLote(loteId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Reads 0.0 until the repository emits, so the UI cannot tell "no cost yet" from "cost is
     * zero".
     */
    val costoTotal: StateFlow<Double> =
        repo.observarCostoTotal(loteId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    fun guardar(
        fecha: Long,
        productoId: String,
        productoNombre: String,
        dosisAplicada: Double,
        unidadDosis: String,
        areaAplicadaHa: Double?,
        costoTotal: Double?,
        notas: String,
        alTerminar: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            val id = repo.guardar(
                loteId = loteId,
                fecha = fecha,
                productoId = productoId,
                productoNombre = productoNombre,
                dosisAplicada = dosisAplicada,
                unidadDosis = unidadDosis,
                areaAplicadaHa = areaAplicadaHa,
                costoTotal = costoTotal,
                notas = notas
            )
            // Success means a positive id: a returned 0 or -1 reports false.
            alTerminar(id > 0)
        }
    }

    fun eliminar(aplicacion: AplicacionEntity) {
        viewModelScope.launch { repo.eliminar(aplicacion) }
    }

    /** Carga una aplicación por id. */
    fun cargarAplicacion(id: Long, alListo: (AplicacionEntity?) -> Unit) {
        // Runs on viewModelScope's main dispatcher, so alListo may touch views; it receives
        // whatever obtenerPorId returns, null included.
        viewModelScope.launch { alListo(repo.obtenerPorId(id)) }
    }

    /** Reescribe la aplicación conservando los demás campos originales. */
    fun actualizar(
        original: AplicacionEntity,
        productoId: String,
        productoNombre: String,
        dosisAplicada: Double,
        unidadDosis: String,
        areaAplicadaHa: Double?,
        costoTotal: Double?,
        notas: String,
        alTerminar: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // copy keeps every field not passed here at its original value. Only notas is
                // trimmed, while guardar passes it unchanged.
                repo.actualizar(original.copy(
                    productoId = productoId,
                    productoNombre = productoNombre,
                    dosisAplicada = dosisAplicada,
                    unidadDosis = unidadDosis,
                    areaAplicadaHa = areaAplicadaHa,
                    costoTotal = costoTotal,
                    notas = notas.trim()
                ))
                alTerminar(true)
            } catch (_: Exception) {
                // Any Exception from the update is reported as false instead of propagating out of
                // the coroutine.
                alTerminar(false)
            }
        }
    }

    companion object {
        /**
         * A new formatter is built on each call. With zero fraction digits, 12500.6 is rounded to
         * 12501 and shown with the es-CO currency symbol and grouping.
         */
        fun formatoPesos(valor: Double): String =
            NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
                maximumFractionDigits = 0
            }.format(valor)
    }
}
