/*
 * Declares a splash load action and a View that starts the main activity.
 */
package jp.sellevio.m.groupapp.contract

interface SplashContract {

    interface View {
        fun startMainActivity()
    }

    interface UserActions {
        fun load()
    }
}
