/*
 * Declares Retrofit POST endpoints for the notice list and the EC notice, each sending a JSON body
 * whose device field defaults to the Android value and returning an rx Observable. Both response
 * types implement Service.Result, so a subscriber such as BaseSubscriber can check status and
 * errormsg before the list, or the title, colour and url, are read.
 */
package jp.sellevio.m.groupapp.model.service

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

/**
 * お知らせリストインフォメーションAPI
 */
interface InformationService {

    // POST
    @Headers("Content-type: application/json")
    @POST("information/")
    fun getInformation(
            @Body request: InformationRequest = InformationRequest()
    ): Observable<InformationList>

    // EC POST
    @Headers("Content-type: application/json")
    @POST("ec_information/")
    fun getECInformation(
            @Body request: InformationRequest = InformationRequest()
    ): Observable<ECInformation>

    // リクエスト
    data class InformationRequest(
            val device: String = Service.Device.Android.value
    )

    // ECリクエスト
    data class ECInformationRequest(
            val device: String = Service.Device.Android.value
    )


    // レスポンス
    data class InformationList(
            override val status: String,
            override val errormsg: String,
            val informationlist: List<Information>?
    ) : Service.Result

    // information
    data class Information(
            val image_url: String,
            val title: String,
            val subtitle: String,
            val url: String)

    // ECResponse
    data class ECInformation(
            override val status: String,
            override val errormsg: String,
            val title: String,
            val font_color:String,
            val url:String
    ) : Service.Result

    /**
     * フォントカラー
     */
    enum class FontColor (val value:String) {
        /**
         * Each constant carries its colour code as a string value, separate from the constant's
         * name.
         */
        Black("1"),
        Red("2");

        /**
         * Returning the code means string templates and concatenation produce "1" or "2" rather
         * than "Black" or "Red".
         */
        override fun toString(): String {
            return value
        }
    }
}
