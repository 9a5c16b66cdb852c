// Stand-in for MapLibre Native's MapLibreMap (org.maplibre.gl:android-sdk), whose renderer cannot load under
// Robolectric: keeps the loaded style and the camera position instead of drawing them.
package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;

public final class MapLibreMap {

    private Style style;
    private CameraPosition cameraPosition;

    MapLibreMap() {
    }

    /** Builds the style from the builder's JSON and hands it to {@code callback} once loaded. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = builder.build();
        callback.onStyleLoaded(style);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    /** The loaded style, or null before setStyle (for tests). */
    public Style getStyle() {
        return style;
    }

    /** Where the camera was last moved, or null before the first move (for tests). */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
