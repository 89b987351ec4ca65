/*
 * Stand-in for Google Play services' LocationServices (play-services-location). The fused provider
 * of the Play services host app is replaced by android.location.LocationManager: a request listens
 * to every enabled provider (but the passive one) at the requested interval and hands each fix,
 * starting with the newest one already known, to the listener on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener fixes = listener::onLocationChanged;
            requests.put(listener, fixes);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, fixes, looper);
            }
            if (newest != null) {
                final Location first = newest;
                new Handler(looper).post(() -> {
                    if (requests.get(listener) == fixes) {
                        listener.onLocationChanged(first);
                    }
                });
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener fixes = requests.remove(listener);
            if (fixes != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixes);
            }
        }
    };

    private LocationServices() {
    }
}
