// Stand-in for MapLibre Native's CameraUpdateFactory (org.maplibre.gl:android-sdk).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/**
 * Only newLatLngZoom is offered here, unlike the library's many camera factories.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
