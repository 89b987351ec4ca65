/*
 * Shows popular items by reusing BaseItemsAdapter with the flags false and true, inflating
 * item_card for each row.
 */
package jp.sellevio.m.groupapp.view.popularItem

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseItemsAdapter

class PopularItemsAdapter(context: Context?, onItemClickListener: BaseItemsAdapter.OnItemClickListener)
    : BaseItemsAdapter(context, onItemClickListener, false, true) {

    override val layout = R.layout.item_card
}
