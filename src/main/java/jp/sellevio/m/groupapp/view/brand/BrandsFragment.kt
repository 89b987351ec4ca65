/*
 * Shows the brand list in a two-column grid. In onActivityCreated it logs the screen, then setup
 * wires the adapter and RecyclerView, adds footer handling and bottom spacing, and finally
 * loadData creates a BrandsPresenter. That presenter reports back through showBrands, which fills
 * the adapter. A tapped brand posts a web-activity event with its link URL.
 */
package jp.sellevio.m.groupapp.view.brand

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.github.salomonbrys.kodein.instance

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.BrandsContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.presenter.BrandsPresenter
import jp.sellevio.m.groupapp.view.BaseBrandsAdapter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.RecyclerViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

class BrandsFragment : BaseFragment(), BrandsContract.View, BaseBrandsAdapter.OnBrandClickListener,
    WithPostReplaceFragment {

    override val layout = R.layout.fragment_brands
    /**
     * Assigned in setup before loadData runs, so showBrands can assume it is initialised.
     */
    private lateinit var mAdapter: BrandsAdapter
    private lateinit var mBrandsPresenter: BrandsPresenter
    private val mBrandManager: DataManager.BrandManager by injector.instance<DataManager.BrandManager>()

    companion object {
        private const val LOG_SCREEN_NAME = "view_brand"
        fun newInstance(): BrandsFragment {
            return BrandsFragment()
        }
    }

    // <editor-fold desc="Tracking">

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)

        // Runs here because setup reads view!!, which must already exist after onCreateView.
        setup()
    }

    private fun setup() {
        mAdapter = BrandsAdapter(mContext, this)
        val layoutManager = GridLayoutManager(mContext, 2)
        // view!! throws if the fragment has no view at this point.
        val rv = view!!.findViewById<RecyclerView>(R.id.brand_recycler_view)
        rv.layoutManager = layoutManager
        rv.adapter = mAdapter
        rv.setHasFixedSize(true)
        rv.setItemViewCacheSize(20)
        rv.isDrawingCacheEnabled = true
        rv.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        // フットタブぶんの領域
        mContext?.also { c ->
            rv.addOnScrollListener(RecyclerViewBottomListener(
                c, (c as MainActivity).findViewById(R.id.footer_menu)))
            // 50dp is converted to pixels and passed, along with the grid's span count of 2, to
            // the bottom decoration.
            val margin = Utils.dpToPx(c, 50F)
            val decoration = BottomSpacesItemDecoration(margin, layoutManager.spanCount)
            rv.addItemDecoration(decoration)
        }

        loadData()
    }

    // </editor-fold>

    // <editor-fold desc="Load data">

    private fun loadData() {
        // A new presenter is created on each load and holds this view and the injected brand
        // manager.
        mBrandsPresenter = BrandsPresenter(this, mBrandManager)
        mBrandsPresenter.loadBrands()
    }

    // </editor-fold>

    // <editor-fold desc="View">

    override fun showBrands(brands: List<DataManager.BrandManager.Brand>) {
        // Replaces the adapter's whole list with the presenter's result.
        mAdapter.brands = brands
    }

    // </editor-fold>

    // <editor-fold desc="Adapter callback">

    override fun onBrandClick(brand: DataManager.BrandManager.Brand) {
        // link_url is posted as-is, without the scheme checks that transitionScreen applies.
        RxBusProvider.instance.post(Events.OnStartWebActivityEvent(brand.link_url))
    }
}


// </editor-fold>
