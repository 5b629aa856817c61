/*
 * Stand-in for Google Play services fused location: the served client needs the Google Play
 * services app, which these machines lack, so no fix would ever come.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
