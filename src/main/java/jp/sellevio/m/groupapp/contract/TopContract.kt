/*
 * Declares the top screen's View. It receives EC information, a version-up message with a store
 * URL, categories, an information list and brands, plus refresh, scroll and loaded hooks.
 * UserActions offers a single loadData call.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.model.service.InformationService

interface TopContract {

    interface View : Contract.View {
        fun showECInformation(ecInformation: InformationService.ECInformation)
        fun showVersionUpMessage(googlePlayURL: String)
        fun showCategories(categories: List<DataManager.CategoryManager.Category>)
        fun showInformationList(informationList: List<InformationService.Information>)
        fun showBrands(brands: List<DataManager.BrandManager.Brand>)
        fun stopRefreshing()
        fun scrollTop()
        fun loaded()
    }

    interface UserActions {
        fun loadData()
    }
}
