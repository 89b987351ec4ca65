package jp.sellevio.m.groupapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

/**
 * Measures itself at the full height of its rows, so it shows every row inside an enclosing
 * scroll view instead of scrolling on its own.
 */
class NonScrollExpandableListView(context: Context, attrs: AttributeSet?) : ExpandableListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
