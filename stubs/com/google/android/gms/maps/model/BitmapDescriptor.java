/* Stand-in for Google Play services' maps BitmapDescriptor (play-services-maps): the image of a marker, here its resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
