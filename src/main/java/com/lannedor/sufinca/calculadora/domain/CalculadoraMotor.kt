package com.lannedor.sufinca.calculadora.domain

/**
 * CalculadoraMotor — motor PURO de cálculo. Sin Android, solo Kotlin.
 *
 * IMPORTANTE: esto calcula aritmética a partir del rango de dosis de la etiqueta
 * (dosisMin / dosisMax). El motor NO busca ni inventa ningún dato de dosis: solo multiplica.
 */
object CalculadoraMotor {

    /**
     * Calcula la cantidad de producto y el agua de mezcla para un lote.
     *
     * @param areaHa área del lote en hectáreas (los valores negativos se toman como 0).
     * @param dosisMin dosis mínima del rango de la etiqueta (en [unidad]/ha).
     * @param dosisMax dosis máxima del rango de la etiqueta (en [unidad]/ha).
     * @param unidad unidad de la dosis, copiada tal cual desde la etiqueta.
     * @param volumenAguaLha volumen de agua de mezcla por hectárea (L/ha), o null si no aplica.
     */
    fun calcular(
        areaHa: Double,
        dosisMin: Double,
        dosisMax: Double,
        unidad: String,
        volumenAguaLha: Double?
    ): ResultadoCalculo {
        // A negative area becomes 0, so all amounts come out as 0 instead of negative. areaHa
        // returns this adjusted value.
        val area = areaHa.coerceAtLeast(0.0)
        // Both water fields use the same L/ha rate, so they are always equal, or both null.
        // Example: 2.5 ha at 0.4–0.8 per ha gives 1.0–2.0, and 200 L/ha gives 500 L.
        return ResultadoCalculo(
            productoMin = dosisMin * area,
            productoMax = dosisMax * area,
            unidad = unidad,
            aguaMinLitros = volumenAguaLha?.let { it * area },
            aguaMaxLitros = volumenAguaLha?.let { it * area },
            areaHa = area
        )
    }

    /** Evalúa la dosis que el usuario tiene contra el rango de la etiqueta. */
    fun evaluarDosisUsuario(dosisIngresada: Double, min: Double, max: Double): EvaluacionDosis = when {
        // Both bounds are inclusive, so a dose equal to min or max counts as OK.
        dosisIngresada < min -> EvaluacionDosis.BAJO_RANGO
        dosisIngresada > max -> EvaluacionDosis.SOBRE_RANGO
        else -> EvaluacionDosis.OK
    }

    /**
     * Área derivada desde plantas totales y densidad (plantas/ha) — conversión pura aritmética.
     * Devuelve 0.0 si los datos son inválidos (<= 0).
     */
    fun areaDesdePlantas(numPlantas: Double, densidadPlantasHa: Double): Double {
        // This guard avoids dividing by zero. Example: 5000 plants at 2500 per ha gives 2.0 ha.
        if (numPlantas <= 0.0 || densidadPlantasHa <= 0.0) return 0.0
        return numPlantas / densidadPlantasHa
    }
}
