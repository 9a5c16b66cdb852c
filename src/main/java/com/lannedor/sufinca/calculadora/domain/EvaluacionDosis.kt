package com.lannedor.sufinca.calculadora.domain

/** Resultado de evaluar una dosis que el USUARIO ya tiene contra el rango de la etiqueta. */
enum class EvaluacionDosis {
    /** Dentro del rango de la etiqueta. */
    OK,

    /** Por debajo del rango — puede no controlar la plaga y generar resistencia. */
    BAJO_RANGO,

    /** Por encima del rango de la etiqueta. */
    SOBRE_RANGO
}
