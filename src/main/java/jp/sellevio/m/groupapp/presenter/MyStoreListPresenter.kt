/*
 * Presenter that builds the saved store list from shared preferences and shows it.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.MyStoreListContract
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager

class MyStoreListPresenter(
        private val mStoreListView: MyStoreListContract.View,
        private val mSharedPreferencesManager: SharedPreferencesManager)
    : MyStoreListContract.UserActions {

    override fun loadData() {
        // Each stored code is looked up with getMyStore, so the list keeps the order of
        // myStoreCodes with one entry per code.
        val stores = mSharedPreferencesManager.myStoreCodes.map {
            mSharedPreferencesManager.getMyStore(it)
        }
        mStoreListView.showMyStores(stores)
    }
}
