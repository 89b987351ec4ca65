/*
 * Runs a GPS-based shop search for a given coordinate and passes the result to the view. The
 * coordinates are sent as strings. The search runs on a new thread, and results come back on the
 * Android main thread. There, a BaseSubscriber bound to the view either logs a missing shop list,
 * or shows the shops and then the map centred on the searched position.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.ShopLocationContract
import jp.sellevio.m.groupapp.model.service.BaseSubscriber
import jp.sellevio.m.groupapp.model.service.ShopService

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ShopLocationPresenter(private val mShopLocationView: ShopLocationContract.View, private val mShopService: ShopService) : ShopLocationContract.UserActions {

    override fun searchShops(latitude: Double, longitude: Double) {

        val request = ShopService.ShopSearchRequest(
                search_kbn = ShopService.SearchType.GPS.value,
                ido = latitude.toString(),
                keido = longitude.toString())

        // Subscribing starts the call. subscribeOn moves the work off the caller's thread, and
        // observeOn makes every view call run on the main thread.
        mShopService.searchShops(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseSubscriber<ShopService.Shops>(mShopLocationView) {
                    override fun onProcessNext(result: ShopService.Shops) {
                        // When shoplist is null, the result is only logged, and neither showShops
                        // nor showMap is called.
                        if (result.shoplist == null) {
                            Timber.d("店舗情報がnullです。")
                        } else {
                            mShopLocationView.showShops(result)
                            mShopLocationView.showMap(latitude = latitude, longitude = longitude, shopList = result.shoplist)
                        }
                    }

                    override fun onError(e: Throwable?) {
                        super.onError(e)
                    }

                    override fun onCompleted() {
                        super.onCompleted()
                    }
                })
    }
}
