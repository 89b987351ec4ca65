package jp.sellevio.m.groupapp.view

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

/**
 * A scroll view that reports each scroll change to its listener. As a NestedScrollView it measures
 * its content at full height, so the lists inside it (nested scrolling off) lay out every row.
 */
class ObservableScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {

    interface OnScrollViewListener {
        fun onScrollChanged(scrollView: ObservableScrollView, x: Int, y: Int, oldX: Int, oldY: Int)
    }

    private var mOnScrollViewListener: OnScrollViewListener? = null

    fun setOnScrollViewListener(listener: OnScrollViewListener) {
        mOnScrollViewListener = listener
    }

    override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
        super.onScrollChanged(x, y, oldX, oldY)
        mOnScrollViewListener?.onScrollChanged(this, x, y, oldX, oldY)
    }
}
