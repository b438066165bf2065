// Stand-in for the Google Maps Android API (not served by the registries here): the members the app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final List<Polyline> owner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        points = options.points;
        color = options.color;
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        // The live list; Maps returns a copy.
        return points;
    }

    public void remove() {
        owner.remove(this);
    }
}
