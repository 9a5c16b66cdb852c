/*
 * Builds the Compose form that records or edits one phytosanitary application for a lot. It checks
 * the product and the per-hectare dose, then hands the values to AplicacionesViewModel. Field
 * values live in remembered state. In edit mode, a LaunchedEffect asks the view model for the
 * stored record, copies it into those fields and keeps the whole entity so its date survives the
 * update. The save button takes one of three paths: actualizar with the loaded original, a warning
 * while that original is still missing, or guardar with the current time.
 */
package com.lannedor.sufinca.fumigaciones

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.calculadora.model.ProductoFitosanitario
import com.lannedor.sufinca.calculadora.model.RepositorioProductos
import com.lannedor.sufinca.data.AplicacionEntity

/**
 * Pantalla para registrar (o editar) una aplicación de fitosanitario. El productor
 * elige del catálogo, pone la dosis por hectárea y, si quiere, el área tratada y el
 * costo. La fecha es siempre hoy al crear y se CONSERVA al editar.
 *
 * @param aplicacionId null = registrar nueva; con id = editar ese registro.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AplicacionFormScreen(navController: NavController, loteId: Long, aplicacionId: Long? = null) {
    // Fixed for the life of the screen, whether or not the record has loaded yet. It picks the
    // title, the date line, the button label and which save branch runs.
    val editando = aplicacionId != null
    val contexto = LocalContext.current
    // The factory needs an Application, so the composition's context is widened to its application
    // context; loteId is passed to the factory along with it.
    val app = contexto.applicationContext as Application
    val vm: AplicacionesViewModel =
        viewModel(factory = AplicacionesViewModelFactory(app, loteId))

    // El repo se carga con el Context de LocalContext (del árbol Compose).
    // Si falla la carga, dejamos la lista vacía en vez de tirar la app.
    val productos = remember {
        // The same list feeds the product menu and the lookup that restores a product in edit
        // mode. remember has no keys, so the catalog is read once while this screen stays in
        // composition.
        try { RepositorioProductos(contexto).productos } catch (_: Exception) { emptyList() }
    }

    // Stays null until the user picks a product or the edit load fills it; saving is refused while
    // it is null.
    var seleccionado by remember { mutableStateOf<ProductoFitosanitario?>(null) }
    var menuProductoAbierto by remember { mutableStateOf(false) }
    var dosisText by remember { mutableStateOf("") }       // dosis POR HECTÁREA
    // Unidad de la dosis. Se sugiere la del producto elegido; el usuario puede cambiarla.
    var unidad by remember { mutableStateOf("L/ha") }
    // Area and cost are parsed only on save, so in-between text such as a trailing separator is
    // kept exactly as typed.
    var areaText by remember { mutableStateOf("") }
    var costoText by remember { mutableStateOf("") }
    var notas by remember { mutableStateOf("") }
    // Shown above the save button. It is set by a failed load, by validation or by a failed save,
    // and cleared at the start of each save that passes validation.
    var error by remember { mutableStateOf<String?>(null) }
    // While true, the button is disabled, which blocks a second save before alTerminar arrives.
    var guardando by remember { mutableStateOf(false) }

    // En edición, guardamos el registro original para CONSERVAR su fecha (no es retroactivo).
    var entidadOriginal by remember { mutableStateOf<AplicacionEntity?>(null) }

    // Cargar el registro existente.
    LaunchedEffect(aplicacionId) {
        // Only edit mode loads anything. LaunchedEffect restarts only if aplicacionId changes, so
        // recompositions do not reload the record and overwrite what the user has typed.
        if (aplicacionId != null) {
            vm.cargarAplicacion(aplicacionId) { a ->
                if (a != null) {
                    entidadOriginal = a
                    // Matches the stored productoId against the catalog. If the product is not
                    // there, or the catalog failed to load, a placeholder is built from the stored
                    // id and name. The field then still shows the name, and an update keeps the
                    // same id and name.
                    seleccionado = productos.find { it.id == a.productoId }
                        ?: ProductoFitosanitario(a.productoId, a.productoNombre,
                            "", "", "", "", "", "", emptyList(), null, "", true)
                    // Whole doses drop the decimal part so the field reads naturally: 2.0 shows as
                    // "2", while 1.5 stays "1.5".
                    dosisText = if (a.dosisAplicada == a.dosisAplicada.toLong().toDouble())
                        a.dosisAplicada.toLong().toString() else a.dosisAplicada.toString()
                    // Records saved with a blank unit fall back to L/ha, the same default a new
                    // form starts with.
                    unidad = a.unidadDosis.ifBlank { "L/ha" }
                    // Area keeps its Double text, so 3.0 shows as "3.0", which the area field's
                    // filter and the save parser both accept.
                    areaText = a.areaAplicadaHa?.toString() ?: ""
                    // Cost is shown as a whole number to match the digits-only cost field: 15000.0
                    // becomes "15000" and any fraction is dropped. A null cost leaves the field
                    // empty.
                    costoText = a.costoTotal?.let { it.toLong().toString() } ?: ""
                    notas = a.notas
                } else {
                    // With no record, entidadOriginal stays null, so pressing save later takes the
                    // still-loading branch instead of creating a new record.
                    error = "No se encontró el registro a editar."
                }
            }
        }
    }

    // The Scaffold's inner padding is applied before the 16 dp content padding, so the form starts
    // below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(
                    if (editando) "Editar registro" else "Registrar aplicación",
                    fontWeight = FontWeight.Bold
                ) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The back arrow pops this screen without saving, and anything typed is
                        // discarded.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            // Fecha: hoy al crear; se conserva la del registro al editar (no es retroactivo).
            val fechaTexto = if (editando && entidadOriginal != null) {
                "Fecha del registro: ${
                    java.text.SimpleDateFormat("d 'de' MMM yyyy", java.util.Locale("es", "CO"))
                        .format(java.util.Date(entidadOriginal!!.fecha))
                } (se conserva al editar)"
            } else {
                "Hoy: ${java.text.SimpleDateFormat("d 'de' MMM yyyy", java.util.Locale("es", "CO")).format(java.util.Date())}"
            }
            // In edit mode, this shows today's date until entidadOriginal arrives, then switches
            // to the stored fecha. Both are formatted as day, "de", abbreviated month and year in
            // the es-CO locale.
            Text(fechaTexto, style = MaterialTheme.typography.bodyLarge,
                 color = MaterialTheme.colorScheme.onSurfaceVariant)

            Spacer(Modifier.height(12.dp))
            Text("¿Qué producto echó?", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))

            // Selector de producto.
            ExposedDropdownMenuBox(
                expanded = menuProductoAbierto,
                onExpandedChange = { menuProductoAbierto = it }
            ) {
                // Read-only with a no-op onValueChange, so the product can only be set from the
                // menu; menuAnchor lets a tap on the field open it.
                OutlinedTextField(
                    value = seleccionado?.nombreComercial ?: "",
                    onValueChange = {},
                    readOnly = true,
                    singleLine = true,
                    label = { Text("Toque aquí para elegir el producto", fontSize = 16.sp) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                )
                ExposedDropdownMenu(
                    expanded = menuProductoAbierto,
                    onDismissRequest = { menuProductoAbierto = false }
                ) {
                    // Each catalog entry shows its commercial name and active ingredient. An empty
                    // catalog leaves the menu with no items, so a new record cannot pass the
                    // product check. The suggested unit comes from the product's first use; a
                    // product with no uses or a blank unit falls back to L/ha.
                    productos.forEach { p ->
                        DropdownMenuItem(
                            text = { Text("${p.nombreComercial} · ${p.ingredienteActivo}",
                                         fontSize = 16.sp) },
                            onClick = {
                                seleccionado = p
                                // Sugerir la unidad que ya viene del producto; sigue siendo editable.
                                unidad = p.usos.firstOrNull()?.unidadDosis.orEmpty().ifBlank { "L/ha" }
                                menuProductoAbierto = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("¿Cuánta dosis por hectárea?", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // Dosis puede llevar decimales (1.5, 0,5...). Aceptamos dígitos y separadores.
            OutlinedTextField(
                value = dosisText,
                onValueChange = { dosisText = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                label = { Text("Dosis por hectárea", fontSize = 16.sp) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )

            // Unidad de la dosis; editable.
            Spacer(Modifier.height(8.dp))
            Text("Unidad", style = MaterialTheme.typography.labelMedium)
            // The unit menu's open state is remembered inside the Column. The options are a fixed
            // list, yet a loaded or suggested unit outside it still displays, because the field
            // shows unidad directly.
            var menuUnidadAbierto by remember { mutableStateOf(false) }
            val opciones = listOf("L/ha", "mL/ha", "g/ha", "kg/ha", "cc/ha")
            ExposedDropdownMenuBox(
                expanded = menuUnidadAbierto,
                onExpandedChange = { menuUnidadAbierto = it }
            ) {
                OutlinedTextField(
                    value = unidad, onValueChange = {}, readOnly = true, singleLine = true,
                    label = { Text("Unidad de la dosis", fontSize = 16.sp) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                )
                ExposedDropdownMenu(
                    expanded = menuUnidadAbierto,
                    onDismissRequest = { menuUnidadAbierto = false }
                ) {
                    // Choosing an option replaces whatever unit was suggested by the product or
                    // loaded from the record.
                    opciones.forEach { op ->
                        DropdownMenuItem(
                            text = { Text(op, fontSize = 16.sp) },
                            onClick = { unidad = op; menuUnidadAbierto = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("¿En cuántas hectáreas? (opcional)", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // The area is optional and never blocks saving. On save, commas become dots; blank or
            // malformed text such as "1.2.3" becomes null and is stored as no area.
            OutlinedTextField(
                value = areaText,
                onValueChange = { areaText = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                label = { Text("Hectáreas fumigadas", fontSize = 16.sp) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )

            Spacer(Modifier.height(12.dp))
            Text("¿Cuánto le costó en total? (opcional)", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // Only digits pass, so cost is always a whole number of pesos: "15000" is saved as
            // 15000.0, and a blank field is saved as null.
            OutlinedTextField(
                value = costoText,
                onValueChange = { costoText = it.filter { c -> c.isDigit() } },
                label = { Text("Costo en pesos", fontSize = 16.sp) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            Spacer(Modifier.height(12.dp))
            // Free text passed to the view model as typed; nothing here trims it or limits its
            // length.
            OutlinedTextField(
                value = notas,
                onValueChange = { notas = it },
                label = { Text("Nota (opcional)", fontSize = 16.sp) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2
            )

            // Only one message is kept at a time; each new assignment replaces the previous one.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(20.dp))
            // Validation runs in order: product first, then dose. The dose has commas turned into
            // dots and must be above zero, so "2,5" becomes 2.5 and is accepted, while "0,0" or ""
            // is rejected. onHecho re-enables the button. On success it pops the screen; on
            // failure it shows a retry message.
            Button(
                onClick = {
                    val producto = seleccionado
                    if (producto == null) {
                        // return@Button leaves only the onClick lambda, so nothing is saved and
                        // guardando is left as it was.
                        error = "Elija el producto que echó."; return@Button
                    }
                    val dosis = dosisText.replace(',', '.').toDoubleOrNull()
                    if (dosis == null || dosis <= 0.0) {
                        error = "Escriba la dosis que aplicó."; return@Button
                    }
                    error = null
                    guardando = true
                    val onHecho: (Boolean) -> Unit = { ok ->
                        guardando = false
                        if (ok) navController.popBackStack() else error = "No se pudo guardar. Intente de nuevo."
                    }
                    val orig = entidadOriginal
                    if (editando && orig != null) {
                        // Edición: la fecha se conserva.
                        vm.actualizar(
                            original = orig,
                            productoId = producto.id,
                            productoNombre = producto.nombreComercial,
                            dosisAplicada = dosis,
                            unidadDosis = unidad,
                            areaAplicadaHa = areaText.replace(',', '.').toDoubleOrNull(),
                            costoTotal = costoText.toDoubleOrNull(),
                            notas = notas,
                            alTerminar = onHecho
                        )
                    } else if (editando) {
                        // Se está editando pero el registro aún no carga: NO registrar como
                        // nuevo. Avisar.
                        guardando = false
                        // No view-model call is made on this path, so guardando is cleared by
                        // hand; otherwise the button would stay disabled with no callback to
                        // re-enable it.
                        error = "El registro aún se está cargando. Espere un momento."
                    } else {
                        // Alta: la fecha es hoy.
                        vm.guardar(
                            fecha = System.currentTimeMillis(),
                            productoId = producto.id,
                            productoNombre = producto.nombreComercial,
                            dosisAplicada = dosis,
                            unidadDosis = unidad,
                            areaAplicadaHa = areaText.replace(',', '.').toDoubleOrNull(),
                            costoTotal = costoText.toDoubleOrNull(),
                            notas = notas,
                            alTerminar = onHecho
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !guardando
            ) {
                // The label follows the same state as enabled, so the user sees "Guardando..."
                // exactly while the button is disabled.
                Text(
                    if (guardando) "Guardando..."
                    else if (editando) "GUARDAR CAMBIOS" else "GUARDAR REGISTRO",
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
            // Bottom space so the button does not sit flush against the end of the scrolled
            // content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
