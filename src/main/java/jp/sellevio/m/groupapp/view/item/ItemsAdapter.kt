/*
 * Adds a header row showing the total item count above BaseItemsAdapter's item list.
 * onCreateViewHolder uses the count header layout for the Header view type and item_card for any
 * other type. onBindViewHolder fills the header itself and passes every other position to the base
 * binding. The count comes from itemAllCount, which callers set separately from the items.
 */
package jp.sellevio.m.groupapp.view.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseItemsAdapter

class ItemsAdapter(context: Context?, onItemClickListener: BaseItemsAdapter.OnItemClickListener)
    : BaseItemsAdapter(context, onItemClickListener, false, true, 10000) {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Stays 0 until a caller sets it; the header shows whatever value it holds when it is bound.
     */
    var itemAllCount: Int = 0

    override val layout: Int = R.layout.item_card

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        if (parent == null) {
            throw IllegalArgumentException("parent is null")
        }

        return when (viewType) {
            BaseItemsAdapter.ViewType.Header.ordinal -> {
                ItemHeaderViewHolder(mLayoutInflater.inflate(R.layout.item_search_header_with_count, parent, false))
            }
            else -> ItemViewHolder(mLayoutInflater.inflate(layout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (isHeader(position)) {
            // The cast requires that positions isHeader reports were created with the Header view
            // type.
            val headerHolder = holder as ItemHeaderViewHolder
            headerHolder.itemCount?.let {
                it.text = String.format("商品数：%d件", itemAllCount)
            }
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    class ItemHeaderViewHolder(view: View?) : ViewHolder(view) {
        val itemCount: TextView? = view?.findViewById(R.id.item_count)
    }
}
