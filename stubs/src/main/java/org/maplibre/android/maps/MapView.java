// Stand-in for MapLibre Native's MapView (org.maplibre.gl:android-sdk), whose renderer cannot load under Robolectric:
// a plain view that draws nothing and hands out its MapLibreMap, which keeps the style and camera the app sets.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapLibreMap map = new MapLibreMap();
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    /** Delivers the map on the main thread, after the caller returns, unless the view is destroyed by then. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    // Nothing is drawn, so the lifecycle has nothing to start or stop; only destruction is kept.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }
}
