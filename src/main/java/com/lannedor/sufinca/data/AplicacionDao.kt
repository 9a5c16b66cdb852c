/*
 * Declares the Room queries for the aplicaciones table. The Flow methods re-emit whenever the
 * table changes. The suspend methods each read or write once. Rows are grouped by the local lot
 * id, and sync state is tracked by whether idRemoto is set.
 */
package com.lannedor.sufinca.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AplicacionDao {
    /**
     * Lists a lot's applications, newest fecha first.
     */
    @Query("SELECT * FROM aplicaciones WHERE loteIdLocal = :loteId ORDER BY fecha DESC")
    fun observarPorLote(loteId: Long): Flow<List<AplicacionEntity>>

    /**
     * SUM skips null costoTotal values and yields NULL when no rows match. For example, 10.0, null
     * and 5.5 give 15.5, and a lot with no applications emits null.
     */
    @Query("SELECT SUM(costoTotal) FROM aplicaciones WHERE loteIdLocal = :loteId")
    fun observarCostoTotal(loteId: Long): Flow<Double?>

    /**
     * Also returns rows with no owner yet, so they can be claimed by the current user.
     */
    @Query("SELECT * FROM aplicaciones WHERE loteIdLocal = :loteId AND (ownerUid = :uid OR ownerUid IS NULL)")
    suspend fun obtenerPorDuenoYLote(uid: String, loteId: Long): List<AplicacionEntity>

    /**
     * Rows with a null ownerUid never match, because "= NULL" is never true in SQL.
     */
    @Query("SELECT * FROM aplicaciones WHERE ownerUid = :uid AND idRemoto IS NULL")
    suspend fun obtenerSinSincronizar(uid: String): List<AplicacionEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM aplicaciones WHERE id = :id LIMIT 1")
    suspend fun obtenerPorId(id: Long): AplicacionEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertar(aplicacion: AplicacionEntity): Long

    /**
     * On a key conflict, the existing row is removed and the new one is inserted, so every column
     * takes the passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertarOReemplazar(aplicacion: AplicacionEntity): Long

    /**
     * Matches the stored row by its primary key id.
     */
    @Update
    suspend fun actualizar(aplicacion: AplicacionEntity)

    /**
     * Matches the stored row by its primary key id.
     */
    @Delete
    suspend fun eliminar(aplicacion: AplicacionEntity)
}
