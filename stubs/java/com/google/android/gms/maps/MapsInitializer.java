/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. The stand-in map needs no setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
