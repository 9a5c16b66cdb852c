package com.lannedor.sufinca.fumigaciones

import com.lannedor.sufinca.auth.AuthManager
import com.lannedor.sufinca.auth.EstadoSesion
import com.lannedor.sufinca.data.AplicacionDao
import com.lannedor.sufinca.data.AplicacionEntity
import com.lannedor.sufinca.data.LoteDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Repositorio de aplicaciones agroquímicas.
 */
class AplicacionRepository(
    private val dao: AplicacionDao,
    private val loteDao: LoteDao,
    private val auth: AuthManager,
    private val sinc: SincronizadorAplicaciones,
) {
    private fun uid(): String? = (auth.estado.value as? EstadoSesion.ConSesion)?.usuario?.uid

    /**
     * flatMapLatest drops the previous user's query whenever the session changes. Without a
     * session, the flow emits an empty list.
     */
    fun observarPorLote(loteId: Long): Flow<List<AplicacionEntity>> =
        auth.estado.flatMapLatest { sesion ->
            val uidActual = (sesion as? EstadoSesion.ConSesion)?.usuario?.uid
            if (uidActual == null) flowOf(emptyList())
            else dao.observarPorLote(loteId).map { lista ->
                // Se muestran las del usuario actual y las que aún no tienen dueño.
                lista.filter { it.ownerUid == uidActual || it.ownerUid == null }
            }
        }

    fun observarCostoTotal(loteId: Long): Flow<Double> = dao.observarCostoTotal(loteId).map { it ?: 0.0 }

    suspend fun obtenerPorId(id: Long): AplicacionEntity? = dao.obtenerPorId(id)

    suspend fun guardar(
        loteId: Long,
        fecha: Long,
        productoId: String,
        productoNombre: String,
        dosisAplicada: Double,
        unidadDosis: String,
        areaAplicadaHa: Double?,
        costoTotal: Double?,
        notas: String,
    ): Long {
        // Without a session nothing is inserted or scheduled, and -1 is returned instead of a row
        // id.
        val uidActual = uid() ?: return -1
        // If the lot is not found, loteIdRemoto is stored as null.
        val lote = loteDao.obtenerPorId(loteId)
        val id = dao.insertar(
            AplicacionEntity(
                loteIdLocal = loteId,
                loteIdRemoto = lote?.idRemoto,
                fecha = fecha,
                productoId = productoId,
                productoNombre = productoNombre,
                dosisAplicada = dosisAplicada,
                unidadDosis = unidadDosis,
                areaAplicadaHa = areaAplicadaHa,
                costoTotal = costoTotal,
                notas = notas.trim(),
                ownerUid = uidActual,
            ),
        )
        // Sync is scheduled only after the insert has returned.
        sinc.programarSincronizacion()
        return id
    }

    suspend fun actualizar(aplicacion: AplicacionEntity) {
        dao.actualizar(aplicacion.copy(updatedAt = System.currentTimeMillis()))
        sinc.programarSincronizacion()
    }

    suspend fun eliminar(aplicacion: AplicacionEntity) {
        val uidActual = uid()
        // A remote delete is queued only when a session exists and both the row and its lot
        // already have remote ids. Otherwise the row is only deleted locally. Queued first, so a
        // sync that reads the rows after the delete also finds it queued.
        if (uidActual != null && aplicacion.idRemoto != null && aplicacion.loteIdRemoto != null) {
            sinc.marcarBorradoRemoto(uidActual, aplicacion.loteIdRemoto, aplicacion.idRemoto)
        }
        dao.eliminar(aplicacion)
        sinc.programarSincronizacion()
    }
}
