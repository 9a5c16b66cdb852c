package com.lannedor.sufinca.satelite

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Motor de estilos del mapa satelital. Genera la URL de teselas WMTS de
 * Copernicus y el estilo MapLibre (JSON de especificacion de estilo v8) con
 * el basemap OSM y, si hay instancia de Copernicus, las capas Sentinel-2
 * apiladas encima con `raster-opacity` en cero.
 */
object SateliteEstilo {

    enum class Modo { MAPA, SATELITE, NDVI }

    private const val BASE_WMTS = "https://sh.dataspace.copernicus.eu/ogc/wmts"

    /** Fuente GeoJSON del punto del lote. */
    const val ID_FUENTE_LOTE = "lote"

    /** Capa del punto del lote. */
    const val ID_CAPA_LOTE = "lote-punto"

    /**
     * Each ID_CAPA_* value is used both as a source id and as the id of the layer that draws that
     * source.
     */
    const val ID_CAPA_OSM = "osm"

    /** Capa Sentinel-2 en color verdadero. */
    const val ID_CAPA_COLOR = "s2color"

    /** Capa Sentinel-2 NDVI. */
    const val ID_CAPA_NDVI = "s2ndvi"

    /** Zoom minimo de las fuentes Sentinel-2. */
    const val MIN_ZOOM_SENTINEL = 7

    /**
     * 15.5 is above MIN_ZOOM_SENTINEL, so the Sentinel-2 sources already have tiles at the initial
     * zoom.
     */
    const val ZOOM_INICIAL = 15.5

    /**
     * Intervalo TIME del WMTS: ventana de 180 dias hacia atras hasta hoy (UTC),
     * con formato `inicio/fin`.
     */
    fun intervaloTiempo(hoyMillis: Long = System.currentTimeMillis()): String {
        val zonaUtc = TimeZone.getTimeZone("UTC")
        // A fixed US locale and UTC keep ASCII digits and the same day boundary on every device;
        // the formatter is built on each call.
        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zonaUtc }
        val hoy = Calendar.getInstance(zonaUtc).apply { timeInMillis = hoyMillis }
        val hace180Dias = Calendar.getInstance(zonaUtc).apply { timeInMillis = hoyMillis }
        // Calendar moves back across month and year boundaries, so the start date is always
        // exactly 180 calendar days before today.
        hace180Dias.add(Calendar.DAY_OF_YEAR, -180)
        return "${formato.format(hace180Dias.time)}/${formato.format(hoy.time)}"
    }

    /**
     * Devuelve la URL de teselas WMTS para la capa [capa] de la instancia
     * [instanceId].
     */
    fun urlWmts(instanceId: String, capa: String, hoyMillis: Long = System.currentTimeMillis()): String =
        "$BASE_WMTS/$instanceId" +
            "?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0" +
            "&LAYER=$capa" +
            "&STYLE=default&TILEMATRIXSET=PopularWebMercator256" +
            "&TILEMATRIX={z}&TILEROW={y}&TILECOL={x}&FORMAT=image/png" +
            "&TIME=${intervaloTiempo(hoyMillis)}&MAXCC=20"

    /**
     * Estilo MapLibre completo (JSON). El basemap OSM siempre presente; las
     * capas Sentinel-2 (TRUE_COLOR + NDVI) solo se agregan si [instanceId]
     * no esta en blanco.
     */
    fun estiloJson(instanceId: String): String {
        // An empty or whitespace-only id yields a style that has only the OSM basemap.
        val conCopernicus = instanceId.isNotBlank()

        val fuentes = buildString {
            append("\"$ID_CAPA_OSM\": {\"type\": \"raster\", ")
            append("\"tiles\": [\"https://tile.openstreetmap.org/{z}/{x}/{y}.png\"], ")
            append("\"tileSize\": 256, ")
            append("\"attribution\": \"© OpenStreetMap\"}")
            if (conCopernicus) {
                append(", \"$ID_CAPA_COLOR\": {\"type\": \"raster\", ")
                // The default hoyMillis sets the TIME window once, when the style is built; the
                // style keeps that window until estiloJson runs again.
                append("\"tiles\": [\"${urlWmts(instanceId, "TRUE_COLOR")}\"], ")
                // A tileSize of 256 matches the PopularWebMercator256 matrix set; below minzoom 7
                // no Sentinel-2 tiles are requested.
                append("\"tileSize\": 256, \"minzoom\": $MIN_ZOOM_SENTINEL, ")
                append("\"attribution\": \"© ESA Copernicus Sentinel-2\"}")
                append(", \"$ID_CAPA_NDVI\": {\"type\": \"raster\", ")
                append("\"tiles\": [\"${urlWmts(instanceId, "NDVI")}\"], ")
                append("\"tileSize\": 256, \"minzoom\": $MIN_ZOOM_SENTINEL, ")
                append("\"attribution\": \"© ESA Copernicus Sentinel-2\"}")
            }
        }

        // Layers are drawn in array order: OSM at the bottom, then true color, with NDVI on top.
        val capas = buildString {
            // Base OSM siempre visible; las capas Sentinel-2 arrancan ocultas
            // (raster-opacity: 0).
            append("{\"id\": \"$ID_CAPA_OSM\", \"type\": \"raster\", \"source\": \"$ID_CAPA_OSM\"}")
            if (conCopernicus) {
                append(", {\"id\": \"$ID_CAPA_COLOR\", \"type\": \"raster\", \"source\": \"$ID_CAPA_COLOR\", ")
                append("\"paint\": {\"raster-opacity\": 0}}")
                append(", {\"id\": \"$ID_CAPA_NDVI\", \"type\": \"raster\", \"source\": \"$ID_CAPA_NDVI\", ")
                append("\"paint\": {\"raster-opacity\": 0}}")
            }
        }

        // Version 8 is the only value the MapLibre style specification accepts.
        return "{\"version\": 8, \"name\": \"Su Finca satélite\", " +
            "\"sources\": {$fuentes}, \"layers\": [$capas]}"
    }

    /** True si el modo necesita las capas de Copernicus (todo menos MAPA). */
    fun necesitaCopernicus(modo: Modo): Boolean = modo != Modo.MAPA
}
