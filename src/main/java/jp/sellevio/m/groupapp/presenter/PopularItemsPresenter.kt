/*
 * Loads popular items when the network is connected. When it is offline, it shows an offline error
 * only if asked to and then stops the refresh indicator. Items are fetched on a new thread and
 * delivered on the main thread through a BaseSubscriber bound to the view, with its error and
 * completion steps overridden.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.PopularItemsContract
import jp.sellevio.m.groupapp.model.service.BaseSubscriber
import jp.sellevio.m.groupapp.model.service.PopularItemService
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class PopularItemsPresenter(private val mPopularItemView: PopularItemsContract.View,
                                  private val mPopularItemService: PopularItemService) : PopularItemsContract.UserActions {

    override fun loadPopularItems(isShowConnectedNetworkError: Boolean) {

        // Connectivity is checked before any request, so no call is made while offline.
        if (!mPopularItemView.isConnectedNetwork()) {
            if (isShowConnectedNetworkError) {
                mPopularItemView.showError("エラー", "インターネットがオフラインです。接続を確認してください。")
            }
            mPopularItemView.stopRefreshing()
        } else {
            mPopularItemService.getCategoryPopularItems()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object: BaseSubscriber<PopularItemService.PopularItemList>(mPopularItemView) {
                        override fun onProcessNext(result: PopularItemService.PopularItemList) {
                            // When the list is null, only a log line is written; onCompleted still
                            // stops the refresh.
                            if (result.itemlist == null) {
                                Timber.d("人気アイテム情報がnullです。")
                                return
                            }
                            mPopularItemView.showPopularItems(result.itemlist)
                        }

                        // Refresh and progress are stopped first, so both end whatever the error.
                        // handleException runs only when errors should be shown; otherwise the
                        // error is only logged.
                        override fun onError(e: Throwable?) {
                            mPopularItemView.stopRefreshing()
                            mView.hideProgress()
                            if (isShowConnectedNetworkError) {
                                handleException(e)
                            } else {
                                Timber.e(e)
                            }
                        }

                        override fun onCompleted() {
                            mPopularItemView.stopRefreshing()
                            // Refreshing stops before the base class's own completion handling
                            // runs.
                            super.onCompleted()
                        }
                    })
        }
    }
}
