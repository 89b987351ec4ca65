/*
 * Builds a full-width drop-down menu in a PopupWindow from the menu layout and turns taps on its
 * buttons into Menu values passed to an optional PopupMenuHandler. The constructor inflates the
 * layout, wires one click listener per entry of menuResources and configures the window.
 * showAsDropDown resets every button highlight before showing. A click highlights the tapped
 * button, notifies the handler, then dismisses. Every dismissal, whether by click, outside touch
 * or back key, reaches the handler's OnDismiss through the window's dismiss listener. The handler
 * may be set after construction, since the listeners read it only when events fire.
 */
package jp.sellevio.m.groupapp.view.top

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import timber.log.Timber

class PopupMenu(activity: Activity) {

    enum class Menu {
        HOME,
        SPORTS_DEPO_EVENT,
        GOLF5_EVENT,
        AGC_POINT,
        AGC_SETTING,
        USER_SETTING,
        PUSH_SETTING,
        POPINFO_ID,
    }

    /**
     * Maps each button id in the menu layout to the Menu value reported when it is clicked; its
     * keys also decide which buttons selectButton recolors.
     */
    private val menuResources = mapOf(
            R.id.btn_home to Menu.HOME,
            R.id.btn_sports_depo_event to Menu.SPORTS_DEPO_EVENT,
            R.id.btn_golf5_event to Menu.GOLF5_EVENT,
            R.id.btn_agc_point to Menu.AGC_POINT,
            R.id.btn_agc_setting to Menu.AGC_SETTING,
            R.id.btn_user_setting to Menu.USER_SETTING,
            R.id.btn_push_setting to Menu.PUSH_SETTING,
            R.id.btn_popinfo_id to Menu.POPINFO_ID
    )

    /**
     * The button whose id equals selectId gets colorMenuSelect and every other button gets
     * colorPrimary. A selectId of View.NO_ID matches no id, so all buttons are reset. A null view
     * changes nothing.
     */
    private val selectButton = { v: View?, selectId: Int ->
        menuResources.keys.forEach {
            v?.findViewById<Button>(it)?.setBackgroundColor(
                    if (it == selectId) {
                        ContextCompat.getColor(activity, R.color.colorMenuSelect)
                    } else {
                        ContextCompat.getColor(activity, R.color.colorPrimary)
                    }
            )
        }
        Unit
    }

    private val mPopupWindow: PopupWindow

    interface PopupMenuHandler {
        fun OnClick(v: View, menu: Menu)

        fun OnDismiss()
    }

    private var mPopupMenuHandler: PopupMenuHandler? = null

    init {
        // The first child of the activity's content frame is only the parent used for inflation so
        // layout params resolve; attachToRoot is false, so the popup view is never added to it.
        val viewGroup = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup

        val popupView = activity.layoutInflater.inflate(R.layout.menu, viewGroup, false)

        menuResources.forEach { (id, menu) ->
            popupView.findViewById<Button>(id).onClick { v ->
                this.selectButton(popupView, v.id)
                // selectButton has already run, so the tapped button is highlighted before the
                // handler is told and before the popup closes.
                mPopupMenuHandler?.OnClick(v, menu)
                dismiss()
            }
        }

        Timber.d("production")
        if ("production" != "production") {
        }
        // The POPINFO_ID button and its divider line are always hidden, so that entry cannot be
        // tapped even though a click listener was wired for it above.
        popupView.findViewById<Button>(R.id.btn_popinfo_id).visibility = View.GONE
        popupView.findViewById<View>(R.id.popinfo_id_line).visibility = View.GONE

        mPopupWindow = PopupWindow(popupView)
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.menu_background_cover))
        mPopupWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        mPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Outside touch and focus let a tap outside the window or the back key dismiss it, which
        // then fires OnDismiss through the listener below.
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.isFocusable = true
        mPopupWindow.setOnDismissListener {
            mPopupMenuHandler?.OnDismiss()
        }
    }

    fun isShowing(): Boolean {
        return mPopupWindow.isShowing
    }

    fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
        // The guard keeps a second call while visible from resetting the highlights or showing the
        // window twice.
        if (!mPopupWindow.isShowing) {
            selectButton(mPopupWindow.contentView, View.NO_ID) // 初期化
            mPopupWindow.showAsDropDown(anchor, xoff, yoff)
        }
    }

    fun dismiss() {
        if (mPopupWindow.isShowing) {
            mPopupWindow.dismiss()
        }
    }

    fun setPopupMenuHandler(popupMenuHandler: PopupMenuHandler) {
        this.mPopupMenuHandler = popupMenuHandler
    }
}
