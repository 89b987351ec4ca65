package jp.sellevio.m.groupapp.view.top

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.widget.TextView

/**
 * Shows a caller-supplied title and message with a single OK button. Title and message are kept in
 * the arguments, so a dialog the framework recreates shows them again; its OK then only closes it.
 */
class InformationDialog : DialogFragment() {
    val title: String get() = arguments!!.getString("title")!!
    val message: String get() = arguments!!.getString("message")!!
    var onClickListener = DialogInterface.OnClickListener { _, _ -> }
    companion object {
        /**
         * ダイアログのインスタンスを生成する.
         *
         * @return ダイアログインスタンス
         */
        fun newInstance(title: String, message: String, onClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener{ _, _ ->
        }): InformationDialog {
            // The default listener does nothing; pressing OK still closes the dialog.
            val newInstance = InformationDialog()
            newInstance.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
            }
            newInstance.onClickListener = onClickListener
            // Not cancelable, so the back key and outside touches do not close it; only OK does.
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
        // Same pixel padding and title style as the GPS confirmation dialog.
        title.setPadding(50, 50, 60, 20)
        title.setTextColor(Color.BLACK)
        // 設定タイトルを設定
        title.text = this.title
        // ダイアログにタイトルを設定
        builder.setCustomTitle(title)

        // ダイアログに設定メッセージを設定
        builder.setMessage(this.message)

        // OKボタンと、押下時のListenerを設定
        builder.setPositiveButton("OK", this.onClickListener)

        return builder.create()
    }

}
