/*
 * Presenter that hands the category list already held by the category manager to the view
 * unchanged, synchronously and without a request.
 */
package jp.sellevio.m.groupapp.presenter

import jp.sellevio.m.groupapp.contract.CategoriesContract
import jp.sellevio.m.groupapp.model.manager.DataManager

class CategoriesPresenter(
        private val mCategoriesView: CategoriesContract.View,
        private val mCategoryManager: DataManager.CategoryManager
) : CategoriesContract.UserActions {
    override fun loadCategories() {
        mCategoriesView.showCategories(mCategoryManager.categoryList.categorylist)
    }
}
