/*
 * Declares a shop list View and two searchShops overloads: one by prefecture code alone, one by
 * prefecture plus shop type code.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.ShopService

interface ShopListContract {

    interface View : Contract.View {
        fun showShops(shops: List<ShopService.Shop>)
    }

    interface UserActions {
        fun searchShops(prefectureCd: String)
        fun searchShops(prefectureCd: String, shopTypeCd: String)
    }
}
