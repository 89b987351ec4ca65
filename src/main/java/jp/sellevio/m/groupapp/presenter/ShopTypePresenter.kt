/*
 * Fills the area list synchronously from the prefecture manager's prefecture list, without any
 * service call.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.ShopTypeContract
import jp.sellevio.m.groupapp.model.manager.DataManager

class ShopTypePresenter(private val mShopTypeView: ShopTypeContract.View, private val mPrefectureManager: DataManager.PrefectureManager) : ShopTypeContract.UserActions {

    override fun loadData() {
        mShopTypeView.showAreaList(mPrefectureManager.prefectureList.preflist)
    }
}
