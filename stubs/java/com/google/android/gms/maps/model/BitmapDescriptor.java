/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. A marker icon, named by its drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
