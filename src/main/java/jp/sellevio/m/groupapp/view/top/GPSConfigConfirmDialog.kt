/*
 * Builds a dialog that cannot be cancelled. It has a centered black title and a message, both
 * taken from string resources, and two buttons. Callers get an instance from newInstance, which
 * stores the two click listeners, and then show it. The framework later calls onCreateDialog,
 * which reads those listener fields to wire the buttons.
 */
package jp.sellevio.m.groupapp.view.top

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.widget.TextView

import jp.sellevio.m.groupapp.R

/**
 * GPSの設定をお願いするダイアログ
 * A dialog the framework recreates keeps no listeners: either button then only closes it.
 */
class GPSConfigConfirmDialog : DialogFragment() {
    /**
     * No-op defaults, so either button does nothing beyond closing the dialog unless newInstance
     * supplied a listener.
     */
    var onPositiveClickListener = DialogInterface.OnClickListener { _, _ -> }
    var onNegativeClickListener = DialogInterface.OnClickListener { _, _ -> }
    companion object {
        /**
         * ダイアログのインスタンスを生成する.
         *
         * @return ダイアログインスタンス
         */
        fun newInstance(onPositiveClickListener: DialogInterface.OnClickListener
                        , onNegativeClickListener: DialogInterface.OnClickListener): GPSConfigConfirmDialog {
            val newInstance = GPSConfigConfirmDialog()
            newInstance.onPositiveClickListener = onPositiveClickListener
            newInstance.onNegativeClickListener = onNegativeClickListener
            // With cancel disabled, the back key and taps outside do not close it, so only the two
            // buttons end the dialog.
            newInstance.isCancelable = false
            return newInstance
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        // タイトル
        val title = TextView(builder.context)
        title.gravity = Gravity.CENTER
        title.setTextSize(18F)
        // setPadding takes raw pixels, while setTextSize(18F) above is in sp, so spacing and text
        // size scale differently on other screens.
        title.setPadding(50, 50, 60, 20)
        title.setTextColor(Color.BLACK)
        // 設定タイトルを設定
        title.text = title.context?.getString(R.string.gps_setting_title)
        // ダイアログにタイトルを設定
        builder.setCustomTitle(title)

        // ダイアログに設定メッセージを設定
        builder.setMessage(builder.context?.getString(R.string.gps_permission_message))

        // OKボタンと、押下時のListenerを設定
        builder.setPositiveButton("設定する", onPositiveClickListener)
        // NGボタンと、押下時のListenerを設定
        builder.setNegativeButton("閉じる", onNegativeClickListener)

        return builder.create()
    }
}
