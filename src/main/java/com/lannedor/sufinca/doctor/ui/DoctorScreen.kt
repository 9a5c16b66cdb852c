/*
 * Runs a photo diagnosis flow. It first checks for camera permission and then shows one sub-screen
 * for each DoctorUiState the view model exposes. On the capture screen, a CameraX preview and an
 * ImageCapture use case are bound to the screen's lifecycle. Each shot is saved as a JPEG in the
 * cache directory, decoded to a Bitmap and handed to the view model, which moves the state on to
 * analysis, result or error. The result screen can navigate to the calculator route, and both the
 * retry and "another photo" actions return to capture through reintentar. Permission is tracked
 * twice: an outer flag picks the branch, and the permission screen keeps its own copy plus whether
 * a request was answered.
 */
package com.lannedor.sufinca.doctor.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.doctor.DoctorUiState
import com.lannedor.sufinca.doctor.DoctorViewModel
import com.lannedor.sufinca.doctor.domain.ResultadoDiagnostico
import com.lannedor.sufinca.ui.theme.EcoFondo
import com.lannedor.sufinca.ui.theme.EcoFondoVerde
import com.lannedor.sufinca.ui.theme.EcoVerde
import com.lannedor.sufinca.ui.theme.EcoVerdeOscuro
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

/**
 * Pantalla del "Diagnóstico por foto": doctor de cultivos. Pide permiso de cámara,
 * captura la foto con CameraX, muestra el resultado y ofrece una salida directa a la
 * calculadora con el producto sugerido, si lo hay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoctorScreen(navController: NavController) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // DoctorViewModel survives recompositions and configuration changes.
    val viewModel: DoctorViewModel = viewModel()
    // Kept in a local val so the when below can smart-cast it and read estado.resultado,
    // estado.foto and estado.mensaje without re-reading the property.
    val estado = viewModel.uiState
    val contexto = LocalContext.current
    // Compose state, seeded from the system and set by the request's result, so a grant opens the capture.
    var permiso by remember { mutableStateOf(tienePermisoCamara(contexto)) }

    // The top bar's back arrow pops the navigation stack, so leaving the screen goes through the
    // NavController rather than the view model.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Diagnóstico por foto",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Volver",
                            tint = Color.White,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = EcoVerdeOscuro),
            )
        },
        containerColor = EcoFondo,
    ) { relleno ->
        Box(modifier = Modifier.fillMaxSize().padding(relleno)) {
            // The permission gate comes before the state: even when the state is Capturando, no
            // CameraX view is composed, and so nothing is bound, until the permission is granted.
            if (!permiso) {
                // Each request result is written into permiso. A grant swaps this screen for the
                // state-driven content, and a denial keeps the user here.
                PantallaPermisoCamara { permiso = it }
            } else {
                // Each state maps to one sub-screen. For a result whose productoSugeridoId is 7,
                // onCalcular navigates to "calculadora?productoId=7"; with null it navigates to
                // plain "calculadora". Both the result and error screens retry through
                // viewModel::reintentar.
                when (estado) {
                    is DoctorUiState.Capturando -> PantallaCaptura(
                        onFotoLista = viewModel::onFotoCapturada,
                        onError = viewModel::onErrorCaptura,
                    )
                    is DoctorUiState.Analizando -> PantallaAnalizando()
                    is DoctorUiState.Resultado -> PantallaResultado(
                        resultado = estado.resultado,
                        bitmap = estado.foto,
                        onCalcular = {
                            val productoId = estado.resultado.productoSugeridoId
                            val ruta = if (productoId != null) {
                                "calculadora?productoId=$productoId"
                            } else {
                                "calculadora"
                            }
                            navController.navigate(ruta)
                        },
                        onNuevaFoto = viewModel::reintentar,
                    )
                    is DoctorUiState.Error -> PantallaError(
                        mensaje = estado.mensaje,
                        onReintentar = viewModel::reintentar,
                    )
                }
            }
        }
    }
}

/**
 * Returns true only when the CAMERA permission is granted at the moment of the call. It seeds both
 * the outer flag and the permission screen's local flag.
 */
private fun tienePermisoCamara(contexto: Context): Boolean =
    ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

// ----- Permisos -----

@Composable
private fun PantallaPermisoCamara(onResultado: (Boolean) -> Unit) {
    val contexto = LocalContext.current
    // The safe cast gives null when the composition's context is not an Activity. The rationale
    // check then never runs, denegadoPermanente stays false, and the request button keeps showing.
    val actividad = contexto as? Activity
    // Local copy of the grant. Once it is true, the parent also flips permiso and removes this
    // screen, so the empty branch below is only visible briefly, if at all.
    var tienePermiso by remember { mutableStateOf(tienePermisoCamara(contexto)) }
    // Before the first request the rationale check is false too, so only an answered request counts.
    // Every answer is a write that redraws the screen, so the rationale check is read again after it.
    var pedido by remember { mutableStateOf(false, neverEqualPolicy()) }

    // The result callback updates the local flag and marks the request as answered before it
    // notifies the parent. This way this screen's own state is consistent for the redraw that the
    // parent's change may replace.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { concedido ->
        tienePermiso = concedido
        pedido = true
        // Propagates the answer to DoctorScreen's permiso. A true value makes the parent switch to
        // the camera content.
        onResultado(concedido)
    }

    // Permiso denegado de forma permanente: hay que enviar al usuario a Ajustes.
    val denegadoPermanente = pedido && actividad != null &&
        !ActivityCompat.shouldShowRequestPermissionRationale(actividad, Manifest.permission.CAMERA)

    // Centered column with an icon, an explanation and one action area. The action shown depends
    // on the three-way check at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = EcoVerde,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Necesitamos acceso a la cámara",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Para diagnosticar su cultivo necesitamos tomar una foto de la hoja o la " +
                "planta. La foto se analiza en su teléfono, sin internet, y no se comparte con " +
                "nadie.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Order matters. A grant hides every action. A permanent denial shows Settings
        // instructions instead of a button whose request would come back at once. Otherwise the
        // request button shows. Example: a first denial with the rationale check true shows the
        // button again; a denial where the rationale check is false after an answered request
        // shows the instructions.
        when {
            tienePermiso -> {}
            denegadoPermanente -> Text(
                text = "El permiso fue denegado. Para usar el doctor por foto, actívelo en:\n" +
                    "Ajustes del teléfono → Aplicaciones → Su Finca → Permisos → Cámara.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            else -> Button(
                onClick = { launcher.launch(Manifest.permission.CAMERA) },
                colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
            ) { Text("Permitir uso de la cámara") }
        }
    }
}

// ----- Captura -----

@Composable
private fun PantallaCaptura(
    onFotoLista: (Bitmap) -> Unit,
    onError: (String) -> Unit,
) {
    val contexto = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that the same ImageCapture instance bound in vincularCamara is the one
    // tomarFoto uses. A fresh instance per recomposition would be an unbound use case.
    // MINIMIZE_LATENCY trades image quality for a faster shot.
    val capturaImagen = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs when the view is created, not on every recomposition. It requests the
        // process camera provider and binds once the future completes. The callback runs on the
        // main executor and captures lifecycleOwner and onError from that first composition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val vistaPrevia = PreviewView(ctx).apply {
                    // FILL_CENTER scales the preview to cover the whole view and crops the edges
                    // that do not fit.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                val futuroCamara = ProcessCameraProvider.getInstance(ctx)
                futuroCamara.addListener(
                    { vincularCamara(futuroCamara, lifecycleOwner, capturaImagen, vistaPrevia, onError) },
                    ContextCompat.getMainExecutor(ctx),
                )
                vistaPrevia
            },
        )

        // Guía corta de encuadre sobre el visor.
        Text(
            text = "Enfoque la hoja o la parte afectada de la planta",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 32.dp, end = 32.dp, top = 24.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )

        // Each tap calls tomarFoto with the remembered ImageCapture. Every call creates its own
        // timestamped file, so separate taps never write the same path.
        Button(
            onClick = { tomarFoto(contexto, capturaImagen, onFotoLista, onError) },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 40.dp)
                .size(84.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
        ) {
            Icon(
                imageVector = Icons.Filled.CameraAlt,
                contentDescription = "Tomar foto",
                tint = Color.White,
                modifier = Modifier.size(36.dp),
            )
        }
    }
}

/** Vincula la vista previa y la captura al ciclo de vida de la pantalla (cámara trasera). */
private fun vincularCamara(
    futuro: ListenableFuture<ProcessCameraProvider>,
    lifecycleOwner: LifecycleOwner,
    capturaImagen: ImageCapture,
    vistaPrevia: PreviewView,
    onError: (String) -> Unit,
) {
    // Any exception here, including one from binding, is reported through onError. This moves the
    // view model to its error state, which offers a retry.
    try {
        // get() runs inside the future's listener, so the future has already completed and the
        // call returns without waiting.
        val proveedor = futuro.get()
        val previa = Preview.Builder().build().also {
            it.setSurfaceProvider(vistaPrevia.surfaceProvider)
        }
        // Clears use cases bound earlier to the process-wide provider, so this binding holds only
        // this preview and this capture. That matters when the view is recreated after a retry.
        proveedor.unbindAll()
        // Ties the camera to lifecycleOwner, so it starts and stops with the screen. A device
        // without a back camera makes this throw, which lands in the catch below.
        proveedor.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            previa,
            capturaImagen,
        )
    } catch (_: Exception) {
        // Si la cámara no puede vincularse, se muestra el error con su reintento.
        onError("No se pudo abrir la cámara. Inténtelo de nuevo.")
    }
}

/** Captura una foto a un archivo temporal en caché y la entrega decodificada. */
private fun tomarFoto(
    contexto: Context,
    capturaImagen: ImageCapture,
    onFotoLista: (Bitmap) -> Unit,
    onError: (String) -> Unit,
) {
    // The file name takes the current milliseconds, so a tap at 12345 ms writes doctor_12345.jpg
    // in the app's cache directory.
    val archivo = File(contexto.cacheDir, "doctor_${System.currentTimeMillis()}.jpg")
    val opciones = ImageCapture.OutputFileOptions.Builder(archivo).build()

    // The callbacks run on the main executor, so onFotoLista and onError reach the view model on
    // the main thread.
    capturaImagen.takePicture(
        opciones,
        ContextCompat.getMainExecutor(contexto),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(salida: ImageCapture.OutputFileResults) {
                // Decodes at full resolution. It returns null when the file cannot be read, is
                // not a decodable image or does not fit in memory, and that case goes through the
                // same error path as a failed capture.
                val bitmap = try { BitmapFactory.decodeFile(archivo.absolutePath) } catch (e: OutOfMemoryError) { null }
                // The decoded bitmap is all the screen keeps, so the file goes at once.
                archivo.delete()
                // Only a successfully decoded bitmap goes on to the view model. Any other outcome
                // uses the same retry message path.
                if (bitmap != null) {
                    onFotoLista(bitmap)
                } else {
                    onError("No se pudo leer la foto tomada. Inténtelo de nuevo.")
                }
            }

            // A failed capture deletes whatever may have been written and reports a fixed message.
            // The exception's details are not passed on.
            override fun onError(excepcion: ImageCaptureException) {
                // delete() just returns false when the file was never created, and that result is
                // ignored.
                archivo.delete()
                onError("No se pudo tomar la foto. Inténtelo de nuevo.")
            }
        },
    )
}

// ----- Análisis -----

@Composable
private fun PantallaAnalizando() {
    // No progress value is given to the indicator, so it animates without end until the view model
    // leaves the analysis state.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Analizando la foto…",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = EcoVerde,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Esto puede tardar unos segundos. El análisis se hace en su teléfono.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

// ----- Resultado -----

@Composable
private fun PantallaResultado(
    resultado: ResultadoDiagnostico,
    bitmap: Bitmap,
    onCalcular: () -> Unit,
    onNuevaFoto: () -> Unit,
) {
    // The column scrolls because the 220 dp photo plus the cards and buttons can be taller than
    // the screen. Since padding comes after verticalScroll, the padding scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // La foto que se analizó, como confirmación visual para el agricultor.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Foto analizada de la planta",
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )

        // Only a concluyente result shows the crop, the diagnosis, the confidence and the
        // calculator button. Otherwise only the recomendacion is shown, with no diagnosis or
        // product route.
        if (resultado.concluyente) {
            // Cultivo identificado: muestra qué reconoció y su diagnóstico.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EcoFondoVerde),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The sana flag picks both the icon and its tint: a green check for a
                        // healthy plant, an orange warning otherwise.
                        Icon(
                            imageVector = if (resultado.sana) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                            contentDescription = null,
                            tint = if (resultado.sana) EcoVerde else Color(0xFFE8930C),
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = resultado.cultivo,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = resultado.diagnostico,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = EcoVerdeOscuro,
                    )
                    Spacer(Modifier.height(4.dp))
                    // confianza is shown as a fraction times 100, cut down by toInt. For 0.876
                    // this gives 87.6, which becomes 87, so the text is "Confianza: 87 %".
                    Text(
                        text = "Confianza: ${(resultado.confianza * 100).toInt()} %",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(text = resultado.recomendacion, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // The advisory card appears only in the conclusive branch, right above the action that
            // leads to a product calculation.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
            ) {
                Text(
                    text = "Este diagnóstico es orientativo. Ante dudas, consulte a un técnico agrícola.",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Button(
                onClick = onCalcular,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
            ) { Text("Calcular fertilizante sugerido") }
        } else {
            // Cultivo no identificado: sin falso positivo.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.HelpOutline,
                            contentDescription = null,
                            tint = Color(0xFFE8930C),
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = "No pude identificar la planta",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = EcoVerdeOscuro,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(text = resultado.recomendacion, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Shown in both branches, so every result can go back to capture through the view model's
        // reintentar.
        OutlinedButton(onClick = onNuevaFoto, modifier = Modifier.fillMaxWidth()) {
            Text("Tomar otra foto")
        }
    }
}

// ----- Error -----

@Composable
private fun PantallaError(mensaje: String, onReintentar: () -> Unit) {
    // Shows the message given to the error state, such as the camera or capture messages sent from
    // this screen. Its button retries through the same reintentar as the result screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = mensaje,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onReintentar,
            colors = ButtonDefaults.buttonColors(containerColor = EcoVerde),
        ) { Text("Tomar otra foto") }
    }
}
