/*
 * Mixin that gives any implementer a map from shop-type code to display name, with the names read
 * from string resources through the given context.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.model.service.ShopService

interface WithShopTypeNames {

    /**
     * Keys are the gyotai_cd codes "1" to "4", values the names the shop-type list shows.
     */
    fun getShopTypeNames(context: Context): Map<String, String> {
        // mapOf keeps insertion order, so iterating yields the types in this order. If two codes
        // were equal, only the later entry would survive.
        return mapOf(
                ShopService.GyotaiCodes.Alpen.value to context.getString(R.string.alpen_name),
                ShopService.GyotaiCodes.SportsDEPO.value to context.getString(R.string.sports_depo_name2),
                ShopService.GyotaiCodes.Golf5.value to context.getString(R.string.golf5_name),
                ShopService.GyotaiCodes.Mift.value to context.getString(R.string.mift_name)
        )
    }
}
