package com.lannedor.sufinca.lotes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.data.LoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LotesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: LoteRepository by lazy {
        (application as SuFincaApp).loteRepository
    }

    /**
     * Keeps the upstream query alive for 5000 ms after the last collector leaves, so a quick
     * screen recreation reuses it. Before the first emission it shows an empty list.
     */
    val lotes: StateFlow<List<LoteEntity>> =
        repository.lotes.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun observarLote(id: Long): Flow<LoteEntity?> = repository.observarLote(id)

    /**
     * Suspends so the caller gets the new id, or -1 when there is no session.
     */
    suspend fun crearLote(
        nombre: String,
        cultivo: String,
        hectareas: Double,
        latitud: Double?,
        longitud: Double?,
        notas: String,
        tipoSuelo: String? = null,
        riego: String? = null,
        pendiente: String? = null,
        historial: String = ""
    ): Long {
        return repository.guardar(nombre, cultivo, hectareas, latitud, longitud, notas, tipoSuelo, riego, pendiente, historial)
    }

    fun actualizarLote(lote: LoteEntity) {
        viewModelScope.launch { repository.actualizar(lote) }
    }

    fun eliminarLote(lote: LoteEntity) {
        viewModelScope.launch { repository.eliminar(lote) }
    }
}
