package com.lannedor.sufinca.satelite

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Estado interno del mapa: la vista, el mapa, el estilo cargado y si ya se
 * destruyo la vista.
 */
internal class EstadoMapa {
    var mapView: MapView? = null
    var mapa: MapLibreMap? = null
    var estilo: Style? = null
    var destruido: Boolean = false

    fun destruir() {
        // The guard makes destruir idempotent, so a repeated call never runs onDestroy twice on
        // the same MapView.
        if (destruido) return
        destruido = true
        mapView?.onDestroy()
    }
}
