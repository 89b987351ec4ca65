package jp.sellevio.m.groupapp.view.top

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseCategoriesAdapter

/**
 * TOPで利用するCategoriesAdapter
 *
 */
class CategoriesAdapter(
    context: Context?
    , onCategoryClickListener: BaseCategoriesAdapter.OnCategoryClickListener
) : BaseCategoriesAdapter(context, onCategoryClickListener) {
    // レイアウト
    override val layout = R.layout.category_slide_card
}
