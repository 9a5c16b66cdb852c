/*
 * Lists product categories, splitting insecticides and fungicides into contact and systemic kinds.
 */
package com.lannedor.sufinca.calculadora.domain

enum class TipoProducto {
    HERBICIDA, INSECTICIDA_CONTACTO, INSECTICIDA_SISTEMICO,
    FUNGICIDA_CONTACTO, FUNGICIDA_SISTEMICO, OTRO
}
