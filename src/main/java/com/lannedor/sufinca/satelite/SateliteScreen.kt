/*
 * Shows a satellite view for one stored lote. It loads the lote from LotesViewModel and shows a
 * loading message or a missing-GPS message until coordinates exist, then renders a MapLibre map
 * centered on the lote with a mode selector and an NDVI legend. The selected mode lives in
 * SateliteScreen and flows down to MapaSatelite, which builds the style once from SateliteEstilo
 * and afterwards only toggles raster-layer opacity through aplicarModo. Chip taps on the Satélite
 * and Salud del pasto modes go through cambiarModo, which opens an activation card instead when
 * the build has no instance ID.
 */
package com.lannedor.sufinca.satelite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lannedor.sufinca.BuildConfig
import com.lannedor.sufinca.lotes.LotesViewModel
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

/** Mapa (fondo libre) + capa Sentinel-2 de Copernicus con 2 vistas: foto real y NDVI. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SateliteScreen(navController: NavController, loteId: Long) {
    val model: LotesViewModel = viewModel()
    // collectAsState starts at null, so the first frames always go through the loading branch
    // below until the flow emits.
    val lote by model.observarLote(loteId).collectAsState(initial = null)
    // The imagery modes are usable only when the build was given a non-blank instance ID. This
    // flag gates the default mode, the mode chips, the hint text and the attribution.
    val tieneCopernicus = BuildConfig.COPERNICUS_INSTANCE_ID.isNotBlank()
    // remember runs the initializer once, so the default is SATELITE with an ID and MAPA without
    // one. Later chip taps keep their choice across recompositions.
    var modo by remember {
        mutableStateOf(if (tieneCopernicus) SateliteEstilo.Modo.SATELITE else SateliteEstilo.Modo.MAPA)
    }
    // Set when a chip asks for a mode that needs Copernicus and the build has no ID; only the
    // card's own button clears it.
    var mostrarActivacion by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Vista satelital") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        val entidad = lote
        // Reading the delegated state into a local lets the branches test one stable value. The
        // order matters: null means still loading, then missing coordinates are handled, and only
        // then is the map shown.
        when {
            entidad == null -> Column(modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp)) {
                Text("Cargando lote…", style = MaterialTheme.typography.bodyLarge)
            }
            entidad.latitud == null || entidad.longitud == null -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Este lote no tiene GPS registrado.",
                    modifier = Modifier.padding(top = 32.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = "Sin las coordenadas no se puede centrar el mapa. Regístralas con «usar mi ubicación» al editar el lote.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // Opens the edit form for this same lote, passing its loteId as a query argument
                // in the route.
                Button(onClick = { navController.navigate("lote_form?loteId=$loteId") }) { Text("Agregar GPS al lote") }
            }
            else -> Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // --- Selector de vista ---
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
                    // The Mapa chip sets the mode directly and skips the Copernicus check that the
                    // other two chips go through.
                    ChipModo("Mapa", modo == SateliteEstilo.Modo.MAPA) { modo = SateliteEstilo.Modo.MAPA }
                    Spacer(Modifier.width(8.dp))
                    ChipModo("Satélite", modo == SateliteEstilo.Modo.SATELITE) {
                        // cambiarModo receives two lambdas: the first shows the activation card
                        // and the second commits the mode. Only one of them runs per tap.
                        cambiarModo(SateliteEstilo.Modo.SATELITE, tieneCopernicus, { mostrarActivacion = true }) { modo = SateliteEstilo.Modo.SATELITE }
                    }
                    Spacer(Modifier.width(8.dp))
                    ChipModo("Salud del pasto", modo == SateliteEstilo.Modo.NDVI) {
                        cambiarModo(SateliteEstilo.Modo.NDVI, tieneCopernicus, { mostrarActivacion = true }) { modo = SateliteEstilo.Modo.NDVI }
                    }
                }

                // --- Mapa ---
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The branch above already excluded null coordinates, so these non-null
                    // assertions hold.
                    MapaSatelite(latitud = entidad.latitud!!, longitud = entidad.longitud!!, modo = modo, modifier = Modifier.fillMaxSize())
                    // The card comes after the map inside the same Box, so it is drawn on top of
                    // it at the top center.
                    if (mostrarActivacion) {
                        TarjetaActivacion(
                            onCerrar = { mostrarActivacion = false },
                            modifier = Modifier.fillMaxWidth().padding(16.dp).align(Alignment.TopCenter),
                        )
                    }
                }

                // --- Leyenda (solo vista NDVI) ---
                if (modo == SateliteEstilo.Modo.NDVI) {
                    // The three dots label the NDVI view from dry soil to healthy pasture. They
                    // are fixed colors and are not read from the map style.
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PuntoLeyenda(Color(0xFF8B5A2B), "Suelo / seco")
                        Spacer(Modifier.width(12.dp))
                        PuntoLeyenda(Color(0xFFF0E68C), "Regular")
                        Spacer(Modifier.width(12.dp))
                        PuntoLeyenda(Color(0xFF145A28), "Pasto sano")
                    }
                }

                if (!tieneCopernicus) {
                    Text(
                        "Foto del satélite sin activar (gratis). Toca «Satélite» para ver cómo.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The imagery credit appears only when the instance ID is present, since only then
                // can the two imagery modes be selected.
                Text(
                    if (tieneCopernicus) "© OpenStreetMap · Imágenes: ESA Copernicus Sentinel-2" else "© OpenStreetMap",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * A thin wrapper so every mode chip shares the same FilterChip setup; the caller decides selection
 * by comparing that chip's mode with the current one.
 */
@Composable
private fun ChipModo(texto: String, seleccionado: Boolean, onClick: () -> Unit) {
    FilterChip(selected = seleccionado, onClick = onClick, label = { Text(texto) })
}

/**
 * One legend entry: a 12 dp filled circle followed by its label.
 */
@Composable
private fun PuntoLeyenda(color: Color, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(12.dp).background(color, CircleShape))
        Text(texto, modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Routes a mode change. If SateliteEstilo.necesitaCopernicus reports that the new mode needs
 * imagery and the build has no instance ID, onSinCopernicus runs instead of onOk. For example,
 * tapping Salud del pasto in a build without an ID shows the activation card and leaves modo
 * unchanged.
 */
private fun cambiarModo(
    nuevo: SateliteEstilo.Modo,
    tieneCopernicus: Boolean,
    onSinCopernicus: () -> Unit,
    onOk: () -> Unit,
) {
    if (SateliteEstilo.necesitaCopernicus(nuevo) && !tieneCopernicus) onSinCopernicus() else onOk()
}

/** Explica cómo activar el acceso gratis a las imágenes de Copernicus. */
@Composable
private fun TarjetaActivacion(onCerrar: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Activa la foto del satélite (gratis)", style = MaterialTheme.typography.titleMedium)
            Text(
                "1) Crea tu cuenta gratis en dataspace.copernicus.eu con usuario@correo.example.\n" +
                    "2) Crea una configuración Sentinel-2 L2A con las capas TRUE_COLOR y NDVI.\n" +
                    "3) Copia la ID de la configuración en el archivo local.properties de Su Finca " +
                    "como copernicusInstanceId=... y vuelve a compilar la app.",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Closing only hides the card and keeps the previous mode, so tapping the chip again
            // reopens it.
            TextButton(onClick = onCerrar, modifier = Modifier.align(Alignment.End)) { Text("Entendido") }
        }
    }
}

/**
 * Hosts a MapLibre MapView inside Compose. The view, map and style are kept in the remembered
 * EstadoMapa, so they survive recomposition. The style is built once in the AndroidView factory,
 * and later mode changes reach it only through aplicarModo.
 */
@Composable
private fun MapaSatelite(latitud: Double, longitud: Double, modo: SateliteEstilo.Modo, modifier: Modifier = Modifier) {
    val estado = remember { EstadoMapa() }
    // Turns true only inside the setStyle callback. It drives the spinner, the timeout and the
    // reapplication of the mode.
    var estiloListo by remember { mutableStateOf(false) }
    var sinConexion by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // MapView needs the host's start, resume, pause and stop calls. The observer forwards them
    // while this composable is present and is removed on dispose. Events that arrive before the
    // factory has created the view find a null mapView and are skipped.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> estado.mapView?.onStart()
                Lifecycle.Event.ON_RESUME -> estado.mapView?.onResume()
                Lifecycle.Event.ON_PAUSE -> estado.mapView?.onPause()
                Lifecycle.Event.ON_STOP -> estado.mapView?.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed on estiloListo: while it is false, this waits 15 seconds and then raises sinConexion.
    // If the style finishes first, the key change cancels the pending delay, so the flag is never
    // set.
    LaunchedEffect(estiloListo) {
        if (!estiloListo) {
            delay(15_000)
            if (!estiloListo) sinConexion = true
        }
    }

    // Al cambiar de vista, encender/apagar las capas ya cargadas (solo intercambio de opacidad, sin red).
    LaunchedEffect(modo, estiloListo) {
        // Before the style loads, estado.estilo is null and the effect returns early. Because
        // estiloListo is also a key, the effect runs again once loading finishes and applies the
        // mode then.
        val estilo = estado.estilo ?: return@LaunchedEffect
        aplicarModo(estilo, modo)
    }

    Box(modifier = modifier) {
        AndroidView(
            factory = { contexto ->
                MapLibre.getInstance(contexto)
                val vista = MapView(contexto)
                estado.mapView = vista
                vista.onCreate(null)
                vista.getMapAsync { mapa ->
                    estado.mapa = mapa
                    // The style JSON comes from SateliteEstilo with the build's instance ID.
                    // Everything inside this lambda runs only after the style has loaded.
                    mapa.setStyle(Style.Builder().fromJson(SateliteEstilo.estiloJson(BuildConfig.COPERNICUS_INSTANCE_ID))) { estilo ->
                        estado.estilo = estilo
                        // A single GeoJSON point marks the lote. Point.fromLngLat takes longitude
                        // first, which is the reverse of the LatLng used for the camera.
                        estilo.addSource(GeoJsonSource(SateliteEstilo.ID_FUENTE_LOTE, Point.fromLngLat(longitud, latitud)))
                        estilo.addLayer(
                            CircleLayer(SateliteEstilo.ID_CAPA_LOTE, SateliteEstilo.ID_FUENTE_LOTE).withProperties(
                                PropertyFactory.circleRadius(10f),
                                PropertyFactory.circleColor("#55962A"),
                                PropertyFactory.circleStrokeWidth(2f),
                                PropertyFactory.circleStrokeColor("#FFFFFF"),
                            ),
                        )
                        // The mode is applied here as well because the effect above may have run
                        // while estado.estilo was still null. estado.estilo is assigned before
                        // estiloListo flips, so the rerun effect also finds it.
                        aplicarModo(estilo, modo)
                        estiloListo = true
                    }
                    // The camera move is issued right after the style is requested, without
                    // waiting for it to load, and uses the initial zoom from SateliteEstilo.
                    mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitud, longitud), SateliteEstilo.ZOOM_INICIAL))
                }
                vista
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { estado.destruir() },
        )
        // The spinner covers the map until the style is ready.
        if (!estiloListo) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // The offline hint needs both flags, so it disappears on its own if the style loads after
        // the timeout has fired.
        if (sinConexion && !estiloListo) {
            Text(
                "El mapa no carga: revisa tu conexión a internet.",
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Enciende la capa que corresponde al modo y apaga la otra (opacidad 1 / 0).
private fun aplicarModo(style: Style, modo: SateliteEstilo.Modo) {
    (style.getLayer(SateliteEstilo.ID_CAPA_COLOR) as? RasterLayer)?.setProperties(PropertyFactory.rasterOpacity(if (modo == SateliteEstilo.Modo.SATELITE) 1f else 0f))
    (style.getLayer(SateliteEstilo.ID_CAPA_NDVI) as? RasterLayer)?.setProperties(PropertyFactory.rasterOpacity(if (modo == SateliteEstilo.Modo.NDVI) 1f else 0f))
}
