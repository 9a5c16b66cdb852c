/*
 * Declares the Room queries for the lotes table. The Flow methods re-emit whenever the table
 * changes. The suspend methods read per owner, read rows without an owner, or write.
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
interface LoteDao {
    /**
     * Returns every lot, whatever its owner, newest first.
     */
    @Query("SELECT * FROM lotes ORDER BY fechaCreacion DESC")
    fun observarTodos(): Flow<List<LoteEntity>>

    @Query("SELECT * FROM lotes WHERE ownerUid = :uid ORDER BY fechaCreacion DESC")
    fun observarPorDueno(uid: String): Flow<List<LoteEntity>>

    /**
     * Emits null while the row is missing or after it is deleted.
     */
    @Query("SELECT * FROM lotes WHERE id = :id LIMIT 1")
    fun observarPorId(id: Long): Flow<LoteEntity?>

    /**
     * Same query as observarPorId, run once.
     */
    @Query("SELECT * FROM lotes WHERE id = :id LIMIT 1")
    suspend fun obtenerPorId(id: Long): LoteEntity?

    @Query("SELECT * FROM lotes WHERE id = :id AND (ownerUid = :uid OR ownerUid IS NULL) LIMIT 1")
    fun observarPorIdYDueno(id: Long, uid: String): Flow<LoteEntity?>

    /**
     * Lots with a null ownerUid are left out.
     */
    @Query("SELECT * FROM lotes WHERE ownerUid = :uid")
    suspend fun obtenerPorDueno(uid: String): List<LoteEntity>

    /**
     * IS NULL is required here, because "= NULL" matches nothing.
     */
    @Query("SELECT * FROM lotes WHERE ownerUid IS NULL")
    suspend fun obtenerHuerfanos(): List<LoteEntity>

    /**
     * Throws on a duplicate id, and returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertar(lote: LoteEntity): Long

    /**
     * On a key conflict, the existing row is removed and the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertarOReemplazar(lote: LoteEntity): Long

    /**
     * Matches the stored row by its primary key id.
     */
    @Update
    suspend fun actualizar(lote: LoteEntity)

    /**
     * Deleting a lot also deletes its applications through the cascade.
     */
    @Delete
    suspend fun eliminar(lote: LoteEntity)
}
