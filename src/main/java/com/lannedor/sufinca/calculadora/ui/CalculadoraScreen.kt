/*
 * Renders the pesticide calculator screen from the state that CalculadoraViewModel exposes, and
 * forwards every edit, chip tap and selection back to the view model's handlers. Until a product
 * is chosen, the screen shows a search box and the matching products. After a choice, it shows the
 * product header, one chip per authorised use and, once a use is chosen, the area and dose inputs
 * with the dose check and mixing result. The drop recommendation with its aircraft picker depends
 * only on the product branch and `recomendacionGota`, not on a chosen use. The small helpers below
 * hold the pieces of UI that repeat, plus number formatting.
 */
package com.lannedor.sufinca.calculadora.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.calculadora.CalculadoraViewModel
import com.lannedor.sufinca.calculadora.ModoArea
import com.lannedor.sufinca.calculadora.domain.EvaluacionDosis
import com.lannedor.sufinca.calculadora.model.Aeronave
import com.lannedor.sufinca.calculadora.model.ProductoFitosanitario
import com.lannedor.sufinca.ui.theme.EcoFondo
import com.lannedor.sufinca.ui.theme.EcoFondoVerde
import com.lannedor.sufinca.ui.theme.EcoVerde
import com.lannedor.sufinca.ui.theme.EcoVerdeNoche
import com.lannedor.sufinca.ui.theme.EcoVerdeOscuro
import com.lannedor.sufinca.ui.theme.SemaforoRojo
import com.lannedor.sufinca.ui.theme.SemaforoVerde

/**
 * Calculadora de pesticidas: selector de producto, ficha del uso autorizado
 * y mezcla con verificación de la dosis.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculadoraScreen(navController: NavController, relato: String? = null) {
    // `viewModel()` returns the instance scoped to the current ViewModelStoreOwner, so the state
    // survives recompositions of this screen.
    val modelo: CalculadoraViewModel = viewModel()
    // Each new value emitted by `modelo.ui` triggers a recomposition, so every branch below reads
    // one consistent snapshot of `ui`.
    val ui by modelo.ui.collectAsState()

    // Runs once when the screen enters composition and again only when `relato` changes, so
    // recompositions do not reinitialise the view model.
    LaunchedEffect(relato) { inicializarCalculadora(modelo, relato) }

    // The whole screen scrolls as one column, which is why any nested lazy list must get a bounded
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EcoFondo)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Calculadora de pesticidas", color = EcoVerdeNoche, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Solo productos con registro ICA y datos de etiqueta oficial.",
            color = EcoVerdeOscuro, fontSize = 13.sp,
        )

        // Each keystroke goes straight to `onBusqueda`, and the field shows whatever `ui.busqueda`
        // holds afterwards.
        OutlinedTextField(
            value = ui.busqueda,
            onValueChange = modelo::onBusqueda,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar producto, plaga o registro ICA") },
            singleLine = true,
        )

        // ── Sin producto seleccionado: lista de coincidencias ────────────────
        val productoSel = ui.producto
        // A null `ui.producto` selects the search-list branch, and any product selects the detail
        // branch, so only one of the two is ever shown.
        if (productoSel == null) {
            // An empty list is reported as a missing catalogue, not as a search with no matches.
            if (ui.productos.isEmpty()) {
                Text(
                    "No hay productos verificados en el catálogo. Revise que el archivo de datos esté incluido en la app.",
                    color = SemaforoRojo,
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                // The fixed 220 dp height is needed because a LazyColumn inside a `verticalScroll`
                // Column gets unbounded height, which Compose rejects at runtime.
                LazyColumn(Modifier.height(220.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys by `id` keep item identity stable while the list is filtered, and
                    // duplicate ids would make LazyColumn throw.
                    items(ui.productos, key = { it.id }) { prod ->
                        ProductoItem(prod) { modelo.seleccionarProducto(prod) }
                    }
                }
            }
        } else {
            // ── Con producto seleccionado: ficha + uso + mezcla ──────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EcoFondoVerde),
            ) {
                // The header receives the view model as well, so it can act on the selection
                // itself.
                CabeceraProducto(productoSel, modelo)
            }

            Text("¿Para qué cultivo y plaga?", color = EcoVerdeNoche, fontWeight = FontWeight.SemiBold)
            // One chip is drawn per use of the product, and a chip shows as selected when it
            // equals `ui.uso`.
            productoSel.usos.forEach { uso ->
                FilterChip(
                    selected = ui.uso == uso,
                    onClick = { modelo.seleccionarUso(uso) },
                    label = { Text("${uso.plaga} — ${uso.cultivo}") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            val usoSel = ui.uso
            // The label card, area inputs and dose check appear only after the user picks a use.
            if (usoSel != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = EcoFondoVerde),
                ) {
                    UsoEtiquetaCard(usoSel)
                }

                Text("Área a tratar", color = EcoVerdeNoche, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(
                        selected = ui.modoArea == ModoArea.HECTAREAS,
                        onClick = { modelo.onModoArea(ModoArea.HECTAREAS) },
                        label = { Text("Por hectáreas") },
                    )
                    FilterChip(
                        selected = ui.modoArea == ModoArea.PLANTAS,
                        onClick = { modelo.onModoArea(ModoArea.PLANTAS) },
                        label = { Text("Por plantas") },
                    )
                }
                // Only the inputs for the current mode are shown. The hidden mode's text stays in
                // `ui`, so switching back restores it.
                if (ui.modoArea == ModoArea.HECTAREAS) {
                    OutlinedTextField(
                        value = ui.areaTexto, onValueChange = modelo::onArea,
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("Área a tratar (ha)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                } else {
                    OutlinedTextField(
                        value = ui.plantasTexto, onValueChange = modelo::onPlantas,
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("Número de plantas") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    OutlinedTextField(
                        value = ui.densidadTexto, onValueChange = modelo::onDensidad,
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("Plantas por hectárea (densidad)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                // The unit in the label comes from the chosen use, so the dose is typed in that
                // use's unit.
                OutlinedTextField(
                    value = ui.dosisPlaneadaTexto,
                    onValueChange = modelo::onDosisPlaneada,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Dosis planeada por hectárea (${usoSel.unidadDosis})") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )

                // A green card with dark text means `EvaluacionDosis.OK`, and any other evaluation
                // gets a red card with white text.
                ui.mensajeEvaluacion?.let { msg ->
                    val color = if (ui.evaluacion == EvaluacionDosis.OK) SemaforoVerde else SemaforoRojo
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = color),
                    ) {
                        Text(
                            msg,
                            color = if (ui.evaluacion == EvaluacionDosis.OK) EcoVerdeNoche else Color.White,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }

                // The result card shows only while the view model holds a `resultado`.
                ui.resultado?.let { res ->
                    var mostrarGuardar by remember { mutableStateOf(false) }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = EcoVerde),
                    ) {
                        // The content's callback only opens the save dialog; saving itself happens
                        // from the dialog text.
                        ResultadoContenido(res) { mostrarGuardar = true }
                    }

                    if (mostrarGuardar) {
                        // Every exit path, whether dismissing, confirming or the text's own
                        // callback, sets `mostrarGuardar` to false to close the dialog.
                        AlertDialog(
                            onDismissRequest = { mostrarGuardar = false },
                            confirmButton = { DialogoConfirmar { mostrarGuardar = false } },
                            title = {},
                            text = { DialogoTexto(ui, modelo) { mostrarGuardar = false } },
                        )
                    }

                    // The save notice appears below the result, and only while `avisoGuardado` is
                    // non-null.
                    ui.avisoGuardado?.let {
                        Text(it, color = EcoVerdeNoche, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // Recomendación de tamaño de gota según la aeronave elegida
            ui.recomendacionGota?.let { rec ->
                Text("Gota recomendada", color = EcoVerdeNoche, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Choosing an aircraft passes its id to `seleccionarAeronave`. The card below then
                // shows whatever recommendation the view model derives next.
                AeronaveSelector(ui.aeronaves, ui.aeronaveId, modelo::seleccionarAeronave)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = EcoFondoVerde),
                ) {
                    RecomendacionContenido(rec)
                }
            }
        }

        // This footer and the back button are shown in both branches.
        Spacer(Modifier.height(4.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = EcoVerdeNoche),
        ) { Text("La calculadora solo opera con productos verificados contra su etiqueta oficial.", color = Color.White, modifier = Modifier.padding(12.dp)) }

        // Going back pops this destination off the navigation stack rather than navigating to a
        // fixed route.
        Button(
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = EcoVerdeOscuro),
        ) { Text("Atrás", color = Color.White) }
    }
}

/**
 * The whole card is the click target, and a tap passes the product to the screen's selection
 * callback.
 */
@Composable
private fun ProductoItem(producto: ProductoFitosanitario, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        ProductoItemContenido(producto)
    }
}

/**
 * Draws one "label: value" line, with a bold label followed by the plain value at the same 13 sp
 * size.
 */
@Composable
internal fun FichaLinea(etiqueta: String, valor: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("$etiqueta: ", color = EcoVerdeNoche, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(valor, color = EcoVerdeOscuro, fontSize = 13.sp)
    }
}

// Selector de aeronave para reglar la gota.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AeronaveSelector(
    aeronaves: List<Aeronave>,
    aeronaveId: String?,
    onSeleccion: (String) -> Unit,
) {
    // The open or closed state is local to the picker and resets when the picker leaves
    // composition.
    var expandido by remember { mutableStateOf(false) }
    // This is null when `aeronaveId` is null or matches no aircraft in the list, so the menu
    // content must handle having no selection.
    val seleccionada = aeronaves.firstOrNull { it.id == aeronaveId }
    // `onExpandedChange` ignores the requested value and flips the flag, so each tap on the anchor
    // toggles the menu.
    ExposedDropdownMenuBox(
        expanded = expandido,
        onExpandedChange = { expandido = !expandido },
        modifier = Modifier.fillMaxWidth(),
    ) {
        AeronaveMenuContenido(seleccionada, expandido, aeronaves, onSeleccion)
    }
}

// Número legible sin decimales espurios (2 decimales máx.)
internal fun Double.formatear(): String {
    // Rounded to the nearest hundredth: 2.679 gives 2.68, and 0.29 (28.999999999999996 hundredths) stays 0.29.
    val redondeado = Math.round(this * 100) / 100.0
    // Whole values drop the decimal point, so 3.0 gives "3" and 2.999 rounds to 3.0 and also gives
    // "3". Other values keep the double's own text, so 2.5 gives "2.5".
    return if (redondeado == redondeado.toLong().toDouble()) redondeado.toLong().toString()
    else redondeado.toString().trimEnd('0')
}
