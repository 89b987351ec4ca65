/*
 * Delivers fused location fixes to a CentralHandler through a Google API client and reports a
 * timeout when no fix arrives in time. startMonitoring connects the client, and onConnected calls
 * requestLocationUpdates, which starts a timeout timer and then registers the listener on the
 * given looper. The first fix cancels the timer, and each later fix still reaches
 * handleUpdateLocation until stopMonitoring removes the updates and disconnects. Static helpers
 * check and request location permission and check whether the GPS or the network provider is on.
 */
package jp.sellevio.m.groupapp.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.util.Timer
import java.util.TimerTask

import jp.sellevio.m.groupapp.extension.getLocationManager

/**
 * Built only through newInstance, which defaults to the main looper and a 1000 ms interval.
 */
class Central private constructor(private val mContext: Context,
                                  private val mCentralHandler: CentralHandler,
                                  private val mLooper: Looper,
                                  private val mIntervalMilliSeconds: Long) {

    private val mLocationListener: LocationListener
    private val mConnectionListener: GoogleApiClientConnectionListener
    private val mGoogleApiClient: GoogleApiClient

    /**
     * Set by timeoutHandler; it stays null until the client has connected with permission, and it
     * is cancelled on a fix, on timeout or by stopMonitoring.
     */
    private var mLocationTimer: Timer? = null

    companion object {
        /**
         * Exposed to Java as a static field, as a request code callers can pass to
         * requestLocationPermission.
         */
        @JvmField
        var REQUEST_GPS_PERMISSION = 10
        @JvmField
        var DEFAULT_INTERVAL_MILLI_SECONDS: Long = 1000
        /**
         * Computed once from the default interval, so it is 1000 × 10 = 10000 ms whatever interval
         * an instance uses.
         */
        @JvmField
        var DEFAULT_TIMEOUT: Long = (DEFAULT_INTERVAL_MILLI_SECONDS * 10)

        fun newInstance(context: Context,
                        centralHandler: CentralHandler,
                        looper: Looper = Looper.getMainLooper(),
                        interval: Long = DEFAULT_INTERVAL_MILLI_SECONDS): Central {

            return Central(context, centralHandler, looper, interval)
        }

        fun checkPermission(context: Context): Boolean {

            // Either permission alone is enough, so coarse-only access still lets updates be
            // requested.
            return  (checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        }

        fun requestLocationPermission(activity: Activity, requestCode: Int) {
            val requestPermission = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )
            ActivityCompat.requestPermissions(activity, requestPermission, requestCode)
        }

        fun isLocationEnabled(context: Context): Boolean {
            val locationManager = context.getLocationManager()

            return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        }

        private fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }

        private fun checkSelfPermission(context: Context, permission: String): Int {
            return ActivityCompat.checkSelfPermission(context, permission)
        }
    }

    init {
        // A single connection listener takes both the connected and the failed callbacks, so a
        // failed connect reaches mCentralHandler as a timeout.
        this.mLocationListener= CentralLocationListener(mCentralHandler)
        this.mConnectionListener = GoogleApiClientConnectionListener()
        this.mGoogleApiClient = GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(mConnectionListener)
                .addOnConnectionFailedListener(mConnectionListener)
                .addApi(LocationServices.API)
                .build()
    }

    fun startMonitoring() {
        // This is a Kotlin assert, so the provider check runs only when JVM assertions are
        // enabled.
        assert(isLocationEnabled(mContext))
        mGoogleApiClient.connect()
    }

    fun stopMonitoring() {
        // The timeout ends with monitoring, even before the first fix or the connection.
        mLocationTimer?.cancel()
        // Without permission or a live connection there are no updates to remove.
        if (checkPermission(mContext) && mGoogleApiClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener)
        }
        // Also ends a connection still being made, which would request updates after the stop.
        mGoogleApiClient.disconnect()
    }

    private fun requestLocationUpdates() {
        // Without permission or a connection, nothing is requested and no timer starts, so the
        // handler hears of neither a fix nor a timeout.
        if (checkPermission(mContext) && mGoogleApiClient.isConnected) {
            // The timer starts before the request is made, so its count includes the wait for the
            // first fix.
            timeoutHandler()
            val locationRequest = LocationRequest()
                    .setInterval(mIntervalMilliSeconds)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            // Fixes arrive on mLooper at balanced accuracy, with about mIntervalMilliSeconds
            // between them.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener, mLooper)
        }
    }

    // Counts elapsed time on the handler's thread and gives up once DEFAULT_TIMEOUT is exceeded
    private fun timeoutHandler() {
        // A Handler created with no arguments takes the looper of the thread calling
        // requestLocationUpdates, and that thread must have one.
        val handler = Handler()
        // A daemon timer, so its thread does not keep the process alive.
        mLocationTimer = Timer(true)
        // The first tick comes after 1000 ms, then one every mIntervalMilliSeconds. Each tick adds
        // 1000 to time, so the timeout fires on the twelfth tick, the first to see time above
        // 10000, which is 12000 ms with the default interval.
        mLocationTimer?.scheduleAtFixedRate(object : TimerTask() {
            var time: Long = 0
            override fun run() {
                handler.post {
                    if (time > Central.DEFAULT_TIMEOUT) {
                        stopMonitoring()
                        mLocationTimer?.cancel()
                        // The handler is told only after the updates are removed and the client is
                        // disconnected.
                        mCentralHandler.onTimeoutLocation()
                    } else {
                        time += DEFAULT_INTERVAL_MILLI_SECONDS
                    }
                }
            }
        }, DEFAULT_INTERVAL_MILLI_SECONDS, mIntervalMilliSeconds)
    }

    /**
     * Fixes arrive on mLooper, while a timer timeout arrives on the looper captured in
     * timeoutHandler.
     */
    interface CentralHandler {
        fun handleUpdateLocation(location: Location)
        fun onTimeoutLocation()
    }

    inner class CentralLocationListener(private val centralHandler: CentralHandler): LocationListener {
        override fun onLocationChanged(location: Location) {
            // Any fix ends the timeout, and later cancel calls on the same Timer have no effect.
            mLocationTimer?.cancel()
            centralHandler.handleUpdateLocation(location)
        }
    }

    inner class GoogleApiClientConnectionListener : GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        /**
         * This is the only path into requestLocationUpdates, and it runs after startMonitoring's
         * connect succeeds.
         */
        override fun onConnected(connectionHint: Bundle?) {
            requestLocationUpdates()
        }

        /**
         * A failed connection gets no fix, so the handler hears of it as a timeout.
         */
        override fun onConnectionFailed(result: ConnectionResult) {
            mCentralHandler.onTimeoutLocation()
        }

        /**
         * A suspended connection gets no handling here, and a running timer can still report a
         * timeout.
         */
        override fun onConnectionSuspended(cause: Int) {}
    }
}
