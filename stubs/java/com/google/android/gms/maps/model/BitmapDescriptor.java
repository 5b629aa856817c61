/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. A marker icon; the placeholder map draws none.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
