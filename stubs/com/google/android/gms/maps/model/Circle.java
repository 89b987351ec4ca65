/* Stand-in for Google Play services' maps Circle (play-services-maps): the type a circle-click listener receives; the app draws no circles. */
package com.google.android.gms.maps.model;

public final class Circle {
}
