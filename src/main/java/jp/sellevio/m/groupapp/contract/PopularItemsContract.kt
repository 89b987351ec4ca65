/*
 * Declares a popular items View with a stopRefreshing hook and a load action that takes an
 * isShowConnectedNetworkError flag.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.PopularItemService

interface PopularItemsContract {

    interface View : Contract.View {
        fun showPopularItems(items: List<PopularItemService.PopularItem>)
        fun stopRefreshing()
    }

    interface UserActions {
        fun loadPopularItems(isShowConnectedNetworkError: Boolean)
    }
}
