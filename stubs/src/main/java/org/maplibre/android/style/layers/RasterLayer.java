// Stand-in for MapLibre Native's RasterLayer (org.maplibre.gl:android-sdk): a layer that shows a raster source.
package org.maplibre.android.style.layers;

public final class RasterLayer extends Layer {

    public RasterLayer(String id, String sourceId) {
        super(id);
    }

    /** The "raster-opacity" set from the style JSON or by setProperties (for tests). */
    public PropertyValue<Float> getRasterOpacity() {
        return getProperty("raster-opacity");
    }
}
