/*
 * Shows one lot's stored fields and its farm profile, with buttons to edit it, open the satellite
 * view, spray records and sensors, or delete it. The lot is observed as a flow from
 * LotesViewModel, so a loading text appears until the first non-null value, and the page redraws
 * whenever the lot changes. Deletion is guarded by a confirmation dialog and a borrando flag.
 * After eliminarLote is called, a LaunchedEffect waits for the observed lot to become null and
 * only then pops back. The lot name is URI-encoded before it is placed in the query strings of the
 * spray and sensor routes.
 */
package com.lannedor.sufinca.lotes

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.ui.navigation.irASatelite

/** Detalle de un lote: sus datos, la ficha de la finca y los caminos a editar, mapa, fumigaciones y sensores. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoteDetailScreen(navController: NavController, loteId: Long) {
    val model: LotesViewModel = viewModel()
    // remember(loteId) keeps the same flow across recompositions and asks for a new one only when
    // the id changes. initial = null makes the first frame show the loading text. The effect below
    // treats a null that arrives after deletion as the lot being gone.
    val lote by remember(loteId) { model.observarLote(loteId) }.collectAsState(initial = null)
    // Controls only whether the confirmation dialog is visible.
    var confirmarBorrado by remember { mutableStateOf(false) }
    // Set once the delete is confirmed and never reset here. It disables the delete button and
    // arms the back navigation.
    var borrando by remember { mutableStateOf(false) }

    // Vuelve atrás cuando el borrado ya quitó el lote de la base.
    LaunchedEffect(borrando, lote) {
        // Both conditions are needed. lote is also null before the first emission, so without
        // borrando the screen would pop as soon as it opens. The effect re-runs whenever either
        // key changes.
        if (borrando && lote == null) navController.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(lote?.nombre ?: "Lote", fontWeight = FontWeight.Bold) },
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
        }
    ) { padding ->
        val entidad = lote
        // This branch covers the initial load and also the moment after deletion, before the pop
        // takes effect.
        if (entidad == null) {
            Text("Cargando lote…", modifier = Modifier.padding(padding).padding(16.dp))
        } else {
            // Encoded once for both routes, so names containing spaces, '&' or '?' don't break the
            // query string.
            val nombreCodificado = Uri.encode(entidad.nombre)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(entidad.nombre, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // A blank crop shows a dash instead of an empty label.
                Text("Cultivo: ${entidad.cultivo.ifBlank { "—" }}")
                Text("Hectáreas: ${formatoNumero(entidad.hectareas)}")
                // Coordinates appear only when both latitude and longitude are stored, with six
                // decimals. This format uses the default locale, so its decimal separator can
                // differ from the comma produced by formatoNumero.
                Text(
                    if (entidad.latitud != null && entidad.longitud != null)
                        "GPS: ${"%.6f".format(entidad.latitud)}, ${"%.6f".format(entidad.longitud)}"
                    else "GPS: sin registrar"
                )
                if (entidad.notas.isNotBlank()) Text("Notas: ${entidad.notas}")

                Text("Ficha de la finca", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                // Each profile field is passed to etiquetaDe together with its own option list:
                // TiposSuelo, Riegos or Pendientes.
                Text("Tierra: ${etiquetaDe(TiposSuelo, entidad.tipoSuelo)}")
                Text("Agua: ${etiquetaDe(Riegos, entidad.riego)}")
                Text("Terreno: ${etiquetaDe(Pendientes, entidad.pendiente)}")
                Text("Historial: ${entidad.historial.ifBlank { "—" }}")

                // Editing reuses the lot form route, with loteId telling it which lot to load.
                Button(onClick = { navController.navigate("lote_form?loteId=${entidad.id}") }, modifier = Modifier.fillMaxWidth()) {
                    Text("Editar lote")
                }
                Button(onClick = { navController.irASatelite(entidad.id) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Vista satelital")
                }
                // The spray and sensor routes take the id as a path segment and the encoded name
                // as an optional query argument, which those screens use for their titles.
                Button(
                    onClick = { navController.navigate("aplicaciones/${entidad.id}?nombreLote=$nombreCodificado") },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Fumigaciones") }
                Button(
                    onClick = { navController.navigate("sensores/${entidad.id}?nombreLote=$nombreCodificado") },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Sensores") }
                // Disabled once borrando is set, so a second delete cannot start while the first
                // is pending.
                OutlinedButton(
                    onClick = { confirmarBorrado = true },
                    enabled = !borrando,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Eliminar lote") }
            }

            // Confirm closes the dialog and sets borrando before calling eliminarLote, so the
            // effect above is already armed when the flow emits null. The dialog text warns that
            // the lot's spray records go with it.
            if (confirmarBorrado) {
                AlertDialog(
                    onDismissRequest = { confirmarBorrado = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmarBorrado = false
                            borrando = true
                            model.eliminarLote(entidad)
                        }) { Text("Sí, eliminar") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmarBorrado = false }) { Text("Cancelar") }
                    },
                    title = { Text("¿Eliminar el lote?", fontWeight = FontWeight.Bold) },
                    text = { Text("Se borran también sus registros de fumigación.") }
                )
            }
        }
    }
}
