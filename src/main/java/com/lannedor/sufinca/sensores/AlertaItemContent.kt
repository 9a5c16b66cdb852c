package com.lannedor.sufinca.sensores

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws the alert at a lazy-list index as a full-width card. Implements the compiled form of
 * `@Composable LazyItemScope.(Int) -> Unit`, which Kotlin does not take as a supertype.
 */
class AlertaItemContent(private val items: List<AlertaSensor>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    // contenido compiles to a ComposableLambda, which draws the item with the list's composer.
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (contenido as ComposableLambda).invoke(scope, index, composer, changed)
    }

    private val contenido: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val alerta = items[index]
        // Grave alerts take the error container colour; all others take the tertiary container.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (alerta.grave) {
                    MaterialTheme.colorScheme.errorContainer
                } else {
                    MaterialTheme.colorScheme.tertiaryContainer
                }
            )
        ) {
            alertaCardContent(alerta)
        }
    }
}

/** The alert's text inside its card. */
@Composable
private fun alertaCardContent(alerta: AlertaSensor) {
    Text(alerta.mensaje, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyLarge)
}
