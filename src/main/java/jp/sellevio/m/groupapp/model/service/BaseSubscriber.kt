/*
 * Routes each API result from an rx Observable to the screen. Every callback first hides the
 * progress indicator. Successful results go to the subclass's onProcessNext, while failed or null
 * results go to onProcessError and then to an error dialog.
 */
package jp.sellevio.m.groupapp.model.service

import jp.sellevio.m.groupapp.contract.Contract
import rx.Subscriber

/**
 * ベーストSubscriberクラス
 */
abstract class BaseSubscriber<T : Service.Result>(val mView: Contract.View) : Subscriber<T>(), WithHandleException {

    override fun handleException(e: Throwable?) {
        super<WithHandleException>.handleException(e)
    }

    override fun getView(): Contract.View {
        return mView
    }

    override fun onNext(serviceResult: T?) {
        mView.hideProgress()
        // A null result counts as a failure, as does a status equal to Service.Status.Failed's
        // value; any other status is treated as success.
        if (serviceResult != null && serviceResult.status != Service.Status.Failed.value) {
            onProcessNext(serviceResult)
        } else {
            onProcessError(serviceResult)

            val errormsg: String = serviceResult?.errormsg ?: "APIエラーが発生しました。"
            mView.showError("エラー", errormsg)
        }
    }

    override fun onError(e: Throwable?) {
        mView.hideProgress()
        handleException(e)
    }

    override fun onCompleted() {
        mView.hideProgress()
    }

    abstract fun onProcessNext(result: T)

    open fun onProcessError(result: T?) {}
}
