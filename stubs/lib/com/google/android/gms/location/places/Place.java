// Stand-in for play-services' com.google.android.gms.location.places.Place (not served here): a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Play services' Place also gives id, name and address; this stub has only getLatLng.
 */
public interface Place {
    LatLng getLatLng();
}
