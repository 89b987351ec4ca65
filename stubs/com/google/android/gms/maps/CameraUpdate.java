/* Stand-in for Google Play services' maps CameraUpdate (play-services-maps): a camera move, here to a point and zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
