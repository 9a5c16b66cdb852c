// Stand-in for MapLibre Native's LatLng (org.maplibre.gl:android-sdk): a latitude and longitude in degrees.
package org.maplibre.android.geometry;

public final class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
