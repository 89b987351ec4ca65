/*
 * Declares a shop search by latitude and longitude. The View can show the Shops result and a map
 * built from coordinates and a shop list.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.ShopService

interface ShopLocationContract {

    interface View : Contract.View {
        fun showShops(shops: ShopService.Shops)
        fun showMap(latitude: Double, longitude: Double, shopList: List<ShopService.Shop>)
    }

    interface UserActions {
        fun searchShops(latitude: Double, longitude: Double)
    }
}
