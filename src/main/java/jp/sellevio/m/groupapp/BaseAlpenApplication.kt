package jp.sellevio.m.groupapp

import android.app.Application

import jp.lanbetia.userinsight.UserInsight

/**
 * Starts the analytics session before the subclass sets anything else up, so every screen logged
 * afterwards has an app id to be sent under.
 */
abstract class BaseAlpenApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        UserInsight.startSession(this, getString(R.string.userinsight_app_id))
    }
}
