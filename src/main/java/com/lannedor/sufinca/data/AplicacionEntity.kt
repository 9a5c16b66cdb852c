/*
 * Stores one product application on a lot. The row is tied to lotes through loteIdLocal, and
 * SQLite deletes it when its lot is deleted. aMapa turns the row into a string-keyed map for the
 * remote copy.
 */
package com.lannedor.sufinca.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The foreign key and index here must match the table created in MIGRACION_3_4.
 */
@Entity(
    tableName = "aplicaciones",
    foreignKeys = [
        ForeignKey(
            entity = LoteEntity::class,
            parentColumns = ["id"],
            childColumns = ["loteIdLocal"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["loteIdLocal"])]
)
/**
 * Defaulting id to 0 lets Room assign the key on insert. Each timestamp default calls
 * currentTimeMillis on its own, so the three can differ slightly.
 */
data class AplicacionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val loteIdLocal: Long,
    val loteIdRemoto: String? = null,
    val fecha: Long = System.currentTimeMillis(),
    val productoId: String = "",
    val productoNombre: String = "",
    val dosisAplicada: Double = 0.0,
    val unidadDosis: String = "",
    val areaAplicadaHa: Double? = null,
    val costoTotal: Double? = null,
    val notas: String = "",
    val ownerUid: String? = null,
    val idRemoto: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val fechaCreacion: Long = System.currentTimeMillis()
) {
    /**
     * The map leaves out id and idRemoto. It sends loteIdRemoto under the key loteId, and uses an
     * empty string when loteIdRemoto is null.
     */
    fun aMapa(): Map<String, Any?> = mapOf(
        "loteId" to (loteIdRemoto ?: ""),
        "fecha" to fecha,
        "productoId" to productoId,
        "productoNombre" to productoNombre,
        "dosisAplicada" to dosisAplicada,
        "unidadDosis" to unidadDosis,
        "areaAplicadaHa" to areaAplicadaHa,
        "costoTotal" to costoTotal,
        "notas" to notas,
        "ownerUid" to ownerUid,
        "updatedAt" to updatedAt,
        "fechaCreacion" to fechaCreacion
    )
}
