/*
 * Declares a View that shows or clears item search results and a UserActions search that takes an
 * ItemService request.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.ItemService

interface ItemContract {

    interface View : Contract.View {
        fun showItems(items: ItemService.Items)
        fun clearItems()
    }

    interface UserActions {
        fun searchItems(itemRequest: ItemService.ItemRequest)
    }
}
