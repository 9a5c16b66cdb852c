/*
 * Lists the user's lots from LotesViewModel. Tapping a card opens that lot's detail, and the
 * floating button opens the lot form with no id, which creates a new lot. When the collected list
 * is empty, a hint replaces the list entirely. The file also holds formatoNumero, the shared
 * number formatter used for hectares here and for doses, areas and hectares in the lot detail and
 * spray screens.
 */
package com.lannedor.sufinca.lotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.ui.navigation.irALoteDetalle
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Lista de lotes del usuario; cada lote abre su detalle y el botón crea uno nuevo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LotesScreen(navController: NavController) {
    // This is the same view model type the detail screen uses for observing and deleting a lot.
    val model: LotesViewModel = viewModel()
    // collectAsState() is called without an initial value, which requires lotes to be a StateFlow;
    // its current value is shown immediately and every change recomposes the list.
    val lotes by model.lotes.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mis lotes", fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { navController.navigate("lote_form") }) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text("Nuevo lote", modifier = Modifier.padding(start = 8.dp))
            }
        }
    ) { padding ->
        if (lotes.isEmpty()) {
            // An empty list shows this hint in place of the LazyColumn, so the hint never appears
            // alongside cards.
            Text(
                "Aún no tiene lotes. Toque «Nuevo lote» para crear el primero.",
                modifier = Modifier.padding(padding).padding(16.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each card's state tied to its lot when lots are added or
                // deleted.
                items(lotes, key = { it.id }) { lote ->
                    Card(
                        onClick = { navController.irALoteDetalle(lote.id) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(lote.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            // A blank crop reads "Sin cultivo". Hectares go through formatoNumero,
                            // so 12.5 shows as "12,5 ha" and 3.0 as "3 ha".
                            Text(
                                "${lote.cultivo.ifBlank { "Sin cultivo" }} · ${formatoNumero(lote.hectareas)} ha",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Número (hectáreas, dosis) con coma decimal y sin ceros de más: 1.5 → "1,5", 2.0 → "2". */
internal fun formatoNumero(valor: Double): String =
    DecimalFormat("0.##", DecimalFormatSymbols(Locale("es", "CO"))).format(valor)
