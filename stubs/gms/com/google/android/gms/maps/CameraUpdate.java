// Stand-in for the Google Maps Android API (not served by the registries here): the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of camera: from the current position and the map view's size in pixels, the new one. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
