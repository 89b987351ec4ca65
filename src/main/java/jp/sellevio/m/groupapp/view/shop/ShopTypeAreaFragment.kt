/*
 * Shows the areas and prefectures for one chosen shop type, and when a prefecture is tapped it
 * asks for the shop list for that prefecture and shop type. On activity creation it logs the
 * screen and wires the title, the back button and the scroll listener. It then builds the
 * presenter, whose area list arrives through showAreaList into the expandable list's adapter. Both
 * setup and onPrefectureClick depend on the Params that newInstance stores.
 */
package jp.sellevio.m.groupapp.view.shop

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.salomonbrys.kodein.instance

import java.io.Serializable

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.contract.ShopTypeContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.presenter.ShopTypePresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.NonScrollExpandableListView
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

class ShopTypeAreaFragment
: BaseFragment(), ShopTypeContract.View
, AreaAdapter.OnPrefectureClickListener, WithPostReplaceFragment {

    // Serializable so it can be carried in a Bundle; it holds the shop-type code and name chosen
    // on the previous screen.
    data class Params(val shopTypeCd: String, val shopTypeName: String) : Serializable

    override val layout: Int
        get() = R.layout.fragment_shop_type_area

    // Screen name passed to logScreen each time the activity is created.
    private val LOG_SCREEN_NAME = "view_shop_genre_search"
    private lateinit var mShopTypePresenter: ShopTypePresenter
    private lateinit var mAreaAdapter: AreaAdapter
    private val mPrefectureManager: DataManager.PrefectureManager by instance()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup() {
        // Reads the Params under PARAMS_KEY, the key newInstance writes to.
        val params = bundle.getSerializable(PARAMS_KEY) as Params
                ?: throw IllegalArgumentException("params is null")
        // Must run before the presenter is built, because showAreaList writes to mAreaAdapter, a
        // lateinit that has to be set before loadData can fill it.
        setupExpandableListView()
        view?.findViewById<TextView>(R.id.shop_type_name)?.text = params.shopTypeName
        view?.findViewById<Button>(R.id.btn_back)?.onClick {
            // Going back is requested by posting an event on the bus rather than handled in this
            // fragment.
            RxBusProvider.instance.post(Events.OnBackStackFragmentEvent())
        }

        // The host must be MainActivity, since the context is cast to it to reach the footer menu
        // that the scroll listener is given.
        mContext?.let { context ->
            val footerMenu = (context as MainActivity).findViewById<RelativeLayout>(R.id.footer_menu)
            view?.findViewById<ObservableScrollView>(R.id.scroll_view)
                    ?.setOnScrollViewListener(ObservableScrollViewBottomListener(context, footerMenu))
        }

        mShopTypePresenter = ShopTypePresenter(this, mPrefectureManager)
        mShopTypePresenter.loadData()

    }

    private fun setupExpandableListView() {
        mAreaAdapter = AreaAdapter(mContext, this)
        view?.findViewById<NonScrollExpandableListView>(R.id.area_list_view)?.setAdapter(mAreaAdapter)
        // isNestedScrollingEnabled exists only from API 21, so nested scrolling of the list is
        // turned off only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view?.findViewById<NonScrollExpandableListView>(R.id.area_list_view)?.isNestedScrollingEnabled = false
        }
    }

    // Replaces the whole list and redraws every group, so mAreaAdapter must already be set by
    // setupExpandableListView.
    override fun showAreaList(areaList: List<DataManager.PrefectureManager.Area>) {
        mAreaAdapter.areaList = areaList
        mAreaAdapter.notifyDataSetChanged()
    }

    override fun onPrefectureClick(prefecture: DataManager.PrefectureManager.Prefecture) {
        // The Params are read from the bundle again on every tap rather than kept from setup.
        val params = bundle.getSerializable(PARAMS_KEY) as Params
                ?: throw IllegalArgumentException("params is null")
        // Pairs the tapped prefecture's code and name with this screen's shop-type code and name;
        // for example, a tap on a prefecture under the Alpen type passes both pairs on.
        val shopListParams = ShopListFragment.Params(
                prefecture.pref_cd,
                prefecture.pref_nm,
                params.shopTypeCd,
                params.shopTypeName
        )

        // Asks for ShopListFragment by its name, with the combined params.
        postReplaceFragment(ShopListFragment.name, shopListParams)
    }

    companion object {
        @JvmField var name = "shop_type_area_fragment"
        @JvmField var PARAMS_KEY = "params"
        /**
         * Stores params under PARAMS_KEY in the new fragment's arguments, where setup and
         * onPrefectureClick expect to find them.
         */
        fun newInstance(params: Params): ShopTypeAreaFragment {
            return ShopTypeAreaFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PARAMS_KEY, params)
                }
            }
        }
    }
}
