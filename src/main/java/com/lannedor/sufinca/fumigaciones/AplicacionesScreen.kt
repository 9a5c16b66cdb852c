/*
 * Shows the spray applications recorded for one lot, with a cost total at the top, and lets the
 * user add, edit or delete them. The screen builds its AplicacionesViewModel through a factory
 * that receives the lot id. It collects the record list and the total cost as Compose state and
 * renders both in a single LazyColumn. Adding and editing share the aplicacion_form route; the
 * only difference is that editing adds an aplicacionId query argument. Deletion takes two steps:
 * the trash icon stores the record in porBorrar, and only the dialog's confirm button calls the
 * view model's eliminar.
 */
package com.lannedor.sufinca.fumigaciones

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.data.AplicacionEntity
import com.lannedor.sufinca.lotes.formatoNumero
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Registros de fumigación de un lote con su costo total; tocar uno lo edita. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AplicacionesScreen(navController: NavController, loteId: Long, nombreLote: String?) {
    // The factory takes an Application, so the composition's context is widened to its application
    // context before the view model is created.
    val app = LocalContext.current.applicationContext as Application
    // viewModel() returns the instance already stored for this navigation entry if there is one,
    // so the factory, and with it loteId, is used only the first time.
    val vm: AplicacionesViewModel = viewModel(factory = AplicacionesViewModelFactory(app, loteId))
    val aplicaciones by vm.aplicaciones.collectAsState()
    val costoTotal by vm.costoTotal.collectAsState()
    // Holds the record waiting for delete confirmation; null means no dialog is shown. It is kept
    // by remember, so it survives recomposition but not a configuration change.
    var porBorrar by remember { mutableStateOf<AplicacionEntity?>(null) }
    // Remembered so the formatter is built once rather than on every recomposition. It renders
    // day, the word "de", the abbreviated Spanish month and a four-digit year, using the device's
    // default time zone.
    val formatoFecha = remember { SimpleDateFormat("d 'de' MMM yyyy", Locale("es", "CO")) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (nombreLote.isNullOrBlank()) "Fumigaciones" else "Fumigaciones · $nombreLote", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { navController.navigate("aplicacion_form?loteId=$loteId") }) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text("Registrar aplicación", modifier = Modifier.padding(start = 8.dp))
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The cost header is the first item, so it scrolls with the cards and still shows when
            // there are no records.
            item {
                Text(
                    "Costo total: ${AplicacionesViewModel.formatoPesos(costoTotal)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            // The empty message is added under the header instead of replacing the list, so a zero
            // total still appears above it.
            if (aplicaciones.isEmpty()) {
                item { Text("Aún no hay fumigaciones registradas en este lote.") }
            }
            // Keying by id keeps each card's Compose state attached to its own record when records
            // are inserted or removed.
            items(aplicaciones, key = { it.id }) { a ->
                Card(
                    onClick = { navController.navigate("aplicacion_form?loteId=$loteId&aplicacionId=${a.id}") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f).padding(top = 8.dp)) {
                            // fecha is passed to Date(Long), so it is read as epoch milliseconds.
                            Text(formatoFecha.format(Date(a.fecha)), style = MaterialTheme.typography.bodySmall)
                            Text(a.productoNombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text("Dosis: ${formatoNumero(a.dosisAplicada)} ${a.unidadDosis}")
                            // Area and cost are nullable; when either is absent its line is left
                            // out rather than shown as zero.
                            a.areaAplicadaHa?.let { Text("Área: ${formatoNumero(it)} ha") }
                            a.costoTotal?.let { Text("Costo: ${AplicacionesViewModel.formatoPesos(it)}") }
                            if (a.notas.isNotBlank()) Text("Nota: ${a.notas}")
                        }
                        // Tapping the icon only marks the record. Nothing is deleted until the
                        // dialog below is confirmed.
                        IconButton(onClick = { porBorrar = a }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Eliminar")
                        }
                    }
                }
            }
        }

        // The dialog is drawn whenever porBorrar is set. Confirm calls eliminar and then clears
        // porBorrar; dismissing or tapping Cancel only clears it. The text repeats the product and
        // date so the user can see which record will go.
        porBorrar?.let { a ->
            AlertDialog(
                onDismissRequest = { porBorrar = null },
                confirmButton = {
                    TextButton(onClick = { vm.eliminar(a); porBorrar = null }) { Text("Sí, eliminar") }
                },
                dismissButton = { TextButton(onClick = { porBorrar = null }) { Text("Cancelar") } },
                title = { Text("¿Eliminar el registro?", fontWeight = FontWeight.Bold) },
                text = { Text("${a.productoNombre} del ${formatoFecha.format(Date(a.fecha))}") }
            )
        }
    }
}
