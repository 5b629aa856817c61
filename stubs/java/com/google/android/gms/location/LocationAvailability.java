/*
 * Stand-in for Google Play services fused location: the served client needs the Google Play
 * services app, which these machines lack. Only a parameter type here: the stand-in client never
 * reports availability.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}
