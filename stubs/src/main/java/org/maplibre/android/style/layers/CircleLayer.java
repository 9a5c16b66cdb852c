// Stand-in for MapLibre Native's CircleLayer (org.maplibre.gl:android-sdk): a layer that marks a source's points.
package org.maplibre.android.style.layers;

public final class CircleLayer extends Layer {

    public CircleLayer(String id, String sourceId) {
        super(id);
    }

    public CircleLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
