/*
 * Shows a blocking update prompt whose only button turns the given store web URL into a market:
 * URI, opens it with an ACTION_VIEW intent and then closes. newInstance stores the URL in the
 * fragment arguments so it survives recreation, and it is read back only when the button is
 * pressed.
 */
package jp.sellevio.m.groupapp.view.top

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.widget.TextView

import jp.sellevio.m.groupapp.R

/**
 * バージョンアップ確認
 */
class VersionUpDialog : DialogFragment() {

    companion object {
        fun newInstance(googlePlayURL: String): VersionUpDialog =
                VersionUpDialog().also {
                    // With cancel off, back presses and outside taps do not close the dialog, so
                    // the button is the only way out.
                    it.isCancelable = false
                    it.arguments = Bundle().apply { putString("url", googlePlayURL) }
                }
    }

    // Kept in the arguments, which the framework hands back when it recreates the dialog.
    private val googlePlayURL: String get() = arguments!!.getString("url")!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(context).apply {
            setCustomTitle(TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(18f)
                setPadding(50, 50, 60, 20)
                setTextColor(Color.BLACK)
                text = context?.getString(R.string.version_up_title)
            })
            setMessage(context?.getString(R.string.version_up_message))
            setPositiveButton("今すぐアップデート") { dialog, _ ->
                try {
                    val uri = Uri.parse(googlePlayURL)
                    val id = uri.pathSegments.last()
                    val query = uri.query
                    val marketUrl = "market://$id?$query"
                    //　Intent にURI、ID渡す
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                    //　IntentでGooglePlayストア起動する。
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs whether or not the store opened, so a failed launch still closes the
                // dialog.
                dialog.dismiss()
            }
        }
        return alertDialogBuilder.create()
    }
}
