package com.lannedor.sufinca.semaforo.data

/**
 * Condiciones meteorológicas resumidas para evaluar un semáforo que depende
 * del clima: las condiciones actuales + la probabilidad de lluvia en las
 * próximas horas. Lo arma [ClimaRepository] desde Open-Meteo.
 */
data class DatosClima(
    /** km/h a 10 m de altura. */
    val vientoKmh: Double,
    /** °C. */
    val temperaturaC: Double,
    /** %. */
    val humedadRel: Double,
    /** Si hay precipitación en curso. */
    val lluviaEnCurso: Boolean,
    /** Si alguna de las próximas horas tiene probabilidad de lluvia >= 50 %. */
    val lluviaProximaHoras: Boolean
)
