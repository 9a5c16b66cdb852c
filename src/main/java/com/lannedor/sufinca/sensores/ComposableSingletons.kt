/*
 * Holds two fixed composable lambdas as top-level values so callers reuse the same instances: a
 * back-arrow icon and a bold "Mediciones anteriores" heading.
 */
package com.lannedor.sufinca.sensores

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val iconoVolver: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
}

/**
 * The LazyItemScope receiver means this heading can only be emitted as an item inside a lazy list,
 * with 8 dp of space above it.
 */
internal val tituloMedicionesAnteriores: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Mediciones anteriores", modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
}
