/*
 * Declares how a store is registered or unregistered as a my store. UserActions has query helpers
 * for the registered codes, for an already registered store and for a full list. The View is told
 * which RegisterState finished.
 */
package jp.sellevio.m.groupapp.contract

import jp.sellevio.m.groupapp.model.service.MyStoreService

interface MyStoreRegisterContract {

    enum class RegisterState {
        Register,
        UnRegister
    }

    interface View : Contract.WithProgress {
        fun registered(registerState: RegisterState)
    }

    interface UserActions {
        fun getMyStoreCodes(): List<String>
        fun isAlreadyMyStoreRegistered(storeCd: String): Boolean
        fun isMyStoreRegisteredFull(): Boolean

        /**
         * popInfoShopCd may be null; registering takes the whole store, while unregistering takes
         * only its code.
         */
        fun registerMyStore(popInfoId: String, popInfoShopCd: String?, store: MyStoreService.MyStore)
        fun unRegisterMyStore(popInfoId: String, popInfoShopCd: String?, storeCd: String)
    }
}
