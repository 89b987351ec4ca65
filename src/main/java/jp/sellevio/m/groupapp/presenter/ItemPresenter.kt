/*
 * Presenter that runs an item search through ItemService and reports the outcome to the item view.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.ItemContract
import jp.sellevio.m.groupapp.model.service.BaseSubscriber
import jp.sellevio.m.groupapp.model.service.ItemService

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ItemPresenter(
        private val mItemView: ItemContract.View,
        private val mItemService: ItemService
) : ItemContract.UserActions {
    override fun searchItems(itemRequest: ItemService.ItemRequest) {
        // The request runs on a new thread and its results arrive on the Android main thread, so
        // the view methods below are called on the UI thread.
        mItemService.searchItems(itemRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseSubscriber<ItemService.Items>(mItemView) {
                    override fun onProcessNext(result: ItemService.Items) {
                        // A reply with a null itemlist is only logged, and the view keeps what it
                        // showed before.
                        if (result.itemlist == null) {
                            Timber.d("商品情報がnullです。")
                        } else {
                            mItemView.showItems(result)
                        }
                    }

                    // On error the shown list is cleared rather than left stale.
                    override fun onProcessError(result: ItemService.Items?) {
                        mItemView.clearItems()
                    }
                })
    }
}
