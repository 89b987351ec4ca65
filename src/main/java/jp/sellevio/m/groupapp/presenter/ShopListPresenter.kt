/*
 * Shops can be searched by prefecture alone or by shop type within a prefecture. Each public
 * overload sets search_kbn to match and hands the request to the private searchShops. That method
 * runs the call on a new thread and shows the list on the main thread.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.ShopListContract
import jp.sellevio.m.groupapp.model.service.BaseSubscriber
import jp.sellevio.m.groupapp.model.service.ShopService
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ShopListPresenter(private val mShopListView: ShopListContract.View,
                        private val mShopService: ShopService) : ShopListContract.UserActions {

    override fun searchShops(prefectureCd: String) {
        // gyotai_cd is left at its default because a prefecture search does not filter by shop
        // type.
        val request = ShopService.ShopSearchRequest(search_kbn = ShopService.SearchType.Prefecture.value, pref_cd = prefectureCd)
        searchShops(request)
    }

    override fun searchShops(prefectureCd: String, shopTypeCd: String) {
        val request = ShopService.ShopSearchRequest(search_kbn = ShopService.SearchType.ShopType.value, gyotai_cd = shopTypeCd, pref_cd = prefectureCd)
        searchShops(request)
    }

    /**
     * Only onProcessNext is overridden here, so errors and completion use BaseSubscriber's
     * handling.
     */
    private fun searchShops(request: ShopService.ShopSearchRequest) {
        mShopService.searchShops(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: BaseSubscriber<ShopService.Shops>(mShopListView) {

                    override fun onProcessNext(result: ShopService.Shops) {
                        // A null shop list is logged and showShops is not called.
                        if (result.shoplist == null) {
                            Timber.d("店舗情報がnullです。")
                            return
                        }
                        mShopListView.showShops(result.shoplist)
                    }
                })
    }
}
