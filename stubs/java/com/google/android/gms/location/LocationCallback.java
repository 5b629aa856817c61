/*
 * Stand-in for Google Play services fused location: the served client needs the Google Play
 * services app, which these machines lack.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }

    /** Never called by the stand-in client. */
    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
