/*
 * Sets each grid cell's offsets from its column, so gaps between columns stay equal.
 */
package jp.sellevio.m.groupapp.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView

/**
 * Equal spacing between the columns of a grid. With includeEdge the outer edges get the same
 * spacing too.
 */
class GridSpacingItemDecoration(
        private val mSpanCount: Int,
        private val mSpacing: Int,
        private val mIncludeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect?, view: android.view.View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (outRect == null || parent == null) return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // The column comes from the adapter position, which assumes every item fills exactly one
        // span.
        val column = position % mSpanCount

        if (mIncludeEdge) {
            // With spanCount 3 and spacing 30: column 0 gets left 30 and right 10, column 1 gets
            // 20 and 20, column 2 gets 10 and 30. Every inner gap is then 30, and so is each edge.
            outRect.left = mSpacing - column * mSpacing / mSpanCount
            outRect.right = (column + 1) * mSpacing / mSpanCount
            if (position < mSpanCount) outRect.top = mSpacing
            outRect.bottom = mSpacing
        } else {
            // With spanCount 3 and spacing 30: lefts are 0, 10, 20 and rights are 20, 10, 0, which
            // gives 30 between columns and nothing at the edges. Integer division rounds each
            // value down.
            outRect.left = column * mSpacing / mSpanCount
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount
            if (position >= mSpanCount) outRect.top = mSpacing
        }
    }
}
