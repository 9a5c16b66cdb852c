package com.lannedor.sufinca.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Representa un lote/parcela de la finca del agricultor.
 * Cada lote tiene un cultivo y una extensión en hectáreas.
 */
@Entity(tableName = "lotes")
data class LoteEntity(
    // Identificador local autogenerado.
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val nombre: String,
    val cultivo: String,
    val hectareas: Double,
    val latitud: Double? = null,
    val longitud: Double? = null,
    val notas: String = "",

    // Campos informativos opcionales del lote (nullables).
    // Textura del suelo y tipo de riego.
    val tipoSuelo: String? = null,
    val riego: String? = null,
    // Nivel de pendiente del terreno.
    val pendiente: String? = null,

    val historial: String = "",
    val fechaCreacion: Long = System.currentTimeMillis(),
    val ownerUid: String? = null,
    val idRemoto: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
