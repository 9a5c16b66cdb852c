/*
 * Holds the composable content that draws the "Ya tengo cuenta" label at 16 sp.
 */
package com.lannedor.sufinca.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this lambda fill a Row-based slot, such as a button's content.
 */
internal val TextoYaTengoCuenta: @Composable RowScope.() -> Unit = {
    Text(
        text = "Ya tengo cuenta",
        fontSize = 16.sp
    )
}
