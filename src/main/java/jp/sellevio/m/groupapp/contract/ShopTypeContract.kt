/*
 * Pairs a View that shows a list of prefecture areas with a loadData action.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.manager.DataManager

interface ShopTypeContract {

    interface View : Contract.View {
        fun showAreaList(areaList: List<DataManager.PrefectureManager.Area>)
    }

    interface UserActions {
        fun loadData()
    }
}
