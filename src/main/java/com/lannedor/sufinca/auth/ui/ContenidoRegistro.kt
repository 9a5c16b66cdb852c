package com.lannedor.sufinca.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * A single stored instance, so every read of yaTengoCuenta returns the same lambda object.
 */
object ContenidoRegistro {
    // Content of the "Ya tengo cuenta" text button on the registration screen
    internal val yaTengoCuenta: @Composable RowScope.() -> Unit = TextoYaTengoCuenta
}
