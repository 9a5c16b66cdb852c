package com.lannedor.sufinca.calculadora.model

/**
 * Una aeronave del catálogo, con el rango de micras y el caudal de su sistema de aspersión.
 */
data class Aeronave(
    val id: String,
    val nombre: String,
    val fabricante: String,
    /** Tipo de atomizador. */
    val tipoAtomizador: String,
    /** Rango de tamaño de gota que el sistema del equipo puede producir (null = no cuantificado). */
    val micrasMin: Int?,
    val micrasMax: Int?,
    /** Caudal máximo en L/min (null = no cuantificado). */
    val caudalMaxLmin: Double?,
    val anchoPasadaM: String?,
    val tanqueL: Int?,
    val notas: String?,
    val fuente: String?,
    val verificado: Boolean,
) {
    /** ¿Su rango de micras se solapa con el rango pedido? */
    fun alcanzaRango(min: Int, max: Int): Boolean =
        micrasMin != null && micrasMax != null && micrasMax >= min && micrasMin <= max
}
