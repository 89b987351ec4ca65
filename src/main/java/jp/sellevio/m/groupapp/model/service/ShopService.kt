/*
 * Declares a Retrofit interface with two JSON POST calls, shop search and shop detail, each
 * returning an RxJava Observable of the parsed reply. The request data classes are sent as the
 * body. Both enums override toString to return their code string. The reply classes implement
 * Service.Result, so status and errormsg arrive alongside the shop data.
 */
package jp.sellevio.m.groupapp.model.service

import java.io.Serializable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

interface ShopService {
    /**
     * Values match the search_kbn codes: GPS "1" is a current-location search using ido/keido,
     * Prefecture "2" uses pref_cd, and ShopType "3" uses gyotai_cd.
     */
    enum class SearchType(val value: String) {
        GPS("1"),
        Prefecture("2"),
        ShopType("3")
        ;

        /**
         * Returns the code, so a string template gives "2" for Prefecture rather than the constant
         * name.
         */
        override fun toString(): String {
            return value
        }
    }

    /**
     * Values match the gyotai_cd codes listed on ShopSearchRequest and Shop.
     */
    enum class GyotaiCodes(val value: String) {
        Alpen("1"),
        SportsDEPO("2"),
        Golf5("3"),
        Mift("4")
        ;

        override fun toString(): String {
            return value
        }
    }

    data class ShopDetailRequest(
        val device: String = Service.Device.Android.value,
        /**
         * 店舗コード
         */
        val shop_cd: String
    )

    /**
     * Fields the chosen search_kbn does not use default to empty strings rather than null.
     */
    data class ShopSearchRequest(
        val device: String = Service.Device.Android.value,
        /**
         * 1:現在地を使用しての検索
         * 2:都道府県検索
         * 3:業態指定
         */
        val search_kbn: String,
        /**
         * 下記のコードで取得します
         * 1:alpen
         * 2:spodepo
         * 3:ゴルフ5
         * 4:miftshop
         */
        val gyotai_cd: String = "",
        /**
         * 検索する都道府県コード
         */
        val pref_cd: String = "",
        /**
         * 緯度
         */
        val ido: String = "",
        /**
         * 経度
         */
        val keido: String = ""
    )

    /**
     * shoplist is nullable, so callers must handle a missing list as well as an empty one.
     */
    data class Shops(
        override val status: String,
        override val errormsg: String,
        val shoplist: List<Shop>?
    ): Service.Result

    data class Shop(
        val shop_cd: String,
        val popinfo_shop_cd: String?,
        /**
         * 1:alpen
         * 2:spodepo
         * 3:ゴルフ5
         * 4:miftshop
         */
        val gyotai_cd: String,
        val shop_nm: String,
        val address: String,
        /**
         * 緯度
         */
        val ido: String,
        /**
         * 経度
         */
        val keido: String,
        val eigyojikan: String,
        val kyori: String,
        val kyori_tani: String,
        val dutyfree_flg: String,
        val outlet_flg: String
    )

    /**
     * All fields are Strings or nullable Strings, so Serializable needs no further work here.
     */
    data class ShopDetail(
        override val status: String,
        override val errormsg: String,
        val shop_cd: String,
        val popinfo_shop_cd: String?,
        val gyotai_cd: String,
        val shop_nm: String,
        val address: String,
        val ido: String,
        val keido: String,
        val hitokuchi: String,
        val parking: String?,
        val tel: String,
        val eigyojikan: String,
        val rinjieigyojikan: String?,
        val dutyfree_flg: String,
        val outlet_flg: String,
        val digitalchirashi_url: String?,
        /**
         * 店舗詳細のURL
         */
        val detail_url: String
    ): Service.Result, Serializable

    /**
     * The path is relative to the Retrofit base URL. The Observable emits the parsed Shops reply.
     */
    @Headers("Content-type: application/json")
    @POST("shop_search/")
    fun searchShops(@Body request: ShopSearchRequest): Observable<Shops>

    @Headers("Content-type: application/json")
    @POST("shop_detail/")
    fun getShop(@Body request: ShopDetailRequest): Observable<ShopDetail>
}
