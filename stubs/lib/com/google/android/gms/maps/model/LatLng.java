// Stand-in for play-services' com.google.android.gms.maps.model.LatLng (not served here): a latitude/longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = Math.max(-90.0D, Math.min(90.0D, latitude));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
