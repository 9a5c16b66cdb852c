/*
 * Renders a Compose form that creates a lot when loteId is null or edits an existing one, and
 * keeps every field in remembered state. In edit mode a LaunchedEffect copies the first lot
 * emitted by LotesViewModel into those fields once. The GPS button checks location permission and,
 * if it is missing, requests it through an activity-result launcher. It then calls
 * obtenerUbicacion, whose callbacks write latitud and longitud or an error message back into
 * state. Saving validates the name and hectares, passes all values to guardarLote in a coroutine
 * and pops the back stack once that call returns.
 */
package com.lannedor.sufinca.lotes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/** Edad máxima de una lectura cacheada para aceptarla sin volver a medir. */
private const val EDAD_MAXIMA_ULTIMA_MS = 300_000L

/** Tiempo máximo de espera de una lectura GPS nueva. */
private const val TIMEOUT_LECTURA_GPS_MS = 15_000L

/** Cultivos sugeridos para el campo de cultivo. */
private val CultivosSugeridos = listOf("Café", "Plátano", "Maíz", "Arroz", "Cacao")

/**
 * Formulario para crear (loteId == null) o editar (loteId != null) un lote.
 * El permiso de ubicación se pide solo cuando se toca el botón de GPS.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoteFormScreen(
    navController: NavController,
    loteId: Long?
) {
    // Used for the permission checks and to reach the LocationManager inside obtenerUbicacion.
    val context = LocalContext.current
    // viewModel() with no key returns the instance held by the nearest ViewModelStoreOwner and
    // creates it on first use.
    val model: LotesViewModel = viewModel()
    // Tied to this composition, so the save coroutine launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    var nombre by remember { mutableStateOf("") }
    var cultivo by remember { mutableStateOf("") }
    // Hectares stay as raw text so partial input such as "1," can be typed; the text is parsed
    // only during validation and save.
    var hectareasTexto by remember { mutableStateOf("") }
    var notas by remember { mutableStateOf("") }
    // Null until a GPS reading or a loaded lot supplies a value; the code here always sets
    // latitude and longitude together.
    var latitud by remember { mutableStateOf<Double?>(null) }
    var longitud by remember { mutableStateOf<Double?>(null) }
    // A single message shown above the save button; while it is set, the name and hectares fields
    // can also switch to error styling.
    var error by remember { mutableStateOf<String?>(null) }
    var expandidoCultivo by remember { mutableStateOf(false) }
    // True while obtenerUbicacion is pending; it disables the GPS button and swaps its label.
    var buscandoUbicacion by remember { mutableStateOf(false) }
    // Set by the first save, so a second tap before it ends saves nothing more.
    var guardando by remember { mutableStateOf(false) }

    // Ficha de la finca: todos opcionales.
    var tipoSuelo by remember { mutableStateOf<String?>(null) }
    var riego by remember { mutableStateOf<String?>(null) }
    var pendiente by remember { mutableStateOf<String?>(null) }
    var historial by remember { mutableStateOf("") }
    // Oculta por defecto; se despliega con el botón.
    var mostrarFicha by remember { mutableStateOf(false) }

    val editando = loteId != null

    // En edición, precarga los datos existentes del lote en el primer emit
    // (o se queda vacío en creación: loteId == null no entra al if).
    LaunchedEffect(loteId) {
        // In creation mode the empty defaults above are kept.
        if (loteId == null) return@LaunchedEffect
        // firstOrNull takes only the first emission and stops collecting, so later database
        // updates never overwrite what the user is typing; a null result leaves the form empty.
        val existente = model.observarLote(loteId).firstOrNull() ?: return@LaunchedEffect
        nombre = existente.nombre
        cultivo = existente.cultivo
        // The Double is shown through toString, so 1.5 becomes "1.5", which hectareasValidas
        // accepts.
        hectareasTexto = existente.hectareas.toString()
        notas = existente.notas
        latitud = existente.latitud
        longitud = existente.longitud
        tipoSuelo = existente.tipoSuelo
        riego = existente.riego
        pendiente = existente.pendiente
        historial = existente.historial
        // The ficha section opens on load only when some ficha field holds data, for example a
        // riego value or a non-blank historial.
        mostrarFicha = existente.tipoSuelo != null || existente.riego != null
            || existente.pendiente != null || existente.historial.isNotBlank()
    }

    // Pide el permiso de ubicación y, si se concede, toma el GPS.
    val launcherPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        val concedido = permisos[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permisos[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Granting either fine or coarse location counts; if both are denied, only the message is
        // set and no lookup starts.
        if (!concedido) {
            error = "Sin permiso de ubicación no se puede tomar el GPS."
        } else {
            // Same lookup as the button's already-granted branch, reached here only after the user
            // grants permission in the system dialog.
            buscandoUbicacion = true
            obtenerUbicacion(
                context = context,
                onExito = { ubicacion ->
                    latitud = ubicacion.latitude
                    longitud = ubicacion.longitude
                    buscandoUbicacion = false
                },
                onFallo = {
                    error = "No se pudo obtener la ubicación. Revisa el GPS."
                    buscandoUbicacion = false
                }
            )
        }
    }

    // The back button pops without saving, so values typed into this form are discarded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (editando) "Editar lote" else "Nuevo lote") },
                navigationIcon = {
                    TextButton(onClick = { navController.popBackStack() }) { Text("Atrás") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Turns red only when some error exists and the name is blank, so an untouched form is
            // not flagged before the first save attempt.
            OutlinedTextField(
                value = nombre,
                onValueChange = { nombre = it },
                label = { Text("Nombre del lote") },
                placeholder = { Text("Ej: Lote de arriba") },
                modifier = Modifier.fillMaxWidth(),
                isError = error != null && nombre.isBlank(),
                singleLine = true
            )

            // Cultivo con sugerencias; se puede escribir otro.
            ExposedDropdownMenuBox(
                expanded = expandidoCultivo,
                onExpandedChange = { expandidoCultivo = it }
            ) {
                // readOnly = false lets the user type a crop that is not in CultivosSugeridos;
                // menuAnchor positions the dropdown against this field.
                OutlinedTextField(
                    value = cultivo,
                    onValueChange = { cultivo = it },
                    readOnly = false,
                    label = { Text("Cultivo (ej: Café)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandidoCultivo)
                    }
                )
                ExposedDropdownMenu(
                    expanded = expandidoCultivo,
                    onDismissRequest = { expandidoCultivo = false }
                ) {
                    // Picking a suggestion replaces the whole typed text and closes the menu.
                    CultivosSugeridos.forEach { opcion ->
                        DropdownMenuItem(
                            text = { Text(opcion) },
                            onClick = {
                                cultivo = opcion
                                expandidoCultivo = false
                            }
                        )
                    }
                }
            }

            // Flags the field whenever an error is showing and the text fails hectareasValidas,
            // the same rule the save button applies.
            OutlinedTextField(
                value = hectareasTexto,
                onValueChange = { hectareasTexto = it },
                label = { Text("Hectáreas (área aproximada)") },
                placeholder = { Text("Ej: 1,5") },
                modifier = Modifier.fillMaxWidth(),
                isError = error != null && !hectareasValidas(hectareasTexto),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                singleLine = true
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clears any earlier message, then checks whether fine or coarse permission is
                // already held; if neither is, the launcher asks for both and the lookup continues
                // in its callback.
                OutlinedButton(
                    onClick = {
                        error = null
                        val yaConcedido =
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED
                        if (!yaConcedido) {
                            launcherPermiso.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        } else {
                            buscandoUbicacion = true
                            // Both callbacks reset buscandoUbicacion, so the button is enabled
                            // again whether the lookup succeeds or fails.
                            obtenerUbicacion(
                                context = context,
                                onExito = { ubicacion ->
                                    latitud = ubicacion.latitude
                                    longitud = ubicacion.longitude
                                    buscandoUbicacion = false
                                },
                                onFallo = {
                                    error = "No se pudo obtener la ubicación. Revisa el GPS."
                                    buscandoUbicacion = false
                                }
                            )
                        }
                    },
                    enabled = !buscandoUbicacion,
                    modifier = Modifier.weight(1f)
                ) { Text(if (buscandoUbicacion) "Buscando GPS..." else "Tomar ubicación GPS") }
            }

            // Solo se muestra si ya hay un valor capturado: no bloquea nada,
            // el lote se puede guardar sin ubicación.
            val latitudActual = latitud
            val longitudActual = longitud
            // Reading the state into locals first allows the smart cast to Double here, which
            // delegated state properties do not allow.
            if (latitudActual != null && longitudActual != null) {
                // Each coordinate is printed with six decimals, so 4.5 shows as 4.500000.
                Text(
                    text = "GPS: ${"%.6f".format(latitudActual)}, ${"%.6f".format(longitudActual)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            OutlinedTextField(
                value = notas,
                onValueChange = { notas = it },
                label = { Text("Notas") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )

            // Toggling only hides the ficha fields; their values stay in state and are still
            // passed to guardarLote.
            OutlinedButton(
                onClick = { mostrarFicha = !mostrarFicha },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (mostrarFicha) "Ocultar ficha de la finca" else "Ficha de la finca") }

            if (mostrarFicha) {
                // Each selector receives the current choice and writes the picked option back into
                // the matching state variable.
                SelectorFicha(
                    pregunta = "¿Cómo es la tierra?",
                    opciones = TiposSuelo,
                    seleccionado = tipoSuelo,
                    onElegir = { tipoSuelo = it }
                )
                SelectorFicha(
                    pregunta = "¿Cómo le llega el agua?",
                    opciones = Riegos,
                    seleccionado = riego,
                    onElegir = { riego = it }
                )
                SelectorFicha(
                    pregunta = "¿El terreno es…?",
                    opciones = Pendientes,
                    seleccionado = pendiente,
                    onElegir = { pendiente = it }
                )
                OutlinedTextField(
                    value = historial,
                    onValueChange = { historial = it },
                    label = { Text("Historial (editable luego)") },
                    placeholder = { Text("Ej: qué se sembró antes") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )
            }

            // Shows whichever message was set last, whether it came from validation or from the
            // location lookup.
            error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(Modifier.height(8.dp))

            Button(
                onClick = {
                    error = null
                    val hectareas = hectareasTexto.replace(',', '.').toDoubleOrNull()
                    when {
                        // The checks run in order, so with a blank name and bad hectares only the
                        // name message is shown.
                        nombre.isBlank() -> error = "El nombre del lote es obligatorio."
                        // The comma is turned into a dot first: "1,5" parses to 1.5 and passes,
                        // while "0" and "abc" fail here.
                        hectareas == null || hectareas <= 0 ->
                            error = "Las hectáreas deben ser un número mayor que 0."
                        else -> if (!guardando) scope.launch {
                            // editando tells guardarLote whether loteId names an existing lot; the
                            // arguments are positional, so their order must match guardarLote's
                            // parameter list.
                            model.guardarLote(
                                editando,
                                loteId, nombre, cultivo, hectareas, latitud, longitud, notas,
                                tipoSuelo, riego, pendiente, historial
                            )
                            // Runs only after guardarLote returns inside this coroutine, so the
                            // previous screen appears once the save call has finished.
                            navController.popBackStack()
                        }.also { guardando = true }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (editando) "Guardar cambios" else "Crear lote") }
        }
    }
}

/** Las hectáreas son válidas si el texto es un número mayor que 0 (acepta coma decimal). */
private fun hectareasValidas(texto: String): Boolean {
    val valor = texto.replace(',', '.').toDoubleOrNull()
    // Zero and negative numbers are rejected, as well as any unparsable text.
    return valor != null && valor > 0.0
}

/**
 * Obtiene la ubicación del dispositivo:
 *
 * 1. Una lectura cacheada *reciente* (no más vieja que [EDAD_MAXIMA_ULTIMA_MS])
 *    se acepta sin volver a medir.
 * 2. Si no hay nada reciente, se pide una lectura única
 *    ([LocationManager.requestSingleUpdate]) al primer proveedor activo, con un
 *    vencimiento de [TIMEOUT_LECTURA_GPS_MS]. Si vence, el proveedor se
 *    desactiva o algo falla, se avisa por [onFallo].
 */
private fun obtenerUbicacion(
    context: Context,
    onExito: (Location) -> Unit,
    onFallo: () -> Unit
) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS comes before network in this list, so when both are enabled the fresh request below goes
    // to GPS; providers that are switched off are dropped here.
    val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { manager.isProviderEnabled(it) }

    // With no enabled provider there is nothing to ask, so failure is reported at once, before
    // this function returns.
    if (proveedores.isEmpty()) {
        onFallo()
        return
    }

    // La lectura cacheada más fresca entre proveedores, si no es más vieja
    // que [EDAD_MAXIMA_ULTIMA_MS].
    val ahora = System.currentTimeMillis()
    // Readings with time 0 are skipped; under the five-minute limit a reading 200 s old is kept
    // and one 400 s old is dropped, and among the survivors the newest wins.
    val mejorCache = proveedores
        .mapNotNull { manager.getLastKnownLocation(it) }
        .filter { it.time > 0L && ahora - it.time <= EDAD_MAXIMA_ULTIMA_MS }
        .maxByOrNull { it.time }
    // A cached hit calls onExito synchronously on the caller's thread, with no listener
    // registered.
    if (mejorCache != null) {
        onExito(mejorCache)
        return
    }

    // Sin lectura reciente: una lectura única con vencimiento propio. La
    // primera muestra que responda (o el primer fallo de proveedor) concluye la
    // operación; el vencimiento garantiza que siempre termina.
    try {
        // The timeout and the listener both run on the main looper, so concluido is only touched
        // on that thread.
        val handler = Handler(Looper.getMainLooper())
        // Guards against delivering two outcomes: whichever of a reading, a provider loss or the
        // timeout comes first sets it, and the others then return early.
        var concluido = false
        // lateinit lets the timeout Runnable refer to the listener, which is created after it.
        lateinit var listener: LocationListener
        val vencimiento = Runnable {
            if (!concluido) {
                concluido = true
                // Unregistering cancels the pending request; concluido already blocks any late
                // callback.
                manager.removeUpdates(listener)
                onFallo()
            }
        }
        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (concluido) return
                concluido = true
                // Cancels the pending timeout so it cannot report failure after a successful
                // reading.
                handler.removeCallbacks(vencimiento)
                manager.removeUpdates(this)
                onExito(location)
            }

            // Status changes are ignored; only a reading, a disabled provider or the timeout ends
            // the wait.
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            // Losing the provider mid-wait counts as failure, for example when the user turns GPS
            // off while the button shows the searching label.
            override fun onProviderDisabled(provider: String) {
                if (concluido) return
                concluido = true
                handler.removeCallbacks(vencimiento)
                manager.removeUpdates(this)
                onFallo()
            }
        }
        // Posted before the request so the timeout covers the whole wait: if no reading arrives
        // within 15 seconds, vencimiento reports failure.
        handler.postDelayed(vencimiento, TIMEOUT_LECTURA_GPS_MS)
        // Only the first enabled provider is asked; with GPS on, network is not used for the fresh
        // reading even if GPS cannot get a fix.
        manager.requestSingleUpdate(
            proveedores.first(), listener, Looper.getMainLooper()
        )
    } catch (e: Exception) {
        // An exception while setting up the request, such as a SecurityException when location
        // permission is not held, is reported through onFallo.
        onFallo()
    }
}
