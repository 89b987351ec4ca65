/*
 * Shows the user's stores in a fixed list of ten slots, with empty slots drawn as placeholder
 * cards. When the activity is created, the fragment logs the screen and wires the add button to
 * the shop-location screen. It then builds the adapter and creates a presenter that loads data and
 * reports back through `showMyStores`. The adapter must exist before `loadData` runs, because
 * `showMyStores` writes to `mAdapter`. A tapped store opens the shop detail screen with its code
 * and the name of its shop type.
 */
package jp.sellevio.m.groupapp.view.mystore

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.RelativeLayout

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.MyStoreListContract
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.presenter.MyStoreListPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.WithShopTypeNames
import jp.sellevio.m.groupapp.view.shop.ShopDetailFragment
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

class MyStoreListFragment: BaseFragment(), MyStoreListContract.View, MyStoreListAdapter.OnStoreClickListener, WithShopTypeNames, WithPostReplaceFragment {
    companion object {
        /**
         * Exposed as a plain static field so Java callers read it without a getter.
         */
        @JvmField
        var name = "mystore_list_fragment"
        fun newInstance(): MyStoreListFragment {
            return MyStoreListFragment()
        }
    }

    /**
     * Assigned only in `setupRecyclerView`; if `mContext` is null it stays unset, and
     * `showMyStores` would then throw.
     */
    private lateinit var mAdapter: MyStoreListAdapter
    private lateinit var mMyStoreListPresenter: MyStoreListPresenter
    override val layout: Int = R.layout.fragment_mystore_list

    private val LOG_SCREEN_NAME = "view_mystore"

    /**
     * `setup` runs here because it reads the fragment's view with `view!!`, which must already
     * exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        view!!.findViewById<Button>(R.id.btn_store_add).onClick { postReplaceFragment(ShopLocationFragment.name) }
        // With a null context, no list, presenter or scroll listener is set up, and only the add
        // button works.
        mContext?.run {
            // This must come before `loadData` so that `mAdapter` is ready when results arrive.
            setupRecyclerView(this)
            val preferencesManager = SharedPreferencesManager(this)
            mMyStoreListPresenter = MyStoreListPresenter(this@MyStoreListFragment, preferencesManager)
            mMyStoreListPresenter.loadData()

            // This cast throws if the host context is not `MainActivity`.
            val mainActivity = this as MainActivity
            val footer = mainActivity.findViewById<RelativeLayout>(R.id.footer_menu)
            val scrollView = view!!.findViewById<ObservableScrollView>(R.id.scroll_view)
            scrollView.setOnScrollViewListener(ObservableScrollViewBottomListener(this, footer))
        }
    }

    private fun setupRecyclerView(context: Context) {
        mAdapter = MyStoreListAdapter(context, this)
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.shop_list_recycler_view)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)
        // 45dp is converted to pixels for the current screen density before being given to the
        // decoration.
        val margin = Utils.dpToPx(context, 45F)
        val decoration = BottomSpacesItemDecoration(margin, 1)
        recyclerView.addItemDecoration(decoration)
    }

    override fun showMyStores(stores: List<MyStoreService.MyStore>) {
        val list = mutableListOf<MyStoreService.MyStore?>()
        // Three stores give those three followed by seven nulls; stores past the tenth are
        // dropped.
        for (i in 0 until 10) {
            list.add(stores.getOrNull(i)) // missing entries are added as null
        }

        mAdapter.stores = list
    }

    override fun onStoreClick(store: MyStoreService.MyStore) {
        mContext?.run {
            // A shop type code with no name in the map sends an empty string.
            postReplaceFragment(ShopDetailFragment.name, ShopDetailFragment.Params(store.storeCd, getShopTypeNames(this)[store.shopTypeCd] ?: ""))
        }
    }
}
