// Stand-in for MapLibre Native's MapLibre (org.maplibre.gl:android-sdk), whose renderer cannot load under Robolectric:
// the process-wide entry point the app starts before it makes a MapView.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {

    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
