package jp.sellevio.m.groupapp.view.top

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseItemsAdapter

/**
 * TOPで利用するPopularItemsAdapter
 *
 */
class PopularItemsAdapter(
    context: Context?
    , onItemClickListener: BaseItemsAdapter.OnItemClickListener
) : BaseItemsAdapter(context, onItemClickListener, true) {
    // レイアウト
    override val layout = R.layout.popular_item_slide_card
}
