package com.lannedor.sufinca.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta verde de finca: fondos claros, verdes de acción y los colores del semáforo.
val EcoFondo = Color(0xFFF4F8F1)
val EcoFondoVerde = Color(0xFFDCEDC8)
val EcoVerde = Color(0xFF43A047)
val EcoVerdeOscuro = Color(0xFF2E7D32)
val EcoVerdeNoche = Color(0xFF1B3A1E)
val SemaforoVerde = Color(0xFF66BB6A)
val SemaforoRojo = Color(0xFFC62828)
