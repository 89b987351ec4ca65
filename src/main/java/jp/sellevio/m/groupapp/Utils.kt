/*
 * Stateless helpers for unit conversion, screen size, drawables, alert dialogs, the soft keyboard,
 * network state, resource lookup and the app version. Both showMessage overloads build on
 * createAlertDialog, add an OK button and show the result. Helpers that take a nullable context
 * return a fallback on null: false, 0, 0.0F or "".
 */
package jp.sellevio.m.groupapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import jp.sellevio.m.groupapp.extension.getConnectivityManager
import jp.sellevio.m.groupapp.extension.getInputMethodManager

object Utils {
    /**
     * applyDimension multiplies dp by the display density and Math.round rounds to the nearest
     * pixel, half up; at density 1.5, 15dp gives 22.5, which becomes 23.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getMetrics fills dm in place, so the same fresh object is returned with the values of
        // the default display.
        wm.defaultDisplay.getMetrics(dm)
        return dm
    }

    fun getDrawableImage(context: Context?, resourceId: Int): Drawable {
        return ContextCompat.getDrawable(context, resourceId).apply {
            // Giving the drawable bounds of its intrinsic size lets it draw at its natural size
            // where no bounds are set by the caller.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
    }

    fun showMessage(
        context: Context,
        title: String,
        message: String,
        isFinished: Boolean = false) {

        createAlertDialog(context, title, message).apply {
            // ボタンのリスナ
            setPositiveButton("OK") { dialog, which ->
                dialog?.dismiss()
                // The activity is finished only when isFinished is true and the context is an
                // AppCompatActivity; otherwise the tap just dismisses.
                if (isFinished && context is AppCompatActivity) context.finish()
            }

            create()

        }.show()
    }

    fun showMessage(
        context: Context,
        title: String,
        message: String,
        onClickListener: DialogInterface.OnClickListener) {

        createAlertDialog(context, title, message).apply {
            setPositiveButton("OK", onClickListener)
            create()
        }.show()
    }

    fun createAlertDialog(
        context: Context,
        title: String,
        message: String ) : AlertDialog.Builder {

        // The message goes in a white 14dp TextView inside a ScrollView, so long text scrolls
        // instead of growing the dialog; the padding of 10 is in raw pixels.
        val textView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            text = message
        }

        val scrollView = ScrollView(context).apply {
                addView(textView)
                setPadding(10, 10, 10, 10)
                scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        }

        // ダイアログを生成してリターン
        return AlertDialog.Builder(ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog)).apply {
            // タイトル生成
            setTitle(title)

            // メッセージの設定
            setView(scrollView)

            // 背面をタップしても消えないように
            setCancelable(false)
        }
    }

    fun closeKeyboard(context: Context, iBinder: IBinder) {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
        context.getInputMethodManager().hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun isConnectedNetwork(context: Context?): Boolean {
        // Returns false when the context, the manager or the active network is missing.
        return context?.getConnectivityManager()?.activeNetworkInfo?.isConnected ?: false
    }

    fun getResourceId(context: Context?, variableName: String, resourceName: String, packageName: String): Int {
        // getIdentifier yields 0 when no resource matches, the same value returned for a null
        // context.
        return context?.resources?.getIdentifier(variableName, resourceName, packageName) ?: 0
    }

    /**
     * Returns screen width in pixels divided by 375dp in pixels; at density 2 a 750 px width gives
     * 750 / 750 = 1.0, at density 3 a 1080 px width gives 1080 / 1125 = 0.96. A non-null context
     * must be an Activity, or the cast throws.
     */
    fun getDisplayWidthFactor(context: Context?): Float {
        return context?.let { c ->
            with(c as Activity) {
                val size = Point().apply {
                    windowManager.defaultDisplay.getSize(this)
                }
                size.x.toFloat() / dpToPx(this, 375F)
            }
        } ?: 0.0F
    }

    /**
     * Returns "" for a null context and also when the package lookup throws NameNotFoundException,
     * after printing the stack trace.
     */
    fun getVersionName(context: Context?): String {
        return context?.let { c ->
            with(c.packageManager) {
                try {
                    val versionName: String = getPackageInfo(c.packageName, 0).versionName
                    versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    ""
                }
            }
        } ?: ""
    }
}
