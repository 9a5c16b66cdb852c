/*
 * Checks the plot's satellite view and the helper that builds its map style. The screen tests open
 * a plot with or without GPS, and then either go to the form or find the MapView, wait for its
 * style and check the plot marker, the base layers, the camera and the mode chips. The modes that
 * need an instance id only show an explanation dialog and leave "Mapa" selected.
 * SateliteEstiloTest calls SateliteEstilo directly on the JVM with a fixed instant, checking the
 * tile URL template and its time window, and the style JSON with a blank id and with a set one.
 */
package com.lannedor.sufinca.satelite

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.esperarTexto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 24 from the plot's screen (this build has no Copernicus instance id). */
@RunWith(RobolectricTestRunner::class)
class SateliteScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)

    /**
     * Seeds a plot with the given coordinates, opens it and scrolls to the satellite entry; null
     * coordinates make a plot with no GPS.
     */
    private fun abrir(latitud: Double?, longitud: Double?) {
        compose.esperarTexto("Mis lotes")
        runBlocking { (compose.activity.application as SuFincaApp).loteRepository.guardar("Potrero", "Pasto", 2.0, latitud, longitud, "") }
        compose.esperarTexto("Potrero")
        compose.onNodeWithText("Potrero").performClick()
        compose.esperarTexto("Vista satelital")
        compose.onNodeWithText("Vista satelital").performScrollTo().performClick()
    }

    /**
     * Depth-first search of the view tree, returning the first MapView found, or null if there is
     * none.
     */
    private fun mapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun sinGpsLlevaAlFormulario() {
        abrir(null, null)
        compose.esperarTexto("Este lote no tiene GPS registrado.")
        // With no GPS, the button leads to the plot form in edit mode, where the fix can be added.
        compose.onNodeWithText("Agregar GPS al lote").performClick()
        compose.esperarTexto("Guardar cambios")
        compose.onNodeWithText("Editar lote").assertExists()
    }

    @Test
    fun conGpsCentraElMapaYCambiaDeModo() {
        abrir(4.6, -74.1)
        compose.esperarTexto("Foto del satélite sin activar", substring = true)
        var mapa: MapLibreMap? = null
        compose.runOnUiThread { mapView(compose.activity.window.decorView)!!.getMapAsync { mapa = it } }
        // the map comes by a plain post to the main looper, which waitUntil alone does not run
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); mapa?.style != null }
        val estilo = mapa!!.style!!
        // The plot source holds a single point at the plot's coordinates, in longitude-latitude
        // order.
        assertEquals(Point.fromLngLat(-74.1, 4.6), (estilo.getSource(SateliteEstilo.ID_FUENTE_LOTE) as GeoJsonSource).geometry)
        assertTrue(estilo.getLayer(SateliteEstilo.ID_CAPA_LOTE) != null && estilo.getSource(SateliteEstilo.ID_CAPA_OSM) != null)
        // No color satellite layer exists, since the style here was built without an instance id.
        assertNull(estilo.getLayer(SateliteEstilo.ID_CAPA_COLOR))
        val camara = mapa!!.cameraPosition!!
        assertEquals(listOf(4.6, -74.1, SateliteEstilo.ZOOM_INICIAL), listOf(camara.target.latitude, camara.target.longitude, camara.zoom))
        compose.onNodeWithText("© OpenStreetMap").assertExists()

        // Both satellite modes need an instance id, so each tap shows the activation dialog and
        // leaves "Mapa" selected.
        for (chip in listOf("Satélite", "Salud del pasto")) {
            compose.onNodeWithText(chip).performClick()
            compose.esperarTexto("Activa la foto del satélite (gratis)")
            compose.onNodeWithText("Mapa").assertIsSelected()
            compose.onNodeWithText("Entendido").performClick()
            compose.onNodeWithText("Activa la foto del satélite (gratis)").assertDoesNotExist()
        }
        // The pasture health legend never appears, because no satellite mode was switched on.
        compose.onNodeWithText("Pasto sano").assertDoesNotExist()
    }
}

/** SateliteEstilo: the Sentinel-2 tile URLs, their time window and the style with and without an instance id. */
class SateliteEstiloTest {
    // 2024-03-01T00:30:00Z
    private val dia = 1709253000000L

    @Test
    fun ventanaDe180DiasEnUtc() {
        // The window is "start/end" in UTC and ends on the UTC day of the fixed instant.
        assertEquals("2023-09-03/2024-03-01", SateliteEstilo.intervaloTiempo(dia))
        val url = SateliteEstilo.urlWmts("abc-123", "NDVI", dia)
        assertTrue(url, url.startsWith("https://sh.dataspace.copernicus.eu/ogc/wmts/abc-123?SERVICE=WMTS&REQUEST=GetTile"))
        // The {z}, {y} and {x} placeholders stay literal, for the map library to fill in for each
        // tile.
        assertTrue(url, url.contains("&LAYER=NDVI&") && url.contains("TILEMATRIX={z}&TILEROW={y}&TILECOL={x}"))
        // The URL ends with the same time window and a cloud-cover limit of 20.
        assertTrue(url, url.endsWith("&TIME=2023-09-03/2024-03-01&MAXCC=20"))
    }

    private fun estilo(id: String) = JsonParser.parseString(SateliteEstilo.estiloJson(id)).asJsonObject

    @Test
    fun estiloConYSinInstancia() {
        // Both an empty and a whitespace-only id count as no instance: only the osm source and one
        // layer.
        for (vacio in listOf("", "  ")) {
            val e = estilo(vacio)
            assertEquals(setOf("osm"), e.getAsJsonObject("sources").keySet())
            assertEquals(1, e.getAsJsonArray("layers").size())
        }
        val e = estilo("abc-123")
        // Version 8 is the map style specification version the style declares.
        assertEquals(8, e.get("version").asInt)
        val capas = e.getAsJsonArray("layers").map { it.asJsonObject }
        assertEquals(listOf("osm", "s2color", "s2ndvi"), capas.map { it.get("id").asString })
        // Both satellite layers start fully transparent, so the map looks like plain OSM until a
        // mode is chosen.
        capas.drop(1).forEach { assertEquals(0, it.getAsJsonObject("paint").get("raster-opacity").asInt) }
        val ndvi: JsonObject = e.getAsJsonObject("sources").getAsJsonObject("s2ndvi")
        // The NDVI tiles are only requested from zoom 7 upward.
        assertEquals(7, ndvi.get("minzoom").asInt)
        assertTrue(ndvi.getAsJsonArray("tiles")[0].asString.contains("/abc-123?") )
        // In the order Modo.values() returns, the first mode needs no instance id and the other
        // two do.
        assertEquals(listOf(false, true, true), SateliteEstilo.Modo.values().map { SateliteEstilo.necesitaCopernicus(it) })
    }
}
