/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps.model.LatLng): the served
 * client library needs the Google Play services app, which these machines lack. Plain value class.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
