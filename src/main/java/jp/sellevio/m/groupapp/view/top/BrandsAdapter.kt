package jp.sellevio.m.groupapp.view.top

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseBrandsAdapter

/**
 * TOPで利用するBrandsAdapter
 *
 */
class BrandsAdapter(
    context: Context?
    , onBrandClickListener: BaseBrandsAdapter.OnBrandClickListener
) : BaseBrandsAdapter(context, onBrandClickListener, true) {
    // レイアウト
    override val layout = R.layout.brand_slide_card
}
