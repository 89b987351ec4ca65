/*
 * Shows shop types in a RecyclerView and areas in an expandable list, and turns a click in either
 * into navigation. Setup runs once the activity exists: both adapters are built first, then the
 * presenter is created with the prefecture manager and asked to load data, which calls back into
 * showAreaList. Each click wraps the chosen item's code and name in the target fragment's Params
 * and posts a replace request. The back button only posts a back-stack event on the bus.
 */
package jp.sellevio.m.groupapp.view.shop

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.RelativeLayout

import com.github.salomonbrys.kodein.instance

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.contract.ShopTypeContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.presenter.ShopTypePresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

import kotlinx.android.synthetic.main.fragment_shop_type.*

class ShopTypeFragment : BaseFragment(), ShopTypeContract.View, ShopTypeAdapter.OnShopTypeClickListener, AreaAdapter.OnPrefectureClickListener, WithPostReplaceFragment {


    companion object {
        @JvmField
        var name = "shop_type_fragment"
        fun newInstance() = ShopTypeFragment()
    }

    override fun postReplaceFragment(fragmentName: String, params: Any?, isClearStack: Boolean) {
        super.postReplaceFragment(fragmentName, params, isClearStack)
    }

    override val layout = R.layout.fragment_shop_type

    // Resolved lazily through the injector, so it is first accessed when setup builds the
    // presenter.
    private val mPrefectureManager: DataManager.PrefectureManager by injector.instance()
    private lateinit var mShopTypePresenter: ShopTypePresenter
    private lateinit var mShopTypeAdapter: ShopTypeAdapter
    private lateinit var mAreaAdapter: AreaAdapter
    private val LOG_SCREEN_NAME = "view_shop_search"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    /**
     * Setup
     */
    private fun setup() {
        // The adapters must exist before loadData runs below, since showAreaList writes to the
        // lateinit mAreaAdapter and would throw if it were not yet set.
        setupRecyclerView()
        setupExpandableListView()

        btn_back.onClick {
            RxBusProvider.instance.post(Events.OnBackStackFragmentEvent())
        }

        mContext?.let {
            // The cast assumes the host is MainActivity and fails for any other host; the scroll
            // listener is handed that activity's footer menu.
            val footerMenu = (it as MainActivity).findViewById<RelativeLayout>(R.id.footer_menu)
            scroll_view.setOnScrollViewListener(ObservableScrollViewBottomListener(it, footerMenu))
        }

        mShopTypePresenter = ShopTypePresenter(this, mPrefectureManager)
        mShopTypePresenter.loadData()
    }

    /**
     * ShopTypeAdapterのセットアップ
     */
    private fun setupRecyclerView() {
        mShopTypeAdapter = ShopTypeAdapter(mContext, this)
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        val rv = shop_type_recycler_view
        rv.layoutManager = layoutManager
        rv.adapter = mShopTypeAdapter

        // The list sits inside scroll_view, so nested scrolling is turned off and the outer view
        // does the scrolling; fixed size declares that item changes don't alter the list's own
        // size.
        rv.isNestedScrollingEnabled = false
        rv.setHasFixedSize(true)
    }

    private fun setupExpandableListView() {
        mAreaAdapter = AreaAdapter(mContext, this)
        area_list_view.setAdapter(mAreaAdapter)
        // setNestedScrollingEnabled exists on views only from Lollipop, so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            area_list_view.isNestedScrollingEnabled = false
        }
    }

    override fun showAreaList(areaList: List<DataManager.PrefectureManager.Area>) {
        // Replaces the whole list rather than merging it, then asks the adapter to rebind every
        // row.
        mAreaAdapter.areaList = areaList
        mAreaAdapter.notifyDataSetChanged()
    }

    /**
     * shopTypeをクリックした時。エリア選択画面に遷移
     */
    override fun onShopTypeClick(shopType: ShopTypeAdapter.ShopType) {
        // Passes the raw value held by shopTypeCd, not the wrapper itself.
        val params = ShopTypeAreaFragment.Params(
            shopTypeCd = shopType.shopTypeCd.value, shopTypeName = shopType.shopTypeName
        )
        postReplaceFragment(ShopTypeAreaFragment.name, params)
    }

    /**
     * Prefectureをクリックした時。店舗一覧画面に遷移
     */
    override fun onPrefectureClick(prefecture: DataManager.PrefectureManager.Prefecture) {
        val params = ShopListFragment.Params(
            prefectureCd = prefecture.pref_cd, prefectureName = prefecture.pref_nm
        )
        postReplaceFragment(ShopListFragment.name, params)
    }

}
