/*
 * On load, waits one second through a Handler on the calling thread's Looper, then tells the view
 * to start the main activity.
 */
package jp.sellevio.m.groupapp.presenter

import android.os.Handler

import jp.sellevio.m.groupapp.contract.SplashContract

/**
 * スプラッシュPresenter
 */
class SplashPresenter(private val mSplashView: SplashContract.View) : SplashContract.UserActions {

    override fun load() {
        Handler().postDelayed({
            mSplashView.startMainActivity()
        }, 1000)
    }
}
