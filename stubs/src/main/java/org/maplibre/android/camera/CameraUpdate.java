// Stand-in for MapLibre Native's CameraUpdate (org.maplibre.gl:android-sdk): the position a camera move goes to.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition(MapLibreMap map) {
        return position;
    }
}
