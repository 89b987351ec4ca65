/*
 * Declares the main screen's View, which builds a Fragment for each section and can start the item
 * search or a web screen; each Fragment return type allows null.
 */
package jp.sellevio.m.groupapp.contract

import android.support.v4.app.Fragment

interface MainContract {

    interface View : Contract.View {
        fun createTopFragment(): Fragment?
        fun createCategoriesFragment(): Fragment?
        fun createBrandsFragment(): Fragment?
        fun createPopularItemsFragment(): Fragment?
        fun createShopLocationFragment(): Fragment?
        fun startItemSearchActivity()
        fun startWebActivity(url: String)
    }
}
