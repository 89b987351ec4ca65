/* Stand-in for Google Play services' exception of that name (play-services-basement). */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
