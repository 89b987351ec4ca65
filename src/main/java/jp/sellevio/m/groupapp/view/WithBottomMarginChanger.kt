package jp.sellevio.m.groupapp.view

import android.content.Context
import android.view.View
import android.view.ViewGroup

import jp.sellevio.m.groupapp.Utils

interface WithBottomMarginChanger {
    val context: Context?

    /**
     * The view's parent must give it MarginLayoutParams. Without a context nothing changes.
     */
    fun setBottomMargin(view: View, dp: Float) {
        val context = context ?: return
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = Utils.dpToPx(context, dp)
        // Setting the params again requests a new layout.
        view.layoutParams = params
    }
}
