package com.lannedor.sufinca.calculadora.model

/** Un uso registrado en la etiqueta de un producto: dosis para una plaga en un cultivo. */
data class UsoEtiqueta(
    val cultivo: String,
    val plaga: String,
    val dosisMin: Double,
    val dosisMax: Double,
    val unidadDosis: String,
    val volumenAguaLha: Double?,
    val periodoCarenciaDias: Int?,
    val notas: String?
)
