/*
 * Describes a Retrofit endpoint that posts a JSON PopularItemRequest to popitem/ and emits the
 * parsed PopularItemList through an RxJava Observable. The two methods differ only in their
 * default body: display type "1" for Top or "2" for Category, each tagged with the Android device
 * code. The enums hold the string codes the server expects.
 */
package jp.sellevio.m.groupapp.model.service

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

/**
 * 「人気の商品」のViewに表示する商品データを取得する
 */
interface PopularItemService {
    // 表示区分
    enum class DisplayTypes(val value: String) {
        /**
         * The value is sent as disp_kbn; getTopPopularItems defaults to Top and
         * getCategoryPopularItems defaults to Category.
         */
        Top("1"),
        Category("2")
        ;

        override fun toString(): String {
            return value
        }
    }

    // sale_flg
    enum class SaleFlags(val value: String) {
        /**
         * These codes match the raw sale_flg string of PopularItem, for example "1" for a sale
         * item.
         */
        Normal("0"),
        Sale("1"), // セール品
        ;

        override fun toString(): String {
            return value
        }
    }

    /**
     * 人気商品の取得リクエスト
     */
    data class PopularItemRequest(
        val device: String = Service.Device.Android.value,
        val disp_kbn: String // 表示区分(1:Top、2:カテゴリ)
    )

    /**
     * 「人気の商品」のViewに表示するためのデータ
     */
    data class PopularItemList(
            override val status: String,	    // ステータス(1:正常、2:エラー)
            override val errormsg: String, 	// エラーメッセージ
            val itemlist: List<PopularItem>?          // 商品リスト
    ) : Service.Result


    /**
     * 商品一覧の商品詳細情報
     */
    data class PopularItem(
            override val image_url: String,          // 商品画像URL
            override val item_cd: String,            // 商品コード
            override val item_nm: String,            // 商品名
            override val sale_flg: String,           // セールフラグ(0:通常、１:セール)
            override val unit_price: Int,            // 通常価格
            override val discount_price: Int,        // セール価格
            override val discount_rate: Int,         // 割引率(%)
            override val url: String                 // 商品URL
    ) : ItemService.ItemData

    /**
     * A request passed by the caller replaces the default body entirely, and itemlist in the
     * result may be null.
     */
    @Headers("Content-type: application/json")
    @POST("popitem/")
    fun getTopPopularItems(@Body request: PopularItemRequest =
                                        PopularItemRequest(disp_kbn = DisplayTypes.Top.value))
            : Observable<PopularItemList>

    @Headers("Content-type: application/json")
    @POST("popitem/")
    fun getCategoryPopularItems(@Body request: PopularItemRequest =
                                        PopularItemRequest(disp_kbn = DisplayTypes.Category.value))
            : Observable<PopularItemList>
}
