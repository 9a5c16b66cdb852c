package com.lannedor.sufinca.calculadora.domain

/**
 * Recomendación de gota para un tipo de producto.
 *
 * [advertencia] es no-null SOLO si no se puede confirmar que el equipo alcanza el rango
 * recomendado.
 *
 * AVISO: recomendación agronómica GENERAL (ASABE S572.3), no una etiqueta física.
 */
data class RecomendacionGota(
    val micrasMin: Int,
    val micrasMax: Int,
    val claseAsabe: ClaseAsabe,
    val aeronaveAlcanza: Boolean,
    val advertencia: String?,
    val notaDeriva: String,
    /** UN mensaje claro para el agricultor: qué gota usar y si su equipo le da ese tamaño. */
    val textoSimple: String,
    /** Aviso de alcance: guía general, la etiqueta física manda. */
    val notaGeneral: String = "Guía agronómica general (ASABE S572.3). La etiqueta física del producto manda; ante cualquier duda consulte un ingeniero agrónomo."
)
