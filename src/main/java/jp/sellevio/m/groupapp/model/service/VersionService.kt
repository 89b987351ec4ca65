/*
 * Declares a Retrofit JSON POST to the version endpoint that sends the device and app version and
 * emits the server's reply as an Observable.
 */
package jp.sellevio.m.groupapp.model.service

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import rx.Observable

interface VersionService{
    @POST("version/")
    @Headers("Content-type: application/json")
    fun checkVersion(@Body request: VersionRequest): Observable<Version>

    /**
     * device defaults to the Android value, so callers normally pass only version.
     */
    data class VersionRequest(val device: String = Service.Device.Android.value, val version: String)
    data class Version(override val status: String, override val errormsg:String, val verup_flg: String, val url: String): Service.Result

    enum class VersionUpStatus(val value: String){
        NoNeed("1"), Need("2");

        override fun toString(): String = value
    }
}
