/*
 * Toggles a store's my-store registration for this device's Popinfo id. An unregistered store is
 * registered unless the presenter reports the list full; in that case a dialog offers to open the
 * my-store list or cancel. A store that is already registered is unregistered by its store code.
 * Implementers supply the context and the presenter.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.content.DialogInterface

import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.presenter.MyStorePresenter
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment
import jp.quavalor.popinfo.sdk.Popinfo

interface WithMyStoreRegister : WithPostReplaceFragment {
    fun getContext(): Context?
    fun getMyStorePresenter(): MyStorePresenter

    fun registerMyStore(popInfoShopCd: String?, store: MyStoreService.MyStore, isRegistered: Boolean) {
        // A missing context, or below a missing Popinfo id, makes the call do nothing.
        val context = getContext() ?: return
        val myStorePresenter = getMyStorePresenter()
        val popInfoId = Popinfo.getPopinfoId(context)
        if (popInfoId != null) {
            // isRegistered is the store's current state, so true means the store gets removed.
            if (!isRegistered) {
                if (myStorePresenter.isMyStoreRegisteredFull()) {
                    val builder = Utils.createAlertDialog(context, "確認", "マイストアは10件までしか登録できません。")
                    builder.setPositiveButton("マイストアに移動する") { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        // The dialog closes before the screen is replaced with the my-store list.
                        postReplaceFragment(MyStoreListFragment.name)
                    }
                    builder.setNegativeButton("キャンセル") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    builder.create()
                    builder.show()
                } else {
                    myStorePresenter.registerMyStore(popInfoId, popInfoShopCd, store)
                }
            } else {
                myStorePresenter.unRegisterMyStore(popInfoId, popInfoShopCd, store.storeCd)
            }
        }
    }
}
