/*
 * Declares a shop detail View that either shows a ShopDetail or reports notFound, with the load
 * keyed by shop code.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.ShopService

interface ShopDetailContract {

    interface View : Contract.View {
        fun showData(shopDetail: ShopService.ShopDetail)
        fun notFound()
    }

    interface UserActions {
        fun loadData(shopCd: String)
    }
}
