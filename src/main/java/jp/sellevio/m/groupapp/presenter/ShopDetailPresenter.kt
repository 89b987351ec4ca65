/*
 * Fetches one shop's details by code on a new thread and shows them on the main thread. onNext is
 * overridden so that a missing or failed result goes to notFound instead of showData.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.ShopDetailContract
import jp.sellevio.m.groupapp.model.service.BaseSubscriber
import jp.sellevio.m.groupapp.model.service.Service
import jp.sellevio.m.groupapp.model.service.ShopService
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ShopDetailPresenter(private val mShopDetailView: ShopDetailContract.View,
                                private val mShopService: ShopService) : ShopDetailContract.UserActions {

    override fun loadData(shopCd: String) {
        val request = ShopService.ShopDetailRequest(shop_cd = shopCd)
        mShopService.getShop(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: BaseSubscriber<ShopService.ShopDetail>(mShopDetailView) {
                    // Progress is hidden before the check so that both outcomes clear it.
                    override fun onNext(serviceResult: ShopService.ShopDetail?) {
                        mShopDetailView.hideProgress()
                        // Only a null result or the Failed status means not found; any other
                        // status goes on to showData.
                        if (serviceResult == null || serviceResult.status == Service.Status.Failed.value) {
                            // エラー
                            mShopDetailView.notFound()
                            return
                        }

                        onProcessNext(serviceResult)
                    }

                    override fun onProcessNext(result: ShopService.ShopDetail) {
                        mShopDetailView.showData(result)
                    }
                })
    }
}
