/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack. A marker kept in its GoogleMap's list, with the options it was
 * added with and the tag the app sets.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        markers.remove(this);
    }
}
