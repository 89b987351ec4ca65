/*
 * Gives presenters a default error handler. Network failures show an error on the view returned by
 * getView, and anything else is only logged.
 */
package jp.sellevio.m.groupapp.model.service

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import jp.sellevio.m.groupapp.contract.Contract

import timber.log.Timber

interface WithHandleException{
    fun getView(): Contract.View
    fun handleException(e: Throwable?) {
        if (e is SocketException || e is SocketTimeoutException || e is UnknownHostException) {
            getView().showError("エラー", "ネットワークに接続できませんでした。")
        } else {
            Timber.e("システムエラーが発生した。エラー内容を確認してください。")
        }
        // The throwable is logged in both branches, after any message shown to the user.
        Timber.e(e)
    }
}
