package com.lannedor.sufinca.calculadora.domain

/** Resultado puro del motor, listo para mostrar en la UI sin más cálculo. */
data class ResultadoCalculo(
    val productoMin: Double,
    val productoMax: Double,
    val unidad: String,
    val aguaMinLitros: Double?,
    val aguaMaxLitros: Double?,
    val areaHa: Double
) {
    /** Unidad de los totales: la dosis va por hectárea ("L/ha") y los totales son del área entera ("L"). */
    val unidadTotal: String get() = unidad.removeSuffix("/ha")
}
