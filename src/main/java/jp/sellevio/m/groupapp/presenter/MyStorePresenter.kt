/*
 * Registers or unregisters a store as a my-store on the server and keeps two copies of the store
 * list in step: the codes saved in shared preferences and the PopInfo segment values under
 * STORE_ATTR_ID. Both public actions build a request and pass it to processRegisterMyStore. That
 * method runs the server call and a read of the current segment values at the same time, each on a
 * new thread. It then rewrites the segment and hands a Boolean to the caller's action on the main
 * thread. The local preferences and the view change only when that Boolean is true, and
 * myStoreRegisterView must be set before either action is called.
 */
package jp.sellevio.m.groupapp.presenter

import android.content.Context
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.MyStoreRegisterContract
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.model.service.Service
import jp.quavalor.popinfo.sdk.PopinfoUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func2
import rx.schedulers.Schedulers
import timber.log.Timber

class MyStorePresenter(private val mContext: Context,
                             private val mMyStoreService: MyStoreService) : MyStoreRegisterContract.UserActions {

    /**
     * Segment key id: it filters the segments that are read and names the one that is written, so
     * both sides must stay the same value.
     */
    private val STORE_ATTR_ID = "1210"
    private val mSharedPreferencesManager: SharedPreferencesManager

    var myStoreRegisterView: MyStoreRegisterContract.View? = null

    init {
        this.mSharedPreferencesManager = SharedPreferencesManager(mContext)
    }

    override fun getMyStoreCodes(): List<String> {
        return mSharedPreferencesManager.myStoreCodes
    }

    override fun isAlreadyMyStoreRegistered(storeCd: String): Boolean {
        return getMyStoreCodes().contains(storeCd)
    }

    override fun isMyStoreRegisteredFull(): Boolean {
        // The list counts as full at 10 or more codes; registerMyStore does not check this itself.
        return getMyStoreCodes().size >= 10
    }

    override fun registerMyStore(popInfoId: String, popInfoShopCd: String?, store: MyStoreService.MyStore) {

        // If no view is attached this throws IllegalArgumentException before any request is sent.
        requireNotNull(myStoreRegisterView)

        myStoreRegisterView?.showProgress()

        val myStoreRequest = MyStoreService.MyStoreRequest(regkbn = MyStoreService.RegisterTypes.Register.value, popinfo_id = popInfoId, shop_cd = store.storeCd)
        processRegisterMyStore(myStoreRequest, popInfoShopCd, MyStoreService.RegisterTypes.Register, Action1<Boolean> {

            myStoreRegisterView?.hideProgress()

            if (it) {
                // This appends without removing duplicates, so ["A"] plus "B" gives ["A","B"].
                // Duplicates are avoided only if the caller checks isAlreadyMyStoreRegistered
                // first.
                val myStoreCodes = getMyStoreCodes() + listOf(store.storeCd)
                mSharedPreferencesManager.saveMyStoreCodes(myStoreCodes)
                mSharedPreferencesManager.saveMyStore(store.storeCd, store)
                myStoreRegisterView?.registered(MyStoreRegisterContract.RegisterState.Register)
            } else {
                // This is reached only when the zip function returns false, which comes from
                // setSegments. A server failure goes to the error handler instead.
                Utils.showMessage(mContext, "エラー", "マイストア登録に失敗しました。")
            }
        })
    }

    override fun unRegisterMyStore(popInfoId: String, popInfoShopCd: String?, storeCd: String) {

        requireNotNull(myStoreRegisterView)

        myStoreRegisterView?.showProgress()

        val myStoreRequest = MyStoreService.MyStoreRequest(regkbn = MyStoreService.RegisterTypes.UnRegister.value, popinfo_id = popInfoId, shop_cd = storeCd)
        processRegisterMyStore(myStoreRequest, popInfoShopCd, MyStoreService.RegisterTypes.UnRegister, Action1<Boolean> {

            myStoreRegisterView?.hideProgress()

            if (it) {
                // List minus list drops every occurrence of storeCd; for example ["A","B","A"]
                // minus "A" gives ["B"].
                val myStoreCodes = getMyStoreCodes() - listOf(storeCd)
                mSharedPreferencesManager.saveMyStoreCodes(myStoreCodes)
                mSharedPreferencesManager.deleteMyStore(storeCd)
                myStoreRegisterView?.registered(MyStoreRegisterContract.RegisterState.UnRegister)
            } else {
                Utils.showMessage(mContext, "エラー", "マイストア登録に失敗しました。")
            }
        })
    }

    /**
     * Calls action only after the zip succeeds. A thrown error goes to the error subscriber below,
     * so action is never called in that case.
     */
    private fun processRegisterMyStore(request: MyStoreService.MyStoreRequest, popInfoShopCd: String?, registerType: MyStoreService.RegisterTypes, action: Action1<Boolean>) {

        // PopInfoのマイストアセグメントから店舗CDを取得
        val getPopInfoMyStoreCodes = Observable.create<Set<String>> {
            try {
                val segments = PopinfoUtils.getSegments(mContext)
                val storeCodes = segments
                        .filter { it.get("key_id") == STORE_ATTR_ID }
                        .mapNotNull { it.get("value_id") }
                        .toSet()

                // Emits exactly one set and completes, so zip pairs it with the single service
                // result.
                it?.onNext(storeCodes)

                it?.onCompleted()
            } catch (e: Throwable) {
                it?.onError(e)
            }
        }.subscribeOn(Schedulers.newThread())

        // zipWith waits for both the server response and the segment read before combining them.
        mMyStoreService.register(request)
                .subscribeOn(Schedulers.newThread())
                .zipWith(getPopInfoMyStoreCodes, Func2<MyStoreService.MyStoreResult?, Set<String>, Boolean> { myStoreResult, popInfoMyStoreCodes ->
                    if (myStoreResult?.status != Service.Status.Success.value) {
                        throw RuntimeException("PopInfoのマイストア登録に失敗しました。")
                    }

                    // A null or empty PopInfo shop code skips the segment update and reports
                    // success.
                    if (popInfoShopCd?.isNullOrEmpty() ?: true) {
                        return@Func2 true
                    }

                    val updatedStoreCodes: Set<String>
                    // Segment {"S1"} with shop code "S2" becomes {"S1","S2"} on register and stays
                    // {"S1"} on unregister, because Set plus and minus ignore duplicates and
                    // absent values.
                    if (registerType == MyStoreService.RegisterTypes.Register) {
                        // 登録の場合
                        updatedStoreCodes = popInfoMyStoreCodes + popInfoShopCd!!
                    } else {
                        // 登録解除の場合
                        updatedStoreCodes = popInfoMyStoreCodes - popInfoShopCd!!
                    }

                    // セグメント更新
                    PopinfoUtils.setSegments(mContext, STORE_ATTR_ID, updatedStoreCodes.toTypedArray())
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action, Action1<Throwable> {
                    Timber.e(it)
                    // Progress is hidden here because action, which normally hides it, is not
                    // called on error.
                    myStoreRegisterView?.hideProgress()
                    Utils.showMessage(mContext, "エラー", "マイストア登録に失敗しました。")
                })
    }
}
