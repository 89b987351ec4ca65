/*
 * Shows an alert with a centred custom title and a message from string resources. The positive
 * button passes the builder's context to PopinfoUiUtils.showPopinfoSettings, and the negative
 * button just dismisses. Use newInstance(), because it is the only place isCancelable is set to
 * false.
 */
package jp.sellevio.m.groupapp.view.news

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.widget.TextView

import jp.sellevio.m.groupapp.R

import jp.quavalor.popinfo.sdk.PopinfoUiUtils

/**
 * Instances come from newInstance(), which makes the dialog non-cancelable. The constructor stays
 * public for the framework, which recreates the dialog.
 */
class NotifyConfigDialog : DialogFragment() {

    companion object {
        fun newInstance() : NotifyConfigDialog {
            val dialog = NotifyConfigDialog()
            // This is set on the fragment, not on the built Dialog, so DialogFragment applies it
            // to whatever dialog onCreateDialog returns, including after the framework recreates
            // it.
            dialog.isCancelable = false
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)

        //title
        builder.setCustomTitle(TextView(builder.context).also {
            it.gravity = Gravity.CENTER
            it.textSize = 18f
            // Padding values are raw pixels, so the visible spacing changes with screen density.
            it.setPadding(50, 50, 60, 20)
            it.setTextColor(Color.BLACK)
            it.text = it.context?.getString(R.string.notify_setting_title)
        })

        builder.setMessage(builder.context?.getString(R.string.notify_setting_message))

        // AlertDialog closes itself after either button's listener runs.
        builder.setPositiveButton("受け取る") { _, _ ->
            PopinfoUiUtils.showPopinfoSettings(builder.context)
        }
        builder.setNegativeButton("閉じる") { dialog, _ ->
            dialog.dismiss()
        }

        return builder.create()
    }
}
