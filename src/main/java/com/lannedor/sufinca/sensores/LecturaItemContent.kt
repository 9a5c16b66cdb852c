package com.lannedor.sufinca.sensores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Draws the reading at a lazy-list index: time on the left, measurements on the right. Implements
 * the compiled form of `@Composable LazyItemScope.(Int) -> Unit`, which Kotlin does not take as a
 * supertype.
 */
class LecturaItemContent(
    private val items: List<LecturaSensor>,
    private val formato: SimpleDateFormat
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    // contenido compiles to a ComposableLambda, which draws the item with the list's composer.
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (contenido as ComposableLambda).invoke(scope, index, composer, changed)
    }

    private val contenido: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val lectura = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // ts is read as milliseconds since the epoch; formato sets the pattern and time
                // zone.
                Text(
                    text = formato.format(Date(lectura.ts)),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only the measurements present are shown; a dash when none are.
                Text(
                    text = buildString {
                        // %.0f rounds to whole units in the default locale, e.g. 21.6 becomes
                        // "22"; the trailing spaces keep parts apart.
                        lectura.tempAmb?.let { append("${"%.0f".format(it)}° ") }
                        lectura.humAmb?.let { append("💧${"%.0f".format(it)}% ") }
                        lectura.humSuelo?.let { append("🌱${"%.0f".format(it)}%") }
                    }.ifBlank { "—" },
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
