// Stand-in for Google Play services (not served by the registries here): the fused location API,
// which hands on the fixes of the platform's GPS provider, as a phone's fused provider does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

        private static class Forwarder implements android.location.LocationListener {
            final GoogleApiClient client;
            final LocationListener listener;

            Forwarder(GoogleApiClient client, LocationListener listener) {
                this.client = client;
                this.listener = listener;
            }

            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            removeLocationUpdates(client, listener);
            Forwarder forwarder = new Forwarder(client, listener);
            forwarders.put(listener, forwarder);
            // Only the GPS provider and the request's interval are used here, and the priority and
            // fastest interval are ignored, unlike Play services, which fuses providers and
            // honours both.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forwarder, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forwarder forwarder = forwarders.remove(listener);
            if (forwarder != null) manager(client).removeUpdates(forwarder);
        }

        /** Called by GoogleApiClient.disconnect: a client's updates end with its session. */
        public void removeAll(GoogleApiClient client) {
            for (Iterator<Forwarder> it = forwarders.values().iterator(); it.hasNext(); ) {
                Forwarder forwarder = it.next();
                if (forwarder.client == client) {
                    manager(client).removeUpdates(forwarder);
                    it.remove();
                }
            }
        }
    }
}
