/*
 * Maps a shop's gyotai code to a drawable: a logo for list rows and a map pin for markers. A code
 * missing from these maps, such as an unknown or empty string, falls back to the Alpen logo or
 * pin. As a result, both lookups always return a resource id.
 */
package jp.sellevio.m.groupapp.view.shop

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.model.service.ShopService.GyotaiCodes

object ShopIconManager {

    // 業態コードと画像リソースIDの関連
    private val mIcons = mapOf(
            Pair(GyotaiCodes.Alpen.value, R.drawable.logo_alpen),
            Pair(GyotaiCodes.SportsDEPO.value, R.drawable.logo_depo),
            Pair(GyotaiCodes.Golf5.value, R.drawable.logo_golf),
            Pair(GyotaiCodes.Mift.value, R.drawable.logo_mift)
    )
    private val mPins = mapOf(
            Pair(GyotaiCodes.Alpen.value, R.drawable.pin_alpen),
            Pair(GyotaiCodes.SportsDEPO.value, R.drawable.pin_depo),
            Pair(GyotaiCodes.Golf5.value, R.drawable.pin_golf),
            Pair(GyotaiCodes.Mift.value, R.drawable.pin_mift)
    )

    fun getIconImageResource(shopTypeCd: String): Int {
        return mIcons.get(shopTypeCd) ?: R.drawable.logo_alpen
    }

    fun getPinImageResource(shopTypeCd: String): Int {
        return mPins.get(shopTypeCd) ?: R.drawable.pin_alpen
    }
}
