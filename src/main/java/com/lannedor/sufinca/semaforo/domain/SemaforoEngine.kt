package com.lannedor.sufinca.semaforo.domain

/**
 * Criterios del semáforo de aplicación.
 *
 * VIENTO (km/h), franjas sin solape ni huecos:
 *   <3 → ROJO · 3-11 → VERDE · 11<v≤15 → NARANJA · >15 → ROJO
 * TEMPERATURA (°C):
 *   >30 (y HR baja) → ROJO · >25 → NARANJA · ≤25 → VERDE
 * HUMEDAD RELATIVA (%):
 *   <45 → NARANJA · 45-50 → NARANJA · >50 → VERDE
 * LLUVIA:
 *   llueve ahora o hay pronóstico en <6 h → ROJO · si no → VERDE
 */

object SemaforoEngine {

    // Umbrales del semáforo.
    const val VIENTO_MIN_KMH = 3.0
    const val VIENTO_MAX_VERDE_KMH = 11.0
    const val VIENTO_MAX_NARANJA_KMH = 15.0

    const val TEMP_MEDIA_C = 25.0
    const val TEMP_ALTA_C = 30.0
    const val HR_BAJA_PCT = 45.0
    const val HR_MEDIA_PCT = 50.0

    const val LLUVIA_HORIZONTE_HORAS = 6

    enum class Nivel { VERDE, NARANJA, ROJO }

    data class Condicion(val nombre: String, val valor: String, val nivel: Nivel)

    data class ResultadoSemaforo(
        val nivel: Nivel,
        val condiciones: List<Condicion>,
        val recomendacion: String,
    )

    fun evaluar(
        vientoKmh: Double,
        temperaturaC: Double,
        humedadRel: Double,
        lluviaEnCurso: Boolean,
        lluviaProximaHoras: Boolean,
    ): ResultadoSemaforo {
        val condiciones = mutableListOf<Condicion>()

        // Viento (franjas sin solape ni huecos).
        val nivelViento = when {
            // Calm air is red as well as strong wind: 2.5 → ROJO, 7 → VERDE, 15 → NARANJA, 15.1 →
            // ROJO.
            vientoKmh < VIENTO_MIN_KMH -> Nivel.ROJO
            vientoKmh < VIENTO_MAX_VERDE_KMH -> Nivel.VERDE  // 3 <= x < 11
            vientoKmh <= VIENTO_MAX_NARANJA_KMH -> Nivel.NARANJA  // 11 <= x <= 15
            else -> Nivel.ROJO  // > 15 km/h
        }
        condiciones += Condicion(
            "Viento",
            "%.1f km/h".format(vientoKmh),
            nivelViento
        )

        // Temperatura + humedad (combinadas: temperatura alta con humedad baja es ROJO).
        val nivelTemp = when {
            // Red needs both conditions: 32 °C with 40 % is ROJO, but 32 °C with 60 % falls
            // through to NARANJA.
            temperaturaC > TEMP_ALTA_C && humedadRel < HR_BAJA_PCT -> Nivel.ROJO
            temperaturaC > TEMP_MEDIA_C -> Nivel.NARANJA
            else -> Nivel.VERDE
        }
        condiciones += Condicion(
            "Temperatura",
            "%.1f °C".format(temperaturaC),
            nivelTemp
        )

        // Humedad relativa.
        val nivelHr = when {
            humedadRel < HR_BAJA_PCT -> Nivel.NARANJA  // x < 45%
            humedadRel < HR_MEDIA_PCT -> Nivel.NARANJA  // 45% <= x < 50%
            else -> Nivel.VERDE  // x >= 50%
        }
        /**
         * "%%" prints a literal percent sign; the value is rounded to a whole number, e.g. 47.6 →
         * "48 %".
         */
        condiciones += Condicion("Humedad relativa", "%.0f %%".format(humedadRel), nivelHr)

        // Lluvia.
        val etiquetaLluvia = when {
            lluviaEnCurso -> "Lloviendo ahora"
            lluviaProximaHoras -> "Pronóstico de lluvia en < $LLUVIA_HORIZONTE_HORAS h"
            else -> "Sin lluvia"
        }
        /**
         * Rain now and rain forecast are equally red; only the label tells them apart.
         */
        val nivelLluvia = if (lluviaEnCurso || lluviaProximaHoras) Nivel.ROJO else Nivel.VERDE
        condiciones += Condicion("Lluvia", etiquetaLluvia, nivelLluvia)

        // El semáforo global es el peor nivel entre condiciones.
        val global = when {
            // ROJO is checked first, so a single red condition overrides any number of orange
            // ones.
            condiciones.any { it.nivel == Nivel.ROJO } -> Nivel.ROJO
            condiciones.any { it.nivel == Nivel.NARANJA } -> Nivel.NARANJA
            else -> Nivel.VERDE
        }

        val recomendacion = recomendacionPara(global)
        return ResultadoSemaforo(global, condiciones, recomendacion)
    }

    /**
     * This when is exhaustive over Nivel, so adding a level forces a new recommendation here.
     */
    private fun recomendacionPara(nivel: Nivel): String = when (nivel) {
        Nivel.VERDE ->
            "APLIQUE. Las condiciones son favorables para la fumigación: viento moderado, " +
                    "buena humedad y sin lluvia próxima."

        Nivel.NARANJA ->
            "PRECAUCIÓN. Puede aplicar con cuidado: vigile la deriva del viento, evite las horas " +
                    "de más calor y no se acerque a los límites del semáforo rojo."

        Nivel.ROJO ->
            "NO APLIQUE. Al menos una condición es insegura (revise el detalle). Espere a que " +
                    "mejoren las condiciones y vuelva a evaluar el semáforo antes de fumigar."
    }
}
