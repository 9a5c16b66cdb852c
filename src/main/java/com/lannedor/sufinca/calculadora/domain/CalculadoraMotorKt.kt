/*
 * Builds the Spanish message for an EvaluacionDosis result, quoting the entered dose, the label
 * range and the unit; below-range and above-range messages add a warning sentence.
 */
@file:JvmName("CalculadoraMotorKt")

package com.lannedor.sufinca.calculadora.domain

/**
 * Mensaje en lenguaje humano para cada evaluación, citando unidad y rangos de la etiqueta.
 */
fun EvaluacionDosis.mensaje(dosis: Double, min: Double, max: Double, unidad: String): String =
    when (this) {
        // Doubles interpolate in Kotlin's default form, so a dose of 2 appears as "2.0".
        EvaluacionDosis.OK ->
            "La dosis de $dosis $unidad está DENTRO del rango de la etiqueta (${min}–${max} $unidad)."
        EvaluacionDosis.BAJO_RANGO ->
            "La dosis de $dosis $unidad está POR DEBAJO del rango de la etiqueta (${min}–${max} $unidad). " +
                "Una dosis baja puede no controlar la plaga y generar resistencia."
        // With no else branch, adding an EvaluacionDosis constant stops this from compiling until
        // it gets a message.
        EvaluacionDosis.SOBRE_RANGO ->
            "La dosis de $dosis $unidad está POR ENCIMA del rango de la etiqueta (${min}–${max} $unidad). " +
                "NO aplique de más: es ilegal, daña el cultivo, el ambiente y su salud."
    }
