/*
 * Shows the shops for one prefecture, optionally narrowed by a shop type, using search criteria
 * passed in as serialized arguments. Once the activity is created, it logs the screen, builds a
 * presenter around the injected shop service, sets the header text, shows progress and asks the
 * presenter to search. The presenter returns results through showShops, which passes them to the
 * adapter. Tapping a row calls onShopClick, which reads the same arguments again to open the
 * detail screen.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.salomonbrys.kodein.instance
import java.io.Serializable
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.ShopListContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.presenter.ShopListPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

class ShopListFragment : BaseFragment(), ShopListContract.View, ShopListAdapter.OnShopClickListener, WithPostReplaceFragment {

    /**
     * An empty shopTypeCd means no type filter; both the header text and the search call branch on
     * it.
     */
    data class Params(val prefectureCd: String, val prefectureName: String, val shopTypeCd: String = "", val shopTypeName: String = "") : Serializable

    companion object {
        @JvmField var PARAMS_KEY = "params"
        @JvmField var name = "shop_list_fragment"
        /**
         * Stores params under PARAMS_KEY; setup and onShopClick cast that entry back to Params, so
         * this factory is how the fragment receives its criteria.
         */
        fun newInstance(params: Params): ShopListFragment {
            val fragment = ShopListFragment()
            val bundle = Bundle()
            bundle.putSerializable(PARAMS_KEY, params)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var mShopListPresenter: ShopListPresenter
    private lateinit var mAdapter: ShopListAdapter

    /**
     * Resolved lazily from the injector on first access, which happens when setup builds the
     * presenter.
     */
    private val mShopService : ShopService by injector.instance<ShopService>()

    override val layout: Int
        get() = R.layout.fragment_shop_list

    private val LOG_SCREEN_NAME = "view_shop_search"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        val params = bundle.getSerializable(PARAMS_KEY) as Params
        requireNotNull(params) { "params is null" }
        val backBtn = view!!.findViewById(R.id.btn_back) as Button
        backBtn.onClick { RxBusProvider.instance.post(Events.OnBackStackFragmentEvent()) }

        mShopListPresenter = ShopListPresenter(this, mShopService)

        val shopType = view!!.findViewById(R.id.shop_type_name) as TextView
        shopType.text = if (params.shopTypeCd.isNotEmpty()) {
            String.format("%s　%s", params.shopTypeName, params.prefectureName)
        } else {
            params.prefectureName
        }

        showProgress() //Show Progress
        // The two-argument search filters by prefecture and type; the one-argument form filters by
        // prefecture only.
        if (params.shopTypeCd.isNotEmpty()) {
            mShopListPresenter.searchShops(params.prefectureCd, params.shopTypeCd)
        } else {
            mShopListPresenter.searchShops(params.prefectureCd)
        }

        // The list and the footer-hiding scroll listener are set up only when a context exists,
        // and the cast assumes the host is MainActivity.
        mContext?.let { context ->
            setupRecyclerView(context)
            val activity = context as MainActivity
            val footerMenu = activity.findViewById(R.id.footer_menu) as RelativeLayout
            val scrollView = view!!.findViewById(R.id.scroll_view) as ObservableScrollView
            scrollView.setOnScrollViewListener(ObservableScrollViewBottomListener(context, footerMenu))
        }
    }

    private fun setupRecyclerView(context: Context) {
        mAdapter = ShopListAdapter(context, this)

        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        val recyclerView = view!!.findViewById(R.id.shop_list_recycler_view) as RecyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        // Nested scrolling is off so that the enclosing ObservableScrollView handles scrolling.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        //Calculate Space Size
        val marginPx = Utils.dpToPx(context, 45f)

        // The 45 dp value is converted to pixels first, so the spacing is the same on every screen
        // density.
        val itemDecoration = BottomSpacesItemDecoration(marginPx, 1)
        recyclerView.addItemDecoration(itemDecoration)
    }

    override fun showShops(shops: List<ShopService.Shop>) {
        // Replaces the adapter's whole list with the presenter's results.
        mAdapter.shops = shops
    }

    override fun onShopClick(shop: ShopService.Shop) {
        val params = bundle.getSerializable(PARAMS_KEY) as Params
        // Opens the detail screen with the tapped shop's code plus the type and prefecture names
        // from this screen's arguments.
        postReplaceFragment(ShopDetailFragment.name, ShopDetailFragment.Params(shop.shop_cd, params.shopTypeName , params.prefectureName))
    }

}
