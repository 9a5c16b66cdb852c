/*
 * Holds fixed key/label option lists for soil, water source and slope, a lookup that turns a
 * stored key into its label, and a composable that shows a question above a wrapping row of chips
 * for one list. The selector keeps no state: the caller passes the current key, receives the new
 * key or null through the callback, and must pass it back for a chip to change.
 */
package com.lannedor.sufinca.lotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Opciones de suelo, agua y pendiente como pares clave / etiqueta, en respuestas de un toque.

val TiposSuelo = listOf(
    "negra" to "Negra (buena)",
    "arcillosa" to "Barrosa (se encharca)",
    "arenosa" to "Arenosa (seca rápido)",
    "pedregosa" to "Pedregosa",
    "no_se" to "No sé",
)

val Riegos = listOf(
    "lluvia" to "Solo lluvia",
    "goteo" to "Goteo",
    "aspersion" to "Aspersión",
    "gravedad" to "Gravedad",
    "pozo_rio" to "De pozo o río",
    "sin_agua" to "No tiene agua",
)

val Pendientes = listOf(
    "plano" to "Plano",
    "ladeado" to "Un poco ladeado",
    "loma" to "Loma empinada",
)

/**
 * Returns the label of the first pair whose key equals clave; a null or unknown key gives the
 * dash, e.g. Pendientes with "loma" gives "Loma empinada".
 */
fun etiquetaDe(opciones: List<Pair<String, String>>, clave: String?): String =
    opciones.firstOrNull { it.first == clave }?.second ?: "—"

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SelectorFicha(
    pregunta: String,
    opciones: List<Pair<String, String>>,
    seleccionado: String?,
    onElegir: (String?) -> Unit,
) {
    Text(
        pregunta,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
    // Chips wrap onto new rows when the width runs out.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A chip is marked only when its key equals seleccionado, so null leaves every chip
        // unmarked.
        opciones.forEach { (clave, etiqueta) ->
            FilterChip(
                selected = seleccionado == clave,
                // Tocar la misma respuesta la desmarca y devuelve null.
                onClick = { onElegir(if (seleccionado == clave) null else clave) },
                label = { Text(etiqueta) },
            )
        }
    }
}
