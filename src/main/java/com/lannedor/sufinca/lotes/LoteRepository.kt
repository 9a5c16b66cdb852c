/*
 * Keeps lot records scoped to the signed-in user. The read flows follow the session and switch to
 * that user's DAO query, emitting an empty list or null while nobody is signed in. The write
 * methods check the current session's uid once, stamp updatedAt, and write through the DAO. Saves
 * and updates then ask the synchronizer to schedule a sync, and a delete of a lot with a remote id
 * queues a remote delete.
 */
package com.lannedor.sufinca.lotes

import com.lannedor.sufinca.auth.AuthManager
import com.lannedor.sufinca.auth.EstadoSesion
import com.lannedor.sufinca.data.LoteDao
import com.lannedor.sufinca.data.LoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class LoteRepository(
    private val dao: LoteDao,
    private val auth: AuthManager,
    private val sinc: SincronizadorLotes
) {
    /**
     * flatMapLatest cancels the previous DAO observation on each session change, so after a
     * sign-out or user switch the old user's lots stop flowing at once.
     */
    val lotes: Flow<List<LoteEntity>> =
        auth.estado.flatMapLatest { sesion ->
            val uid = (sesion as? EstadoSesion.ConSesion)?.usuario?.uid
            if (uid == null) flowOf(emptyList()) else dao.observarPorDueno(uid)
        }

    /**
     * Reads the session once at call time instead of collecting it; null unless the state is
     * ConSesion with a non-null usuario.
     */
    private fun uid(): String? =
        (auth.estado.value as? EstadoSesion.ConSesion)?.usuario?.uid

    fun observarLote(id: Long): Flow<LoteEntity?> =
        auth.estado.flatMapLatest { sesion ->
            val uid = (sesion as? EstadoSesion.ConSesion)?.usuario?.uid
            // The query filters by owner too, so an id that belongs to another user emits null,
            // the same as a missing row.
            if (uid == null) flowOf(null) else dao.observarPorIdYDueno(id, uid)
        }

    // Returns -1 when there is no signed-in user.
    suspend fun guardar(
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
        // Free-text fields are trimmed, but tipoSuelo, riego and pendiente are stored as given.
        val ownerUid = uid() ?: return -1L
        val entidad = LoteEntity(
            nombre = nombre.trim(),
            cultivo = cultivo.trim(),
            hectareas = hectareas,
            latitud = latitud,
            longitud = longitud,
            notas = notas.trim(),
            tipoSuelo = tipoSuelo,
            riego = riego,
            pendiente = pendiente,
            historial = historial.trim(),
            ownerUid = ownerUid,
            updatedAt = System.currentTimeMillis()
        )
        val id = dao.insertar(entidad)
        sinc.programarSincronizacion()
        return id
    }

    suspend fun actualizar(lote: LoteEntity) {
        val ownerUid = uid() ?: return
        // A lot owned by someone else is silently ignored, and no sync is scheduled for it.
        if (lote.ownerUid != ownerUid) return
        // Any updatedAt set by the caller is replaced here with the current time.
        dao.actualizar(lote.copy(updatedAt = System.currentTimeMillis()))
        sinc.programarSincronizacion()
    }

    suspend fun eliminar(lote: LoteEntity) {
        val ownerUid = uid() ?: return
        if (lote.ownerUid != ownerUid) return
        // Only lots that already have a remote id need a remote delete. Local-only lots are gone
        // once the DAO removes them. Queued first: the detail screen leaves as soon as the row is
        // gone, which cancels this call before it would resume.
        lote.idRemoto?.let { idRemoto -> sinc.marcarBorradoRemoto(ownerUid, idRemoto) }
        dao.eliminar(lote)
    }
}
