/*
 * Loads the top screen. Categories and brands come straight from the managers. Then, if the
 * network is up, the information, EC information and version check calls run in parallel and are
 * zipped into one ServiceResult on the main thread. A fresh subscriber shows each valid part and
 * records failures. On completion it ends refresh and progress, marks the view loaded and shows at
 * most one error.
 */
package jp.sellevio.m.groupapp.presenter

import android.content.Context

import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.TopContract
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.model.service.InformationService
import jp.sellevio.m.groupapp.model.service.Service
import jp.sellevio.m.groupapp.model.service.VersionService
import jp.sellevio.m.groupapp.model.service.WithHandleException

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class TopPresenter(private val mContext: Context,
                   private val mTopView: TopContract.View,
                   private val mInformationService: InformationService,
                   private val mCategoryManager: DataManager.CategoryManager,
                   private val mBrandManager: DataManager.BrandManager,
                   private val mVersionService: VersionService
) : TopContract.UserActions, WithHandleException {

    /**
     * Each part is nullable, and validate treats a null part as a failed call.
     */
    data class ServiceResult(val informationList: InformationService.InformationList?, val ecInformation: InformationService.ECInformation?, val version: VersionService.Version?)

    // A new subscriber each load: a finished one takes no more results.
    private val loadDataSubscriber get() = object : Subscriber<ServiceResult>() {

        /**
         * Starts true and only ever turns false. Because the getter builds a new subscriber for
         * each load, a failure never carries over into the next load.
         */
        private var mIsApiSuccess: Boolean = true

        /**
         * A result passes when it is non-null and its status differs from Failed's value, so any
         * other status passes.
         */
        private fun validate(result: Service.Result?): Boolean {
            if (result == null) return false
            if (result.status == Service.Status.Failed.value) return false
            return true
        }

        override fun onNext(serviceResult: ServiceResult?) {

            serviceResult?.let { it ->
                if (validate(it.informationList)) {
                    it.informationList?.informationlist?.let { mTopView.showInformationList(it) }
                } else {
                    Timber.e(it.informationList?.errormsg)
                    mIsApiSuccess = false
                }

                // A failed EC information call is neither logged nor counted in mIsApiSuccess, so
                // only the information and version calls can raise the completion error.
                if (validate(it.ecInformation)) {
                    it.ecInformation?.let { mTopView.showECInformation(it) }
                }

                if (validate(it.version)) {
                    // The update message appears only when verup_flg equals Need's value.
                    if (it.version?.verup_flg == VersionService.VersionUpStatus.Need.value) {
                        mTopView.showVersionUpMessage(it.version.url)
                    }
                } else {
                    Timber.e(it.version?.errormsg)
                    mIsApiSuccess = false
                }
            } ?: Timber.e("ServiceResult is null")
        }

        /**
         * After onError, onCompleted does not run, so loaded() is not called and the API error
         * message is not shown.
         */
        override fun onError(e: Throwable?) {
            mTopView.stopRefreshing()
            mTopView.hideProgress()
            handleException(e)
        }
        override fun onCompleted() {
            mTopView.stopRefreshing()
            mTopView.hideProgress()
            mTopView.loaded()

            if (!mIsApiSuccess) {
                mTopView.showError("エラー", "API呼び出しでエラーが発生しました。")
            }
        }
    }

    override fun getView(): TopContract.View {
        return mTopView
    }

    override fun loadData() {
        mTopView.showCategories(mCategoryManager.categoryList.categorylist)

        mTopView.showBrands(mBrandManager.brandList.brandlist)

        // The offline path repeats onCompleted's view calls so the indicators end the same way,
        // after the local categories and brands are shown.
        if (!mTopView.isConnectedNetwork()) {
            mTopView.stopRefreshing()
            mTopView.hideProgress()
            mTopView.loaded()
            mTopView.showError("エラー", "インターネットがオフラインです。\n接続を確認してください。")
            return
        }

        val versionName = Utils.getVersionName(mContext)
        val request = VersionService.VersionRequest(version = versionName)

        val information = mInformationService.getInformation()
                .subscribeOn(Schedulers.newThread())

        val ecInformation = mInformationService.getECInformation()
                .subscribeOn(Schedulers.newThread())

        val version = mVersionService.checkVersion(request)
                .subscribeOn(Schedulers.newThread())

        // zip emits once, after all three sources have emitted. If any source fails, onError gets
        // the failure and onNext receives nothing.
        Observable.zip(
                information,
                ecInformation,
                version,
                ::ServiceResult)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadDataSubscriber)
    }


}
