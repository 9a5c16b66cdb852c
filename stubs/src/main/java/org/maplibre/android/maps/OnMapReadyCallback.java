// Stand-in for MapLibre Native's OnMapReadyCallback (org.maplibre.gl:android-sdk).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
