/*
 * Shows the check for whether spraying can go ahead. The user types wind, temperature and humidity
 * and sets two rain switches, or asks for their location so the view model can fill the fields.
 * The view model then produces a colour-coded verdict. All state lives in SemaforoViewModel's
 * uiState: the screen only renders it and forwards every edit and tap to the view model. When
 * uiState sets solicitarPermisoUbicacion, a card offers a button. That button calls
 * permisoSolicitado, then launches the system permission request, and the launcher sends the
 * result to onPermisoUbicacionConcedido or onPermisoUbicacionDenegado. The result card colours the
 * overall level and each condition through colorDe.
 */
package com.lannedor.sufinca.semaforo

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.semaforo.domain.SemaforoEngine.Nivel
import com.lannedor.sufinca.ui.theme.EcoFondo
import com.lannedor.sufinca.ui.theme.EcoFondoVerde
import com.lannedor.sufinca.ui.theme.EcoVerde
import com.lannedor.sufinca.ui.theme.EcoVerdeOscuro
import com.lannedor.sufinca.ui.theme.SemaforoRojo
import com.lannedor.sufinca.ui.theme.SemaforoVerde

/**
 * Semáforo de aplicación: el agricultor escribe viento, temperatura y humedad, o toca
 * "Usar mi ubicación" para que el GPS y el clima en línea los llenen, y ve si puede fumigar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SemaforoScreen(navController: NavController) {
    // The typed values live in the view model, so they survive recomposition and configuration
    // changes for this screen entry.
    val vm: SemaforoViewModel = viewModel()
    val ui by vm.uiState.collectAsState()

    // El diálogo del sistema responde aquí; el view model sigue con el GPS o explica la negativa.
    val lanzadorPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) vm.onPermisoUbicacionConcedido() else vm.onPermisoUbicacionDenegado()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Semáforo de fumigación", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = EcoVerdeOscuro),
            )
        },
        containerColor = EcoFondo,
    ) { relleno ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(relleno)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every tap goes straight to the view model. The screen does not check the permission
            // itself; it only reacts to solicitarPermisoUbicacion.
            OutlinedButton(onClick = vm::usarUbicacion, modifier = Modifier.fillMaxWidth()) {
                Text("Usar mi ubicación")
            }

            // The card shows only while the view model's state asks for permission.
            if (ui.solicitarPermisoUbicacion) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = EcoFondoVerde),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Para leer el clima de su finca, Su Finca necesita permiso de ubicación.")
                        // permisoSolicitado is called before the launch, so the view model learns
                        // of the request before the system dialog opens. Only ACCESS_FINE_LOCATION
                        // is requested, and the outcome returns through lanzadorPermiso.
                        Button(
                            onClick = {
                                vm.permisoSolicitado()
                                lanzadorPermiso.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
                        ) { Text("Dar permiso") }
                    }
                }
            }

            // The spinner follows the cargando flag and does not disable the fields or buttons
            // while it shows.
            if (ui.cargando) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator()
                    Text("Buscando su ubicación y el clima…")
                }
            }

            // The fields hold raw text rather than numbers, so partial input such as an empty
            // field or "1." survives while typing. Turning the text into values is left to the
            // view model.
            CampoNumero(ui.vientoTexto, vm::onVientoChange, "Viento (km/h)")
            CampoNumero(ui.temperaturaTexto, vm::onTemperaturaChange, "Temperatura (°C)")
            CampoNumero(ui.humedadTexto, vm::onHumedadChange, "Humedad relativa (%)")
            // Both rain switches write straight to the view model through their callbacks.
            FilaInterruptor("Está lloviendo ahora", ui.lluviaEnCurso, vm::onLluviaEnCursoChange)
            FilaInterruptor("Lluvia pronosticada en las próximas horas", ui.lluviaProxima, vm::onLluviaProximaChange)

            // Evaluation is done by the view model; the screen only shows ui.resultado once it is
            // non-null.
            Button(
                onClick = vm::evaluarManual,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
            ) { Text("Evaluar") }

            // The error and the result are independent, so both can appear at once, with the error
            // above the result card.
            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // The overall level is put into the text directly, and its colour comes from colorDe.
            ui.resultado?.let { res ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "Semáforo: ${res.nivel}",
                            color = colorDe(res.nivel),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        // Each condition gets its own coloured dot, so the user can see which
                        // input set the overall level.
                        res.condiciones.forEach { c ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("●", color = colorDe(c.nivel))
                                Text("${c.nombre}: ${c.valor}")
                            }
                        }
                        Text(res.recomendacion, fontWeight = FontWeight.SemiBold)
                        // Source, city and coordinates each appear only when the view model has
                        // filled them in.
                        ui.origenDatos?.let { Text("Datos: $it") }
                        ui.ciudadDetectada?.let { Text("Lugar: $it") }
                        ui.coordenadasTexto?.let { Text("Coordenadas: $it") }
                    }
                }
            }
        }
    }
}

/**
 * The decimal keyboard only suggests which keys to use; it does not block other characters.
 * singleLine keeps the Enter key from adding line breaks.
 */
@Composable
private fun CampoNumero(valor: String, alCambiar: (String) -> Unit, etiqueta: String) {
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        label = { Text(etiqueta) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/**
 * Only the Switch toggles; the label takes the remaining width through weight(1f) and is not
 * clickable.
 */
@Composable
private fun FilaInterruptor(texto: String, activo: Boolean, alCambiar: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(texto, modifier = Modifier.weight(1f))
        Switch(checked = activo, onCheckedChange = alCambiar)
    }
}

/**
 * The when covers the three levels with no else branch, so adding a level to Nivel stops
 * compilation until a colour is chosen here. NARANJA uses a literal colour value rather than a
 * theme constant.
 */
private fun colorDe(nivel: Nivel): Color = when (nivel) {
    Nivel.VERDE -> SemaforoVerde
    Nivel.NARANJA -> Color(0xFFE8930C)
    Nivel.ROJO -> SemaforoRojo
}
