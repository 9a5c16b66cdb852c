/*
 * Connects the lot screens to the repository. It exposes the user's lots as a StateFlow shared in
 * viewModelScope, a per-lot flow, and create, save, update and delete actions. Updates and deletes
 * are started in viewModelScope and return at once, while guardarLote suspends until its launched
 * job finishes. The repository comes from the application object, so the application must be a
 * SuFincaApp.
 */
package com.lannedor.sufinca.lotes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.data.LoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LotesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The lotes initializer below reads this, so the lazy value is resolved while the ViewModel is
     * being constructed.
     */
    private val repository: LoteRepository by lazy {
        (application as SuFincaApp).loteRepository
    }

    /**
     * The repository flow stays alive for 5 s after the last collector leaves, which keeps it
     * through a brief gap such as a configuration change. The initial emptyList appears before the
     * first DAO emission, so an empty value can also mean not loaded yet.
     */
    val lotes: StateFlow<List<LoteEntity>> =
        repository.lotes.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Nothing is cached: each call builds a new repository flow.
     */
    fun observarLote(id: Long): Flow<LoteEntity?> = repository.observarLote(id)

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
        // Yields -1 when no user is signed in.
        return repository.guardar(nombre, cultivo, hectareas, latitud, longitud, notas, tipoSuelo, riego, pendiente, historial)
    }

    /**
     * The form's save: creates the lote when not editing, else rewrites the stored one keeping its
     * other fields (owner, remote id, creation date). A lote no longer stored is left alone. Runs in
     * viewModelScope, so the save ends even if the form leaves, and the caller resumes on the main
     * thread.
     */
    suspend fun guardarLote(
        editando: Boolean,
        loteId: Long?,
        nombre: String,
        cultivo: String,
        hectareas: Double,
        latitud: Double?,
        longitud: Double?,
        notas: String,
        tipoSuelo: String?,
        riego: String?,
        pendiente: String?,
        historial: String
    ) = viewModelScope.launch {
        // With editando = true but loteId = null this still creates a new lot, and the new id from
        // crearLote is dropped.
        if (!editando || loteId == null) {
            crearLote(nombre, cultivo, hectareas, latitud, longitud, notas, tipoSuelo, riego, pendiente, historial)
            return@launch
        }
        // Takes a single snapshot from the owner-filtered flow; a deleted lot, another user's lot
        // or a signed-out session gives null, so nothing is written.
        val existente = repository.observarLote(loteId).firstOrNull() ?: return@launch
        // Fields not listed keep their stored values, and the repository then replaces updatedAt.
        repository.actualizar(
            existente.copy(
                nombre = nombre.trim(),
                cultivo = cultivo.trim(),
                hectareas = hectareas,
                latitud = latitud,
                longitud = longitud,
                notas = notas.trim(),
                tipoSuelo = tipoSuelo,
                riego = riego,
                pendiente = pendiente,
                historial = historial.trim()
            )
        )
    }.join()

    /**
     * The caller is not told whether the repository skipped the update because the owner did not
     * match.
     */
    fun actualizarLote(lote: LoteEntity) {
        viewModelScope.launch { repository.actualizar(lote) }
    }

    fun eliminarLote(lote: LoteEntity) {
        viewModelScope.launch { repository.eliminar(lote) }
    }
}
