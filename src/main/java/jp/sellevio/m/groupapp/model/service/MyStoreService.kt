/*
 * Defines a Retrofit call that POSTs a JSON my-store request and emits the returned status and
 * error message as an RxJava Observable, along with the models it uses.
 */
package jp.sellevio.m.groupapp.model.service

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import rx.Observable

interface MyStoreService {

    @Headers("Content-type: application/json")
    @POST("mystore/")
    fun register(@Body request: MyStoreRequest): Observable<MyStoreResult>

    data class MyStoreRequest(
            val device: String = Service.Device.Android.value,
            val regkbn: String,
            val popinfo_id: String,
            val shop_cd: String
    )

    data class MyStoreResult(
            override val status: String,
            override val errormsg: String
    ) : Service.Result

    data class MyStore(
            val storeCd: String,
            val popInfoStoreCd: String?,
            val shopTypeCd: String,
            val name: String,
            val address: String,
            val isDutyFree: Boolean,
            val isOutlet: Boolean = false
    )

    enum class RegisterTypes constructor(val value: String) {
        Register("1"),
        UnRegister("2");

        /**
         * Returns the code "1" or "2" instead of the constant's name.
         */
        override fun toString(): String {
            return value
        }
    }
}
