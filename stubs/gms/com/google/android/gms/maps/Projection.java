// Stand-in for the Google Maps Android API (not served by the registries here): the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The camera's view over the map view's size, in Web Mercator with 256-pixel tiles. */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Longitude as a share of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    public VisibleRegion getVisibleRegion() {
        // Tilt and bearing are ignored, so the box is right only for a flat, north-up camera.
        double worldPixels = 256.0 * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude);
        double y = worldY(camera.target.latitude);
        double halfWidth = width / 2.0 / worldPixels;
        double halfHeight = height / 2.0 / worldPixels;
        LatLng southwest = new LatLng(latitude(Math.min(1, y + halfHeight)), longitude(x - halfWidth));
        LatLng northeast = new LatLng(latitude(Math.max(0, y - halfHeight)), longitude(x + halfWidth));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
