package com.lannedor.sufinca.sensores

// ── Modelos ──────────────────────────────────────────────────────────────

data class AlertaSensor(
    val mensaje: String,
    val grave: Boolean,
)
