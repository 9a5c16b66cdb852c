/*
 * Immutable data holder for one product record: identity, registration, toxicity category, label
 * uses and source, with equality and copy generated by the data class.
 */
package com.lannedor.sufinca.calculadora.model

data class ProductoFitosanitario(
    val id: String,
    val nombreComercial: String,
    val ingredienteActivo: String,
    val concentracion: String,
    val formulacion: String,
    val registroIca: String,
    val titular: String,
    val categoriaToxicologica: String,
    val usos: List<UsoEtiqueta>,
    val fechaEtiqueta: String?,
    val fuente: String,
    /** Si el registro está marcado como verificado. */
    val verificado: Boolean
)
