/*
 * Holds the whole state of a phytosanitary dose calculator screen in one StateFlow that the UI
 * observes. Each user action updates a selection or an input text, then calls recalcular, which
 * turns the area and the chosen label use into a result and a check of the planned dose. The
 * action may also call actualizarRecomendacionGota, which picks a droplet recommendation for the
 * product and the selected aircraft. init loads both catalogs and, when a user id is present,
 * keeps the lot list in sync from the local database. guardarCalculoEnLote stores the current
 * result as an application on a lot and reports the outcome in avisoGuardado.
 */
package com.lannedor.sufinca.calculadora

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.calculadora.domain.CalculadoraMotor
import com.lannedor.sufinca.calculadora.domain.RecomendadorGota
import com.lannedor.sufinca.calculadora.domain.mensaje
import com.lannedor.sufinca.calculadora.model.ProductoFitosanitario
import com.lannedor.sufinca.calculadora.model.RepositorioAeronaves
import com.lannedor.sufinca.calculadora.model.RepositorioProductos
import com.lannedor.sufinca.calculadora.model.UsoEtiqueta
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalculadoraViewModel(app: Application) : AndroidViewModel(app) {

    private val repositorio = RepositorioProductos(app.applicationContext)
    private val repoAeronaves = RepositorioAeronaves(app.applicationContext)
    /**
     * Every change goes through update with copy, so each action replaces the whole state at once
     * rather than mutating fields.
     */
    private val _ui = MutableStateFlow(CalculadoraUiState())
    val ui: StateFlow<CalculadoraUiState> = _ui.asStateFlow()

    init {
        // Catálogo de productos y aeronaves.
        viewModelScope.launch {
            // The recommendation is refreshed only after the catalogs are in state; with no
            // product selected it just sets recomendacionGota to null.
            _ui.update { it.copy(productos = repositorio.productos, aeronaves = repoAeronaves.aeronaves) }
            actualizarRecomendacionGota()
        }
        // Lotes del usuario (para guardar el cálculo en uno).
        viewModelScope.launch {
            val app = getApplication<SuFincaApp>()
            // With no signed-in user nothing is collected and lotes keeps its initial value;
            // otherwise collection runs for the life of viewModelScope.
            app.authManager.uidActual?.let { uid ->
                app.baseDatos.loteDao().observarPorDueno(uid).collect { lotes ->
                    _ui.update { it.copy(lotes = lotes) }
                }
            }
        }
    }

    /** Deja ya seleccionado el producto indicado, si existe en el catálogo. */
    fun preseleccionar(productoId: String?) {
        // A null, blank or unknown id returns without touching state.
        if (productoId.isNullOrBlank()) return
        val p = repositorio.porId(productoId) ?: return
        // The first label use becomes the default; a product with no uses leaves uso null, so
        // recalcular clears the result.
        _ui.update { it.copy(producto = p, uso = p.usos.firstOrNull()) }
        recalcular()
        actualizarRecomendacionGota()
    }

    /** Busca en el catálogo. */
    fun onBusqueda(texto: String) {
        // Only the visible list changes; the current selection is kept.
        _ui.update { it.copy(busqueda = texto, productos = repositorio.buscar(texto)) }
    }

    fun limpiarSeleccion() {
        // Area, plant, density and planned-dose texts and the aircraft are kept, so the next
        // product is calculated with the same inputs.
        _ui.update { it.copy(producto = null, uso = null, resultado = null, evaluacion = null, mensajeEvaluacion = null, busqueda = "", productos = repositorio.productos, recomendacionGota = null) }
    }

    fun seleccionarProducto(p: ProductoFitosanitario) {
        _ui.update { it.copy(producto = p, uso = p.usos.firstOrNull(), busqueda = "", productos = repositorio.productos) }
        recalcular()
        actualizarRecomendacionGota()
    }

    /** El usuario eligió otro modelo de dron en el selector. */
    fun seleccionarAeronave(id: String) {
        // The id is not checked here; actualizarRecomendacionGota falls back when it is not found.
        _ui.update { it.copy(aeronaveId = id) }
        actualizarRecomendacionGota()
    }

    /** Recalcula qué gotas son mejores según el producto y el dron. */
    private fun actualizarRecomendacionGota() {
        val s = _ui.value
        val producto = s.producto
        if (producto == null) { _ui.update { it.copy(recomendacionGota = null) }; return }
        // El modelo elegido en el selector; si no se eligió ninguno o no existe, el DJI T55.
        val drone = repoAeronaves.porId(s.aeronaveId) ?: repoAeronaves.porId("dji-t55") ?: return
        // The droplet type depends only on the product id, not on the selected use.
        val tipo = RecomendadorGota.tipoParaProducto(producto.id)
        _ui.update { it.copy(recomendacionGota = RecomendadorGota.recomendar(tipo, drone)) }
    }

    fun seleccionarUso(uso: UsoEtiqueta) {
        _ui.update { it.copy(uso = uso) }
        recalcular()
    }

    fun onModoArea(modo: ModoArea) { _ui.update { it.copy(modoArea = modo) }; recalcular() }
    fun onArea(texto: String) { _ui.update { it.copy(areaTexto = texto) }; recalcular() }
    fun onPlantas(texto: String) { _ui.update { it.copy(plantasTexto = texto) }; recalcular() }
    fun onDensidad(texto: String) { _ui.update { it.copy(densidadTexto = texto) }; recalcular() }
    fun onDosisPlaneada(texto: String) { _ui.update { it.copy(dosisPlaneadaTexto = texto) }; recalcular() }

    /** Convierte el texto del usuario a número (acepta coma o punto como decimal). */
    private fun String.aNumero(): Double? = runCatching { replace(',', '.').trim().toDouble() }.getOrNull()

    /**
     * Empty or unparseable fields count as 0.0, which recalcular then treats as no area.
     */
    private fun areaHaActual(s: CalculadoraUiState): Double = when (s.modoArea) {
        ModoArea.HECTAREAS -> s.areaTexto.aNumero() ?: 0.0
        ModoArea.PLANTAS ->
            CalculadoraMotor
                .areaDesdePlantas(s.plantasTexto.aNumero() ?: 0.0, s.densidadTexto.aNumero() ?: 0.0)
    }

    private fun recalcular() {
        val s = _ui.value
        val uso = s.uso
        if (uso == null) {
            _ui.update { it.copy(resultado = null, evaluacion = null, mensajeEvaluacion = null) }
            return
        }
        val area = areaHaActual(s)
        // Zero, negative or unparseable area clears the result instead of calculating totals for
        // nothing.
        if (area <= 0.0) {
            _ui.update { it.copy(resultado = null, evaluacion = null, mensajeEvaluacion = null) }
            return
        }
        val resultado = CalculadoraMotor.calcular(
            areaHa = area,
            dosisMin = uso.dosisMin,
            dosisMax = uso.dosisMax,
            unidad = uso.unidadDosis,
            volumenAguaLha = uso.volumenAguaLha,
        )
        // The dose check runs only for a positive planned dose; otherwise evaluation and message
        // are both null.
        val planeada = s.dosisPlaneadaTexto.aNumero()
        val (ev, msg) = if (planeada != null && planeada > 0.0) {
            val e = CalculadoraMotor.evaluarDosisUsuario(planeada, uso.dosisMin, uso.dosisMax)
            e to e.mensaje(planeada, uso.dosisMin, uso.dosisMax, uso.unidadDosis)
        } else null to null
        // A new result clears avisoGuardado, so an old save message does not stay after the inputs
        // change.
        _ui.update { it.copy(resultado = resultado, evaluacion = ev, mensajeEvaluacion = msg, avisoGuardado = null) }
    }

    /** Guarda el cálculo actual como aplicación (fumigación) del lote elegido. */
    fun guardarCalculoEnLote(loteId: Long) {
        val s = _ui.value
        // Saving silently does nothing unless a product, a use and a current result all exist.
        val producto = s.producto ?: return
        val uso = s.uso ?: return
        val res = s.resultado ?: return
        // Usa la dosis que el usuario aplicó si la escribió; si no, la recomendada (mínima).
        val dosisUsada = s.dosisPlaneadaTexto.aNumero()?.takeIf { it > 0.0 } ?: uso.dosisMin
        // The note and values are taken from the snapshot s before launching, so edits made during
        // the save do not change what is stored.
        val nota = "Registrado desde la calculadora. Etiqueta: ${formatoNum(uso.dosisMin)}–${formatoNum(uso.dosisMax)} ${uso.unidadDosis}. " +
            "Total para ${formatoNum(res.areaHa)} ha: ${formatoNum(res.productoMin)}–${formatoNum(res.productoMax)} ${res.unidadTotal}."
        viewModelScope.launch {
            val app = getApplication<SuFincaApp>()
            val repo = app.aplicacionRepository
            val id = repo.guardar(
                loteId = loteId,
                fecha = System.currentTimeMillis(),
                productoId = producto.id,
                productoNombre = producto.nombreComercial,
                dosisAplicada = dosisUsada,
                unidadDosis = uso.unidadDosis,
                areaAplicadaHa = res.areaHa,
                costoTotal = null,
                notas = nota,
            )
            _ui.update {
                // A positive id counts as saved; any other value is reported as having no active
                // session.
                it.copy(avisoGuardado = if (id > 0) "Listo: el cálculo quedó guardado en las fumigaciones del lote."
                else "No se pudo guardar: no hay una sesión activa.")
            }
        }
    }

    /**
     * Whole values lose their decimals and others use a comma, e.g. 2.0 gives "2" and 2.5 gives
     * "2,5", matching the comma that aNumero accepts.
     */
    private fun formatoNum(v: Double): String {
        val entero = v.toLong()
        return if (v == entero.toDouble()) entero.toString() else v.toString().replace('.', ',')
    }
}
