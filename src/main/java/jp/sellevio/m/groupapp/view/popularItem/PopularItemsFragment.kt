/*
 * Shows popular items in a two-column grid with a full-width header, loaded through
 * PopularItemsPresenter. onActivityCreated logs the screen and calls setup, which wires the
 * presenter, adapter, grid, footer scroll listener, bottom spacing and swipe refresh, then starts
 * the first load. showPopularItems and stopRefreshing are the view callbacks for the presenter,
 * one to replace the list and one to end the spinner. A pull to refresh reloads with network
 * errors shown; the first load leaves them hidden. Tapping an item that has a URL posts an RxBus
 * event to open it in a web activity.
 */
package jp.sellevio.m.groupapp.view.popularItem

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout

import com.github.salomonbrys.kodein.instance

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.PopularItemsContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.model.service.ItemService
import jp.sellevio.m.groupapp.model.service.PopularItemService
import jp.sellevio.m.groupapp.presenter.PopularItemsPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BaseItemsAdapter
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.RecyclerViewBottomListener
import jp.sellevio.m.groupapp.view.top.MainActivity

class PopularItemsFragment : BaseFragment(), PopularItemsContract.View, SwipeRefreshLayout.OnRefreshListener, BaseItemsAdapter.OnItemClickListener {

    lateinit private var mAdapter: PopularItemsAdapter
    /**
     * Both lateinit fields are assigned in setup. The presenter must exist before loadData runs at
     * the end of setup.
     */
    lateinit private var mPopularItemsPresenter: PopularItemsPresenter
    /**
     * Kodein resolves this lazily on first access.
     */
    private val mPopularItemService: PopularItemService by instance()

    override val layout = R.layout.fragment_popular_items

    private val LOG_SCREEN_NAME = "view_popular"

    companion object {
        fun newInstance(): PopularItemsFragment { return PopularItemsFragment() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        logScreen(LOG_SCREEN_NAME)

        setup()
    }

    private fun setup() {
        // presenter
        mPopularItemsPresenter = PopularItemsPresenter(this, mPopularItemService)

        // setup adapter
        mAdapter = PopularItemsAdapter(mContext, this)

        // setup grid layout manager
        val gridLayoutManager = GridLayoutManager(mContext, 2)
        // Header positions return spanCount (2) and take a whole row, while every other item
        // returns 1, so two items fit per row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (mAdapter.isHeader(position)) gridLayoutManager.spanCount else 1
            }
        }

        // setup recycler view
        val recyclerView = view.findViewById(R.id.popular_items_recycler_view) as RecyclerView
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = mAdapter
        recyclerView.setHasFixedSize(true)

        // A limit of 0 keeps no recycled views for the Data type, so each new data row gets a
        // fresh view instead of reusing one.
        recyclerView.recycledViewPool.setMaxRecycledViews(BaseItemsAdapter.ViewType.Data.ordinal, 0)

        val context = mContext
        if (context != null) {
            // bottom menu
            val activity = context as MainActivity
            val footerMenu = activity.findViewById<RelativeLayout>(R.id.footer_menu)
            val listener = RecyclerViewBottomListener(context, footerMenu)
            recyclerView.addOnScrollListener(listener)

            // Adds 50dp of bottom space, with the decoration told about the two-column span count
            // and the one header row.
            val space = Utils.dpToPx(context, 50f)
            val itemDecoration = BottomSpacesItemDecoration(space, gridLayoutManager.spanCount, 1)
            recyclerView.addItemDecoration(itemDecoration)
        }

        // refresh
        (view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout).setOnRefreshListener(this)

        loadData()
    }

    /**
     * Only onRefresh passes true; the first load from setup uses the default, false.
     */
    private fun loadData(isShowConnectedNetworkError: Boolean = false) {
        mPopularItemsPresenter.loadPopularItems(isShowConnectedNetworkError)
    }

    /**
     * Clearing first makes each result replace the list rather than append to it.
     */
    override fun showPopularItems(items: List<PopularItemService.PopularItem>) {
        mAdapter.clear()
        mAdapter.addAll(items)
    }

    override fun stopRefreshing() {
        (view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout?)?.isRefreshing = false
    }

    override fun onItemClick(item: ItemService.ItemData) {
        // Items with an empty URL are ignored on tap.
        if (item.url.isNotEmpty()) {
            RxBusProvider.instance.post(Events.OnStartWebActivityEvent(item.url))
        }
    }

    override fun onRefresh() {
        loadData(true)
    }

}
