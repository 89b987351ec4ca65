/*
 * Pairs a View that receives a list of brands with a UserActions call that loads them.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.manager.DataManager

interface BrandsContract {

    interface View : Contract.View {
        fun showBrands(brands: List<DataManager.BrandManager.Brand>)
    }

    interface UserActions {
        fun loadBrands()
    }
}
