/*
 * Shows category cards with the category_card layout; everything else is inherited from
 * BaseCategoriesAdapter, which receives the context and click listener.
 */
package jp.sellevio.m.groupapp.view.category

import android.content.Context
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseCategoriesAdapter

class CategoriesAdapter(context: Context?, onCategoryClickListener: BaseCategoriesAdapter.OnCategoryClickListener)
    : BaseCategoriesAdapter(context, onCategoryClickListener) {

    override val layout: Int = R.layout.category_card

}
