/*
 * Kotlin extensions that fetch system services from any Context. Only the connectivity lookup is
 * typed as nullable; the other two casts throw if getSystemService returns null.
 */
package jp.sellevio.m.groupapp.extension

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager

fun Context.getConnectivityManager(): ConnectivityManager? {
    return getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
}

fun Context.getInputMethodManager(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

fun Context.getLocationManager(): LocationManager {
    return getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
