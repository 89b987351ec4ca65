/* Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): the calls the app makes. */
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
