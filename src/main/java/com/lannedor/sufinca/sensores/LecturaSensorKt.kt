/*
 * Turns one sensor reading into plain-language warnings, and formats a timestamp as elapsed time
 * measured against the system clock.
 */
@file:JvmName("LecturaSensorKt")

package com.lannedor.sufinca.sensores

// ── Lógica pura: alertas y tiempo relativo ──────────────────────────────

/** Genera los avisos en lenguaje llano a partir de una lectura. */
fun alertasDe(lectura: LecturaSensor?): List<AlertaSensor> {
    if (lectura == null) return emptyList()
    val alertas = mutableListOf<AlertaSensor>()

    // A null field skips its check entirely, and each threshold is strict, so soil moisture of
    // exactly 30 raises no alert.
    lectura.humSuelo?.let { hs ->
        if (hs < 30) {
            alertas += AlertaSensor(
                "⚠️ La tierra está seca (${"%.0f".format(hs)}% de humedad). " +
                    "Conviene regar o revisar el riego.",
                grave = true
            )
        }
    }
    lectura.tempAmb?.let { t ->
        if (t < 5) {
            alertas += AlertaSensor(
                "🥶 Riesgo de helada: ${"%.1f".format(t)} °C. Proteja el cultivo.",
                grave = true
            )
        }
    }
    // Low battery is the only check that produces a non-grave alert.
    lectura.bateria?.let { b ->
        if (b < 20) {
            alertas += AlertaSensor(
                "🔋 Batería baja del sensor (${"%.0f".format(b)}%). " +
                    "Visite el nodo ${lectura.dispositivoId.ifBlank { "" }}.".trim(),
                grave = false
            )
        }
    }
    return alertas
}

/** "hace 18 min" / "hace 2 h" / "hace 3 días" */
fun haceCuanto(ts: Long): String {
    if (ts <= 0) return "sin datos"
    // This counts whole minutes, truncated: a reading from 150 minutes ago gives 150, which maps
    // to "hace 2 h". A future timestamp gives a negative count and shows "ahora mismo".
    val min = (System.currentTimeMillis() - ts) / 60000
    return when {
        min < 1 -> "ahora mismo"
        min < 60 -> "hace $min min"
        min < 60 * 24 -> "hace ${min / 60} h"
        else -> "hace ${min / (60 * 24)} días"
    }
}
