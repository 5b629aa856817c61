/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. The placeholder map has no gestures or buttons, so the settings are
 * not kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
