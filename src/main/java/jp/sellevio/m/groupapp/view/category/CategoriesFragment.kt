/*
 * Shows categories in a two-column grid and asks for a web activity with a category's link when a
 * card is tapped. onActivityCreated logs the screen and runs setup. setup builds the adapter and
 * configures the RecyclerView, then calls loadData, which creates a CategoriesPresenter over the
 * injected category manager. The presenter gets this fragment as its view, and showCategories is
 * the view method that hands a list to the adapter. Taps come back through the adapter's click
 * listener and are posted to the app-wide RxBus.
 */
package jp.sellevio.m.groupapp.view.category

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import com.github.salomonbrys.kodein.instance
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.CategoriesContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.presenter.CategoriesPresenter
import jp.sellevio.m.groupapp.view.BaseCategoriesAdapter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.RecyclerViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

class CategoriesFragment: BaseFragment(), CategoriesContract.View, BaseCategoriesAdapter.OnCategoryClickListener, WithPostReplaceFragment {
    /**
     * Screen name passed to logScreen each time onActivityCreated runs.
     */
    private val LOG_SCREEN_NAME: String = "view_category"

    companion object {
        fun newInstance(): CategoriesFragment {
            return CategoriesFragment()
        }
    }

    private val mCategoryManager by injector.instance<DataManager.CategoryManager>()

    /**
     * Created in setup before loadData runs; if showCategories were reached earlier, the lateinit
     * access would throw.
     */
    private lateinit var mAdapter: CategoriesAdapter

    private lateinit var mCategoriesPresenter: CategoriesPresenter

    override val layout: Int = R.layout.fragment_categories

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        mAdapter = CategoriesAdapter(mContext, this)
        // Two columns; the bottom spacing decoration below reads the same spanCount.
        val layoutManager = GridLayoutManager(mContext, 2)
        view.findViewById<RecyclerView>(R.id.category_recycler_view).apply {
            this.layoutManager = layoutManager
            this.adapter = mAdapter
            this.setHasFixedSize(true)
            this.setItemViewCacheSize(20)
            this.isDrawingCacheEnabled = true
            this.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            // The footer lookup casts the context to MainActivity, so this block requires that
            // host. With a null context, neither the scroll listener nor the bottom spacing is
            // added.
            mContext?.let { context ->
                val footerMenu = (context as MainActivity).findViewById<RelativeLayout>(R.id.footer_menu)
                this.addOnScrollListener(RecyclerViewBottomListener(context, footerMenu))
                // Padding computed from 50.0f by Utils.dpToPx, then passed with the span count to
                // BottomSpacesItemDecoration.
                val padding = Utils.dpToPx(context, 50.0f)
                val decoration = BottomSpacesItemDecoration(padding, layoutManager.spanCount)
                this.addItemDecoration(decoration)
            }
        }
        // Runs after the adapter is attached, so categories handed to showCategories have a
        // target.
        loadData()
    }

    private fun loadData() {
        // A new presenter is created on every setup, which means each time onActivityCreated runs,
        // with this fragment as its view.
        mCategoriesPresenter = CategoriesPresenter(this, mCategoryManager)
        mCategoriesPresenter.loadCategories()
    }

    override fun showCategories(categories: List<DataManager.CategoryManager.Category>) {
        // Replaces the list the adapter holds with the one delivered.
        mAdapter.categories = categories
    }

    override fun onCategoryClick(category: DataManager.CategoryManager.Category) {
        // Posts only the category's link_url; opening the page is left to whatever subscribes to
        // OnStartWebActivityEvent.
        RxBusProvider.instance.post(Events.OnStartWebActivityEvent(category.link_url))
    }

}
