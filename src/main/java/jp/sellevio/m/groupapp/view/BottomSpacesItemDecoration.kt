/*
 * Gives the rows of a grid's last line a bottom gap, working from data indexes after headers are
 * removed.
 */
package jp.sellevio.m.groupapp.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView

class BottomSpacesItemDecoration(
        private val mSpace: Int,
        private val mColCount: Int,
        private val mHeaderCount: Int = 0,
        var totalCount: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect?, view: android.view.View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (parent == null) return
        val position = parent.getChildAdapterPosition(view)

        // convert position to index of "data" items
        if (position == 0 || position == RecyclerView.NO_POSITION) return
        val dataIndex = position - mHeaderCount

        // Start of the last row is the last index rounded down to a multiple of mColCount: 10
        // items in 3 columns gives 9 - 9 % 3 = 9. Without a positive totalCount, the count comes
        // from state minus headers.
        val beginBottomLineStartIndex = when (totalCount) {
            in Int.MIN_VALUE..0 -> {
                (state?.itemCount ?: 0) - mHeaderCount - 1 - ((state?.itemCount ?: 0) - mHeaderCount - 1) % mColCount
            }
            else -> {
                totalCount - 1 - (totalCount - 1) % mColCount
            }
        }
        if (dataIndex >= beginBottomLineStartIndex) {
            outRect?.bottom = mSpace
            outRect?.top = 0
        }
    }
}
