/*
 * Brand-card adapter that reuses BaseBrandsAdapter with the brand_card layout and false as its
 * third argument.
 */
package jp.sellevio.m.groupapp.view.brand

import android.content.Context

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.view.BaseBrandsAdapter

class BrandsAdapter(context: Context?, onBrandClickListener: BaseBrandsAdapter.OnBrandClickListener) :
    BaseBrandsAdapter(context, onBrandClickListener, false) {

    override val layout = R.layout.brand_card
}
