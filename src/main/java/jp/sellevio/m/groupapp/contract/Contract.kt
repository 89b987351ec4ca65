/*
 * Defines the shared view base: WithProgress shows and hides a progress indicator, and View adds
 * error display and a network connection check.
 */
package jp.sellevio.m.groupapp.contract

/*
 * コントラクト共通の定義
 */
interface Contract {

    /**
     * プログレス付きの View インターフェイス
     */
    interface WithProgress {
        fun showProgress()
        fun hideProgress()
    }

    /**
     * View のインターフェイス
     */
    interface View : WithProgress {
        fun showError(title: String, errorMessage: String)
        fun isConnectedNetwork(): Boolean
    }
}
