/*
 * Presenter that passes the brand list already held by the brand manager straight to the view,
 * with no request or filtering.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.BrandsContract
import jp.sellevio.m.groupapp.model.manager.DataManager

class BrandsPresenter(
        private val mBrandsView: BrandsContract.View,
        private val mBrandManager: DataManager.BrandManager
) : BrandsContract.UserActions {
    override fun loadBrands() {
        mBrandsView.showBrands(mBrandManager.brandList.brandlist)
    }
}
