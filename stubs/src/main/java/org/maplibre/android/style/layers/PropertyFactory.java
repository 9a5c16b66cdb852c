// Stand-in for MapLibre Native's PropertyFactory (org.maplibre.gl:android-sdk): the properties the app sets, under
// their style-specification names.
package org.maplibre.android.style.layers;

/**
 * Only five style properties can be made here, unlike the library's factory, which also has others
 * such as circleOpacity.
 */
public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<String> circleColor(String value) {
        return new PropertyValue<>("circle-color", value);
    }

    public static PropertyValue<Float> circleStrokeWidth(Float value) {
        return new PropertyValue<>("circle-stroke-width", value);
    }

    public static PropertyValue<String> circleStrokeColor(String value) {
        return new PropertyValue<>("circle-stroke-color", value);
    }

    public static PropertyValue<Float> rasterOpacity(Float value) {
        return new PropertyValue<>("raster-opacity", value);
    }
}
