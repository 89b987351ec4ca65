/*
 * Shows item search results in a two-column grid, driven by a single query object, mItemRequest,
 * that every control rewrites. setup must run after the view exists, so it runs from
 * onActivityCreated. It reads Params from the arguments, builds the presenter, adapter, grid, sale
 * filter, sort spinner and search dialog, and issues the first query. Each filter, sort, refresh
 * or dialog action copies mItemRequest with new fields and cur_page "1", then calls loadData. The
 * presenter answers through showItems or clearItems. The scroll listener asks for the next page at
 * the bottom of the list, guarded by mIsLoading.
 */
package jp.sellevio.m.groupapp.view.item

import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.github.salomonbrys.kodein.instance

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.ItemContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.model.service.ItemService
import jp.sellevio.m.groupapp.presenter.ItemPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BaseItemsAdapter
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.top.MainActivity

import java.io.Serializable

class ItemSearchFragment : BaseFragment(), ItemContract.View
                            , SwipeRefreshLayout.OnRefreshListener
                            , BaseItemsAdapter.OnItemClickListener
                            , SearchItemDialog.OnSearchClickListener {
    override val layout: Int
        get() = R.layout.fragment_item_search
    private lateinit var mItemPresenter: ItemPresenter
    private lateinit var mSearchItemDialog: SearchItemDialog
    private lateinit var mAdapter: ItemsAdapter
    private lateinit var mBottomSpacesItemDecoration : BottomSpacesItemDecoration
    // Set to true only by the scroll listener before it requests a further page, and set back to
    // false in showItems and clearItems, so one page request is in flight at a time; loadData
    // itself does not touch it.
    internal var mIsLoading = false
    // Taken from each response's cur_page, while mTotalPage is only refreshed when page 1 arrives.
    internal var mCurrentPage: Int = 0
    internal var mTotalPage: Int = 0
    private val mItemService : ItemService by instance()
    private val mCategoryManager: DataManager.CategoryManager by instance()
    private val mBrandManager: DataManager.BrandManager by instance()

    // The current query; handlers replace it with copy(), so earlier filters, sort and price
    // settings carry over into later requests.
    internal var mItemRequest: ItemService.ItemRequest = ItemService.ItemRequest()

    // mapOf keeps insertion order, so spinner position i maps to the i-th key in onItemSelected;
    // position 0 is Popular.
    private val mShowRanks = mapOf(
        ItemService.ShowRank.Popular.value to "人気順",
        ItemService.ShowRank.New.value to "新着順",
        ItemService.ShowRank.CheapOrder.value to "価格が安い順",
        ItemService.ShowRank.Expensive.value to "価格が高い順")

    private val LOG_SCREEN_NAME = "view_product_list"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    private fun setup(){
        // newInstance stores Params under PARAMS_KEY; the unchecked as-cast throws if the fragment
        // was created without them.
        val params: Params = bundle.getSerializable(PARAMS_KEY) as Params
        mItemPresenter = ItemPresenter(this, mItemService)

        mSearchItemDialog = SearchItemDialog.newInstance()

        mAdapter = ItemsAdapter(mContext, this)
        mAdapter.setHasStableIds(true)
        setupRecyclerView(mAdapter)
        setupSaleFilter()
        setupSpinner()

        // Prefills the dialog with keyword, category and brand codes from the current query;
        // gender, price and colour are not passed back to it.
        val showSearchDialog =  {
            mSearchItemDialog.keyword = mItemRequest.keyword
            mSearchItemDialog.parentCategoryCd = mItemRequest.p_category_cd
            mSearchItemDialog.childCategoryCd = mItemRequest.c_category_cd
            mSearchItemDialog.brandCd = mItemRequest.brand_cd
            mSearchItemDialog.show(childFragmentManager, "Item Search" )
        }

        view!!.findViewById<TextView>(R.id.search_condition).onClick { showSearchDialog() }
        view!!.findViewById<Button>(R.id.btn_search_item).onClick { showSearchDialog() }
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)

        // The first query uses only the keyword, parent category and brand from Params; it must be
        // built before setSearchText, which reads it.
        mItemRequest = ItemService.ItemRequest(keyword = params.keyword, p_category_cd = params.parentCategoryCd, brand_cd = params.brandCd)
        loadData(mItemRequest)
        setSearchText()
    }

    private fun setupRecyclerView(itemsAdapter: ItemsAdapter){
        val gridLayoutManager = GridLayoutManager(mContext, 2)
        // Header rows take the full width: with spanCount 2, a header position returns 2 and an
        // item returns 1.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (itemsAdapter.isHeader(position)) gridLayoutManager.spanCount else 1
            }
        }

        val dataRecyclerView = view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view)
        dataRecyclerView.layoutManager =  gridLayoutManager
        dataRecyclerView.adapter = itemsAdapter
        dataRecyclerView.isDrawingCacheEnabled = true
        dataRecyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        val recycledViewPool = dataRecyclerView.recycledViewPool
        // A pool size of 0 for the Data view type means data cells scrolled off screen are dropped
        // rather than kept for reuse.
        recycledViewPool.setMaxRecycledViews(BaseItemsAdapter.ViewType.Data.ordinal, 0)
        val bottomSpace = Utils.dpToPx(dataRecyclerView.context, 50f)
        // Leaves 50dp of space at the bottom; its totalCount is updated from each page-1 response
        // in showItems.
        mBottomSpacesItemDecoration = BottomSpacesItemDecoration(bottomSpace, gridLayoutManager.spanCount, 1)
        dataRecyclerView.addItemDecoration(mBottomSpacesItemDecoration)

        // フッターの制御
        val mainActivity = dataRecyclerView.context as MainActivity
        val footerMenu = mainActivity.findViewById<RelativeLayout>(R.id.footer_menu)!!

        val menuAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_up_menu)

        dataRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only purely vertical scrolls are handled.
                if (recyclerView != null && dy != 0 && dx == 0) {
                    // Scrolling up always brings the footer menu back.
                    if (dy < 0) {
                        footerMenu.visibility = View.VISIBLE
                    } else if (!recyclerView.canScrollVertically(1)) {
                        // For example, with mCurrentPage 2 and mTotalPage 5, this requests
                        // cur_page "3"; on page 5 of 5 the else branch runs instead.
                        if (mCurrentPage < mTotalPage) {
                            if (!mIsLoading) {
                                mIsLoading = true
                                mItemRequest = mItemRequest.copy(cur_page = (mCurrentPage+1).toString() )
                                loadData(mItemRequest)
                            }
                        } else {
                            // 最終
                            footerMenu.startAnimation(menuAnimation)
                            // post defers the scroll until after the current layout pass, keeping
                            // the last item in view while the footer animates in.
                            footerMenu.visibility = View.VISIBLE
                            recyclerView.post {
                                recyclerView.scrollToPosition(recyclerView.adapter.itemCount - 1)
                            }
                        }

                    } else {
                        // Scrolling down before the bottom is reached hides the footer.
                        footerMenu.visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun setupSaleFilter(){
        view!!.findViewById<ImageView>(R.id.btn_item_all).onClick {
            view!!.findViewById<ImageView>(R.id.btn_item_all).setImageDrawable(Utils.getDrawableImage(mContext, R.drawable.btn_item_all_on))
            view!!.findViewById<ImageView>(R.id.btn_item_sales).setImageDrawable(Utils.getDrawableImage(mContext, R.drawable.btn_item_sales_off))
            // Resetting cur_page to 1 makes showItems clear the adapter and replace the results,
            // rather than append to them.
            mItemRequest = mItemRequest.copy(price_kbn = ItemService.PriceType.All.value, cur_page = 1.toString() )
            loadData(mItemRequest)
        }

        view!!.findViewById<ImageView>(R.id.btn_item_sales).onClick {
            view!!.findViewById<ImageView>(R.id.btn_item_all).setImageDrawable(Utils.getDrawableImage(mContext, R.drawable.btn_item_all_off))
            view!!.findViewById<ImageView>(R.id.btn_item_sales).setImageDrawable(Utils.getDrawableImage(mContext, R.drawable.btn_item_sales_on))
            mItemRequest = mItemRequest.copy(price_kbn = ItemService.PriceType.Sales.value, cur_page = 1.toString() )
            loadData(mItemRequest)
        }

        // Tints the button on press and clears the tint on release or cancel; returning false lets
        // the click listener still fire.
        view!!.findViewById<ImageView>(R.id.btn_item_all).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> (v as ImageView).setColorFilter(Color.argb(150, 200, 200, 200))
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> (v as ImageView).setColorFilter(null as ColorFilter?)
            }
            false
        }

        view!!.findViewById<ImageView>(R.id.btn_item_sales).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> (v as ImageView).setColorFilter(Color.argb(150, 200, 200, 200))
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> (v as ImageView).setColorFilter(null as ColorFilter?)
            }
            false
        }

    }

    private fun setupSpinner(){
        // Centers the text of the closed spinner; the dropdown rows use the platform layout set
        // below.
        val spinnerAdapter = object : ArrayAdapter<String>(mContext, R.layout.spinner_item, mShowRanks.values.toTypedArray()) {

            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val v = super.getView(position, convertView, parent)
                (v as TextView).gravity = Gravity.CENTER

                return v
            }
        }
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view!!.findViewById<Spinner>(R.id.spi_sort).adapter = spinnerAdapter
        // Selects the first entry (Popular) without animation before the listener is attached.
        view!!.findViewById<Spinner>(R.id.spi_sort).setSelection(0,false)
        view!!.findViewById<Spinner>(R.id.spi_sort).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Converts the position back to the ShowRank value via the same key order used for
                // the labels.
                val showRank = mShowRanks.keys.toTypedArray()[position]
                mItemRequest = mItemRequest.copy(show_rank = showRank, cur_page = 1.toString() )
                loadData(mItemRequest)
            }
        }
    }

    internal fun loadData(itemRequest: ItemService.ItemRequest){
        // Sorting, filtering and refreshing all reach the presenter through here.
        showProgress()
        mItemPresenter.searchItems(itemRequest)
    }

    private fun setSearchText() {
        val textView = view!!.findViewById<TextView>(R.id.search_condition)
        // Priority is keyword, then parent category name, then brand name; child category never
        // sets the label. A code with no match in the cached list shows an empty label.
        val text: CharSequence = when {
            mItemRequest.keyword.isNotEmpty() -> mItemRequest.keyword
            mItemRequest.p_category_cd.isNotEmpty() -> mCategoryManager.categoryList.categorylist.firstOrNull{it.p_category_cd == mItemRequest.p_category_cd}?.p_category_nm ?: ""
            mItemRequest.brand_cd.isNotEmpty() -> mBrandManager.brandList.brandlist.firstOrNull{it.brand_cd == mItemRequest.brand_cd}?.brand_nm ?: ""
            else -> ""
        }
        textView.text = text
    }

    /*-----------------------------------------
        ItemContract.View
    -----------------------------------------*/

    override fun showItems(items: ItemService.Items) {
        // Ends the pull-to-refresh indicator whether or not items arrived.
        val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.isRefreshing = false

        // A null itemlist leaves the current results untouched but still releases mIsLoading.
        if(items.itemlist != null){
            // Page 1 means a new query: the old rows are cleared and the page and item totals are
            // reset, while later pages are appended.
            if(items.cur_page == 1){
                mAdapter.clear()
                mTotalPage = items.ttl_page
                mBottomSpacesItemDecoration.totalCount = items.ttl_cnt
            }
            mCurrentPage = items.cur_page
            mAdapter.itemAllCount = items.ttl_cnt

            // Fixed size is turned off while rows are added, then on again.
            view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view)?.setHasFixedSize(false)
            mAdapter.addAll(items.itemlist)
            view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view)?.setHasFixedSize(true)

            if(items.cur_page == 1) {
                // A new query starts at the top of the list.
                view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view).scrollToPosition(0)
            }
        }
        mIsLoading = false
    }

    // Empties the list and sets the total count to 0, then releases the paging guard.
    override fun clearItems() {
        view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view)?.setHasFixedSize(false)
        mAdapter.clear()
        mAdapter.itemAllCount = 0
        mAdapter.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(R.id.search_items_recycler_view)?.setHasFixedSize(true)
        mIsLoading = false
    }

    /*-----------------------------------------
        BaseItemsAdapter.OnItemClickListener
    -----------------------------------------*/
    override fun onItemClick(item: ItemService.ItemData) {
        // Items with an empty url do nothing; otherwise an event is posted on the Rx bus to open
        // the url.
        if(item.url.isNotEmpty()){
            RxBusProvider.instance.post(Events.OnStartWebActivityEvent(item.url))
        }
    }
    /*-----------------------------------------
        SwipeRefreshLayout.OnRefreshListener
    -----------------------------------------*/
    override fun onRefresh() {
        // Reloads page 1 with every current filter and sort kept.
        mItemRequest = mItemRequest.copy(cur_page = 1.toString() )
        loadData(mItemRequest)
    }

    /*-----------------------------------------
        SearchItemDialog.OnSearchClickListener
    -----------------------------------------*/
    override fun onSearchClick(searchData: SearchItemDialog.SearchData) {
        // Replaces all dialog-driven fields, including gender, price and colour; sort and
        // price_kbn stay as they were.
        mItemRequest = mItemRequest.copy(
            keyword = searchData.keyword,
            p_category_cd = searchData.parentCategoryCd,
            c_category_cd = searchData.childCategoryCd,
            brand_cd = searchData.brandCd,
            gender_cd = searchData.genderCd,
            price_fm = searchData.priceFrom,
            price_to = searchData.priceTo,
            color_cd = searchData.colorCd,
            cur_page = 1.toString() )
        // The label is updated before the request is sent, so it changes at once.
        setSearchText()
        loadData(mItemRequest)
    }

    companion object {
        /**
         * setup reads the arguments back under the same key.
         */
        @JvmField var PARAMS_KEY = "params"
        @JvmField var name = "item_search"
        fun newInstance(params: Params) = ItemSearchFragment().apply {
            arguments = Bundle().apply { putSerializable(ItemSearchFragment.PARAMS_KEY, params) }
        }
    }

    // Serializable so it can travel in the fragment's arguments Bundle.
    data class Params(
        val keyword: String = "",
        val parentCategoryCd: String = "",
        val parentCategoryName: String = "",
        val brandCd: String = "",
        val brandName: String = ""
    ) : Serializable
}
