package jp.sellevio.m.groupapp.view

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils

import jp.sellevio.m.groupapp.R

/**
 * Hides the footer menu while scrolling down and shows it again on scrolling up. Reaching the
 * bottom brings it back with the bottom-up animation. A null footer is left alone.
 */
class ObservableScrollViewBottomListener(context: Context, private val mFooterMenu: View?) : ObservableScrollView.OnScrollViewListener {

    private val mMenuAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_up_menu)

    override fun onScrollChanged(scrollView: ObservableScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {
        val footerMenu = mFooterMenu ?: return
        if (y < oldY) {
            footerMenu.visibility = View.VISIBLE
        } else if (y > oldY) {
            if (!scrollView.canScrollVertically(1)) {
                // The animation runs only when the footer comes back from hidden.
                if (footerMenu.visibility != View.VISIBLE) footerMenu.startAnimation(mMenuAnimation)
                footerMenu.visibility = View.VISIBLE
            } else {
                footerMenu.visibility = View.GONE
            }
        }
    }
}
