/*
 * Launcher screen that hands loading to SplashPresenter and implements startMainActivity as its
 * SplashContract.View callback.
 */
package jp.sellevio.m.groupapp.view

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import jp.sellevio.m.groupapp.contract.SplashContract
import jp.sellevio.m.groupapp.presenter.SplashPresenter
import jp.sellevio.m.groupapp.view.top.MainActivity

/**
 * スプラッシュ画面 (ランチャー)
 */
class SplashActivity : AppCompatActivity(), SplashContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SplashPresenter(this).load()
    }

    override fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so pressing Back in MainActivity does not
        // return to it.
        finish()
    }
}
