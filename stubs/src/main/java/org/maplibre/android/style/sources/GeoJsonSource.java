// Stand-in for MapLibre Native's GeoJsonSource (org.maplibre.gl:android-sdk): a source holding one GeoJSON geometry.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Geometry;

public final class GeoJsonSource extends Source {

    private final Geometry geometry;

    public GeoJsonSource(String id, Geometry geometry) {
        super(id);
        this.geometry = geometry;
    }

    /** The geometry the source was made with (for tests). */
    public Geometry getGeometry() {
        return geometry;
    }
}
