/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. Called by MapView.getMapAsync on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
