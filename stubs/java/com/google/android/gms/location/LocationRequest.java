/*
 * Stand-in for Google Play services fused location: the served client needs the Google Play
 * services app, which these machines lack. Fixes always come from the GPS provider, so the
 * priority and the accuracy and batching options are not kept; the minimum update interval is
 * passed to LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long intervalMillis = 60 * 60 * 1000;
    private long minUpdateIntervalMillis = -1;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        minUpdateIntervalMillis = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The fastest interval if one was set, otherwise the interval. */
    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis >= 0 ? minUpdateIntervalMillis : intervalMillis;
    }

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            request.minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
