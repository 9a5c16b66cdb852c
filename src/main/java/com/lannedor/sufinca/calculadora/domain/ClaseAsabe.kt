package com.lannedor.sufinca.calculadora.domain

/**
 * Clase de tamaño de gota según ASABE S572.3.
 * Rangos en micras, de menor a mayor; la última clase no tiene límite superior.
 */
enum class ClaseAsabe(val codigo: String, val nombre: String, val min: Int, val max: Int?) {
    EXTREMADAMENTE_FINA("XF", "Extremadamente fina", 0, 59),
    MUY_FINA("VF", "Muy fina", 60, 105),
    FINA("F", "Fina", 106, 235),
    MEDIA("M", "Media", 236, 340),
    GRUESA("C", "Gruesa", 341, 403),
    MUY_GRUESA("VC", "Muy gruesa", 404, 502),
    EXTREMADAMENTE_GRUESA("XC", "Extremadamente gruesa", 503, 665),
    ULTRA_GRUESA("UC", "Ultra gruesa", 666, null);

    /**
     * Classes are checked in declaration order, and their integer ranges run without gaps from 0.
     * Each non-negative value matches exactly one class. A negative value matches none, and
     * first() throws.
     */
    companion object {
        /** Clase ASABE que contiene un número de micras dado. */
        fun paraMicras(micras: Int): ClaseAsabe = values().first { micras >= it.min && (it.max == null || micras <= it.max) }
    }
}
