package jp.sellevio.m.groupapp.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AnimationUtils

import jp.sellevio.m.groupapp.R

/**
 * The footer behaviour of ObservableScrollViewBottomListener for a RecyclerView: only vertical
 * scrolls count. A null footer is left alone.
 */
class RecyclerViewBottomListener(context: Context, private val mFooterMenu: View?) : RecyclerView.OnScrollListener() {

    private val mMenuAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_up_menu)

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val footerMenu = mFooterMenu ?: return
        if (recyclerView != null && dy != 0 && dx == 0) {
            if (dy < 0) {
                footerMenu.visibility = View.VISIBLE
            } else if (!recyclerView.canScrollVertically(1)) {
                // The animation runs only when the footer comes back from hidden.
                if (footerMenu.visibility != View.VISIBLE) footerMenu.startAnimation(mMenuAnimation)
                footerMenu.visibility = View.VISIBLE
            } else {
                footerMenu.visibility = View.GONE
            }
        }
    }
}
