/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. Plain value class: where the camera looks and how close.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
