/*
 * Declares a Retrofit endpoint that POSTs an ItemRequest as JSON to item_search/ and emits the
 * parsed Items through an RxJava Observable. Every request field is a string, and the nested enums
 * supply the string codes for sort order and price filter. A default ItemRequest asks for page
 * "1", price code "0" and rank code "1". The Items response carries status and error text from
 * Service.Result, paging counts, and the item list.
 */
package jp.sellevio.m.groupapp.model.service

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

interface ItemService {
    /*
    * 商品検索。
    */
    @Headers("Content-type: application/json")
    @POST("item_search/")
    fun searchItems(@Body request: ItemService.ItemRequest): Observable<ItemService.Items>

    // 商品検索APIはPOSTを採用している。
    data class ItemRequest (
            val device: String = Service.Device.Android.value,
            val keyword: String = "",
            val p_category_cd: String = "",
            val c_category_cd: String = "",
            val brand_cd: String = "",
            val gender_cd: String = "",
            val price_fm: String = "",
            val price_to: String = "",
            val color_cd: String = "",
            val price_kbn: String = PriceType.All.value,
            val show_rank: String = ShowRank.Popular.value,
            val cur_page: String = "1"
    )
    /**
     * Because toString returns the code, string interpolation of Popular yields "1" rather than
     * "Popular".
     */
    enum class ShowRank(val value:String) {
        Popular("1"),
        New("2"),
        CheapOrder("3"),
        Expensive("4");
        override fun toString() = value
    }
    enum class PriceType(val value:String) {
        All("0"),
        Normal("1"),
        Sales("2");
        override fun toString() = value
    }
    /**
     * itemlist is nullable, so callers must handle null separately from an empty list.
     */
    data class Items(
            override val status: String,
            override val errormsg: String,
            val itemlist: List<Item>?,
            val ttl_cnt: Int,
            val ttl_page: Int,
            val cur_page: Int
    ): Service.Result
    interface ItemData {
        val image_url: String
        val item_cd: String
        val item_nm: String
        val sale_flg: String
        val unit_price: Int
        val discount_price: Int
        val discount_rate: Int
        val url: String
    }
    /**
     * Item implements ItemData with constructor properties, so code typed against ItemData reads
     * these fields without depending on the data class.
     */
    data class Item(
            override val image_url: String,
            override val item_cd: String,
            override val item_nm: String,
            override val sale_flg: String,
            override val unit_price: Int,
            override val discount_price: Int,
            override val discount_rate: Int,
            override val url: String
    ): ItemData
}
