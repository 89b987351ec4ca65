/*
 * Declares a View that displays category lists and a UserActions interface with a loadCategories
 * request.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.manager.DataManager

interface CategoriesContract {

    interface View : Contract.View {
        fun showCategories(categories: List<DataManager.CategoryManager.Category>)
    }

    interface UserActions {
        fun loadCategories()
    }
}
