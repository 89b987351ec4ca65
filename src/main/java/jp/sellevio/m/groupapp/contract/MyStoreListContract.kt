/*
 * Pairs a MyStore list View, which has no progress or error methods, with a loadData action.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.MyStoreService

interface MyStoreListContract {

    interface View {
        fun showMyStores(stores: List<MyStoreService.MyStore>)
    }

    interface UserActions {
        fun loadData()
    }
}
