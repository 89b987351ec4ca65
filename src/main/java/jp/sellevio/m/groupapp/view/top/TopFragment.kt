/*
 * Builds the top screen: an auto-sliding information pager with dot indicators, a news line,
 * horizontal category and brand lists with prev/next arrows, store-category buttons and footer
 * links. onActivityCreated calls setup, which wires the views once and then calls loadData.
 * loadData builds a TopPresenter that reports back through the TopContract.View methods, filling
 * the adapters and finally revealing the scroll view and footer. The slide timer and
 * mInformationCurrentPage are shared by the pager's page listener and the timer's runnable. The
 * timer starts from showInformationList or onResume and stops in onPause or onRefresh. Links go
 * either to an in-app web screen through an RxBus event or to an external browser.
 */
package jp.sellevio.m.groupapp.view.top

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.github.salomonbrys.kodein.instance

import java.util.Timer
import java.util.TimerTask

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.TopContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.eventbus.RxBusUtils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager
import jp.sellevio.m.groupapp.model.manager.StoreCategoryManager
import jp.sellevio.m.groupapp.model.service.InformationService
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.model.service.VersionService
import jp.sellevio.m.groupapp.presenter.TopPresenter
import jp.sellevio.m.groupapp.view.BaseBrandsAdapter
import jp.sellevio.m.groupapp.view.BaseCategoriesAdapter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.WithStartWebBrowser
import jp.sellevio.m.groupapp.view.WithTransitionScreen

import kotlinx.android.synthetic.main.fragment_top.*

import rx.functions.Action1

/**
 * The fragment is its own refresh, information, category and brand listener, so every click and
 * pull-to-refresh callback lands in the overrides below.
 */
class TopFragment : BaseFragment(),
    TopContract.View, SwipeRefreshLayout.OnRefreshListener, InformationPagerAdapter.OnInformationClickListener,
    BaseCategoriesAdapter.OnCategoryClickListener, BaseBrandsAdapter.OnBrandClickListener,
    WithTransitionScreen, WithStartWebBrowser, WithPostReplaceFragment {

    companion object {
        /**
         * The fragment compares this value with OnScrollTopEvent.tag, so a scroll-to-top event
         * acts only when it carries this value.
         */
        @JvmField var name = "top_fragment"

        fun newInstance() = TopFragment()

        /**
         * This is the period in milliseconds of the fixed-rate slide timer, whose first tick comes
         * 100 ms after scheduling.
         */
        private const val SLIDE_INTERVAL = 2500L

        private const val LOG_SCREEN_NAME = "view_top"
    }

    override val layout: Int
        get() = R.layout.fragment_top

    /**
     * These are delegated properties from the Kodein injector, and each is only handed on to the
     * presenter or read in a click handler.
     */
    private val mInformationService: InformationService by injector.instance()
    private val mCategoryManager: DataManager.CategoryManager by injector.instance()
    private val mBrandManager: DataManager.BrandManager by injector.instance()
    private val mStoreCategoryManager: StoreCategoryManager by injector.instance()
    private val mVersionService: VersionService by injector.instance()

    /**
     * The fragment builds a new presenter on every loadData, so each pull-to-refresh uses a fresh
     * instance.
     */
    private lateinit var mTopPresenter: TopPresenter
    private lateinit var mInformationPagerAdapter: InformationPagerAdapter
    private lateinit var mCategoriesAdapter: CategoriesAdapter
    private lateinit var mBrandsAdapter: BrandsAdapter

    private lateinit var mFooterMenu: RelativeLayout

    /**
     * The URL stays empty until showECInformation supplies one, and btn_news ignores taps while it
     * is empty.
     */
    private var mInformationUrl = ""

    /**
     * This holds the index of the page the timer will show next, not the page on screen; the
     * runnable post-increments it after each move.
     */
    private var mInformationCurrentPage = 0
    /**
     * It stays null until the first slide starts, and every restart cancels and replaces it.
     */
    private var mInformationSwitchPageTimer: Timer? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)
        setup()
    }

    override fun onResume() {
        super.onResume()
        // startSlide needs the adapter built by setup, which runs from onActivityCreated before
        // the first onResume.
        startSlide()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops the timer thread from posting page changes while the fragment is
        // not in the foreground.
        mInformationSwitchPageTimer?.cancel()
    }

    override fun onRefresh() {
        // Sliding pauses during a reload, and showInformationList restarts it with the new page
        // count.
        mInformationSwitchPageTimer?.cancel()

        // Fixed size is switched off while the lists reload, and showCategories and showBrands
        // switch it back on.
        category_recycler_view.setHasFixedSize(false)
        brand_recycler_view.setHasFixedSize(false)

        loadData()
    }

    override fun onCategoryClick(category: DataManager.CategoryManager.Category) {
        startWebActivity(category.link_url)
    }

    override fun onBrandClick(brand: DataManager.BrandManager.Brand) {
        startWebActivity(brand.link_url)
    }

    override fun onInformationClick(information: InformationService.Information) {
        // An information item with an empty URL does nothing when tapped.
        if (information.url.isNotEmpty()) {
            transitionScreen(information.url)
        }
    }

    private fun setup() {
        // The cast assumes the host is MainActivity, which also owns the footer_menu view.
        val mainActivity = mContext as MainActivity

        top_view.setOnRefreshListener(this)
        // The content stays invisible, and the footer hidden, until the presenter calls loaded.
        scroll_view.visibility = View.INVISIBLE

        mFooterMenu = mainActivity.findViewById(R.id.footer_menu) as RelativeLayout
        mFooterMenu.visibility = View.GONE

        mInformationPagerAdapter = InformationPagerAdapter(
            mContext,
            Utils.getDisplayWidthFactor(mContext),
            this
        )
        information_view_pager.adapter = mInformationPagerAdapter

        information_view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeping this in sync lets the auto-slide carry on after the page the user swiped
                // to.
                mInformationCurrentPage = position + 1
                setupInformationPagerIndicator(position)
            }
        })

        btn_news.onClick {
            if (mInformationUrl.isNotEmpty()) {
                startWebActivity(mInformationUrl)
            }
        }

        // Both news areas start hidden and appear only when showECInformation receives a non-empty
        // title.
        news_area.visibility = View.GONE
        news_button_area.visibility = View.GONE

        mCategoriesAdapter = CategoriesAdapter(mContext, this)
        mBrandsAdapter = BrandsAdapter(mContext, this)

        setupRecyclerView(
            category_recycler_view,
            mCategoriesAdapter,
            category_menu_prev,
            category_menu_next
        )

        setupRecyclerView(
            brand_recycler_view,
            mBrandsAdapter,
            brand_menu_prev,
            brand_menu_next
        )

        setupStoreCategoryHandler()
        setupObservableScrollView()
        setupSubscribeEvents()
        setupFooterMenu()

        showProgress()
        loadData()
    }

    private fun loadData() {
        val context = mContext
        // The presenter is built and asked to load only while a context is present; otherwise the
        // call does nothing.
        if (context != null) {
            mTopPresenter =
                TopPresenter(
                    context, this, mInformationService,
                    mCategoryManager, mBrandManager,
                    mVersionService
                )
            mTopPresenter.loadData()
        }
    }

    private fun startSlide() {
        // Before any information arrives the count is 0, so resuming starts no timer.
        if (mInformationPagerAdapter.count > 0) {
            setupSwitchAutoInformationPage(mInformationPagerAdapter.count)
        }
    }

    private fun setupFooterMenu() {
        // One handler serves every footer view and switches on its id. The media, golf, contact
        // and terms links open through startWebActivity, and the social links open through
        // startWebBrowser.
        val clickHandler: (View) -> Unit = {
            when (it.id) {
                R.id.banner_media_sellevio_media -> {
                    val url = getString(R.string.media_url)
                    startWebActivity(url)
                }
                R.id.banner_golf -> {
                    val url = getString(R.string.golf_url)
                    startWebActivity(url)
                }
                R.id.btn_facebook -> {
                    val url = getString(R.string.facebook_url)
                    startWebBrowser(url)
                }
                R.id.btn_twitter -> {
                    val url = getString(R.string.twitter_url)
                    startWebBrowser(url)
                }
                R.id.btn_instagram -> {
                    val url = getString(R.string.instagram_url)
                    startWebBrowser(url)
                }
                R.id.btn_youtube -> {
                    val url = getString(R.string.youtube_url)
                    startWebBrowser(url)
                }
                R.id.btn_line -> {
                    val url = getString(R.string.line_url)
                    startWebBrowser(url)
                }
                R.id.btn_contact -> {
                    val url = getString(R.string.contact_url)
                    startWebActivity(url)
                }
                R.id.btn_term -> {
                    val url = getString(R.string.term_url)
                    startWebActivity(url)
                }
            }
        }

        banner_media_sellevio_media.onClick(clickHandler)
        banner_golf.onClick(clickHandler)
        btn_facebook.onClick(clickHandler)
        btn_twitter.onClick(clickHandler)
        btn_instagram.onClick(clickHandler)
        btn_youtube.onClick(clickHandler)
        btn_line.onClick(clickHandler)
        btn_contact.onClick(clickHandler)
        btn_term.onClick(clickHandler)
    }

    override fun showInformationList(informationList: List<InformationService.Information>) {
        mInformationPagerAdapter.informationList = informationList
        // New data resets the indicator and the counter to the first page before the timer
        // restarts with the new count.
        setupInformationPagerIndicator(0)
        mInformationCurrentPage = 0
        setupSwitchAutoInformationPage(mInformationPagerAdapter.count)
    }

    override fun showECInformation(ecInformation: InformationService.ECInformation) {
        // An empty title hides the whole news block. Otherwise the text is black only when
        // font_color equals FontColor.Black.value, and red for any other value.
        if (ecInformation.title.isEmpty()) {
            news_area.visibility = View.GONE
            news_button_area.visibility = View.GONE
        } else {
            news_area.visibility = View.VISIBLE
            information.text = ecInformation.title

            val color = if (ecInformation.font_color == InformationService.FontColor.Black.value) {
                Color.BLACK
            } else {
                Color.RED
            }
            information.setTextColor(color)
            mInformationUrl = ecInformation.url
            // The button area shows only when a URL exists, which matches the btn_news check on
            // mInformationUrl.
            news_button_area.visibility = if (ecInformation.url.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }

        }
    }

    override fun showVersionUpMessage(googlePlayURL: String) {
        val versionUpDialog = VersionUpDialog.newInstance(googlePlayURL)
        // The dialog goes through childFragmentManager, so this fragment owns it.
        versionUpDialog.show(childFragmentManager, "VersionUpDialog")
    }

    override fun showCategories(categories: List <DataManager.CategoryManager.Category>) {
        mCategoriesAdapter.categories = categories
        // The safe call skips the view update when the view is already gone as the presenter
        // answers.
        category_recycler_view?.setHasFixedSize(true)
        if (categories.isNotEmpty()) {
            category_recycler_view?.scrollToPosition(0)
        }
    }

    override fun showBrands(brands: List<DataManager.BrandManager.Brand>) {
        mBrandsAdapter.brands = brands
        brand_recycler_view?.setHasFixedSize(true)
        if (brands.isNotEmpty()) {
            brand_recycler_view?.scrollToPosition(0)
        }
    }

    override fun stopRefreshing() {
        top_view?.isRefreshing = false
    }

    override fun loaded() {
        // This reveals the content and footer that setup hid.
        scroll_view.visibility = View.VISIBLE
        mFooterMenu.visibility = View.VISIBLE
    }

    override fun scrollTop() {
        scroll_view.scrollTo(0, 0)
    }

    private fun startWebActivity(url: String) {
        // The fragment only posts an event here, and whatever subscribes to
        // OnStartWebActivityEvent opens the page.
        RxBusProvider.instance.post(Events.OnStartWebActivityEvent(url))
    }

    private fun setupObservableScrollView() {
        mContext?.let {
            val mainActivity = it as MainActivity
            val footerMenu = mainActivity.findViewById(R.id.footer_menu) as RelativeLayout

            // The listener receives the activity's footer so it can react when the scroll view
            // reaches its bottom.
            scroll_view.setOnScrollViewListener(ObservableScrollViewBottomListener(it, footerMenu))
        }
    }

    private fun setupStoreCategoryHandler() {
        val clickHandler: (View) -> Unit = {
            val data = mStoreCategoryManager.storeCategories

            val showData = when (it.id) {
                // Any button not listed here, such as btn_mift, maps to Mift's code. If the key is
                // missing, no dialog opens.
                R.id.btn_sports_depo -> data[ShopService.GyotaiCodes.SportsDEPO.value]
                R.id.btn_golf5 -> data[ShopService.GyotaiCodes.Golf5.value]
                R.id.btn_sports_alpen -> data[ShopService.GyotaiCodes.Alpen.value]
                else -> data[ShopService.GyotaiCodes.Mift.value]
            }

            if (showData != null) {
                val dialog = StoreCategoryDialog.newInstance(showData)
                // The dialog shows with the category data that the pressed button looked up.
                dialog.show(fragmentManager, "Example Shop")
            }
        }

        btn_sports_depo.onClick(clickHandler)
        btn_golf5.onClick(clickHandler)
        btn_sports_alpen.onClick(clickHandler)
        btn_mift.onClick(clickHandler)
    }

    private fun setupInformationPagerIndicator(selectedPosition: Int) {
        if (pager_dots != null) {
            // The dots are rebuilt from scratch on each call, one per information item, each with
            // a 15 px right margin; only the dot at selectedPosition uses the selected drawable.
            val dotsCount = mInformationPagerAdapter.informationList.size
            pager_dots.removeAllViews()

            for (i in 0 until dotsCount) {
                val dotView = ImageView(mContext)
                dotView.setImageResource(
                    if (selectedPosition == i) R.drawable.indicator_selected else R.drawable.indicator_normal
                )
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

                params.setMargins(0, 0, 15, 0)
                dotView.layoutParams = params
                pager_dots.addView(dotView)
            }
        }
    }

    // Advances the information pager on the main thread every SLIDE_INTERVAL ms, wrapping to the first page.
    private fun setupSwitchAutoInformationPage(informationCount: Int) {
        // The wrap check runs before the post-increment. With 3 pages, the ticks show 0, 1 and 2,
        // the counter reaches 3, and the next tick resets it to 0 and shows page 0.
        val switchPager = Runnable {
            if (mInformationCurrentPage >= informationCount) {
                mInformationCurrentPage = 0
            }
            information_view_pager?.setCurrentItem(mInformationCurrentPage++, true)
        }

        // The Handler binds to the looper of the calling thread, the main thread here, so page
        // changes from the timer thread run on the UI thread.
        val handler = Handler()
        // A cancelled Timer cannot be rescheduled, so each start creates a new one and stops the
        // one before. Passing true makes it a daemon thread.
        mInformationSwitchPageTimer?.cancel()
        mInformationSwitchPageTimer = Timer(true)
        // Ticks start 100 ms after scheduling and repeat every SLIDE_INTERVAL at a fixed rate.
        mInformationSwitchPageTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // After the view is destroyed the pager reference is null, so ticks post nothing.
                if (information_view_pager != null) {
                    handler.post(switchPager)
                }
            }
        }, 100, SLIDE_INTERVAL)
    }

    private fun setupSubscribeEvents() {
        // The subscriptions are added to mSubscription from BaseFragment, whose lifetime decides
        // when they stop.
        RxBusUtils.subscribeEvent(mSubscription, Events.OnScrollTopEvent::class.java,
            Action1<Events.OnScrollTopEvent> { event ->
                if (event.tag == TopFragment.name) {
                    scrollTop()
                }
            }
        )

        RxBusUtils.subscribeEvent(
            mSubscription,
            Events.OnTutorialShowEvent::class.java,
            Action1<Events.OnTutorialShowEvent> {
                // Each OnTutorialShowEvent shows a new tutorial dialog through fragmentManager.
                val tutorialDialog = TutorialDialog.newInstance()
                tutorialDialog.show(fragmentManager, "TutorialDialog")
            }
        )
    }

    private fun <V: RecyclerView.ViewHolder> setupRecyclerView(recyclerView: RecyclerView,
                                           recyclerViewAdapter: RecyclerView.Adapter<V>,
                                           prevImage: ImageView, nextImage: ImageView) {

        val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.setHasFixedSize(true)
        // The cache keeps up to 100 off-screen item views (20 × 5), so short scrolls back and
        // forth skip rebinding.
        recyclerView.setItemViewCacheSize(20 * 5)
        recyclerView.isDrawingCacheEnabled = true
        recyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // Nested scrolling is off, so a list inside scroll_view does not pass its scroll on to the
        // parent.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isHorizontalScrollBarEnabled = (false)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // Only horizontal movement updates the arrow images.
                if (dx != 0) {
                    switchMoveRecyclerViewImage(
                        linearLayoutManager,
                        prevImage,
                        nextImage,
                        recyclerViewAdapter.itemCount
                    )
                }
            }
        })

        // Each tap reads itemCount at click time, so the arrows reflect the adapter's current
        // list.
        prevImage.onClick {
            moveRecyclerView(
                recyclerView,
                false,
                linearLayoutManager,
                prevImage,
                nextImage,
                recyclerViewAdapter.itemCount
            )
        }

        nextImage.onClick {
            moveRecyclerView(
                recyclerView,
                true,
                linearLayoutManager,
                prevImage,
                nextImage,
                recyclerViewAdapter.itemCount
            )
        }
    }

    private fun moveRecyclerView(recyclerView: RecyclerView,
                                 next: Boolean,
                                 linearLayoutManager: LinearLayoutManager,
                                 prevImage: ImageView, nextImage: ImageView,
                                 listCount: Int) {

        if (next) {
            // Forward jumps to one past the last visible item. With 10 items and items 2 to 4
            // visible, it scrolls to position 5.
            val lastItemPosition = linearLayoutManager.findLastVisibleItemPosition()

            if (lastItemPosition < listCount) {
                recyclerView.scrollToPosition(lastItemPosition + 1)
            }
        }
        else {
            // Back jumps to one before the first visible item. First visible 3 gives position 2,
            // and first visible 0 leaves the list unchanged.
            val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

            if (firstItemPosition > 0) {
                recyclerView.scrollToPosition(firstItemPosition - 1)
            }
        }

        // The arrows are set once the list has been laid out at its new position.
        recyclerView.post { switchMoveRecyclerViewImage(linearLayoutManager, prevImage, nextImage, listCount) }
    }

    private fun switchMoveRecyclerViewImage(linearLayoutManager: LinearLayoutManager,
                                            prevImage: ImageView, nextImage: ImageView, listCount: Int) {

        // findFirstVisibleItemPosition returns -1 when nothing is visible, so an empty list also
        // shows the disabled prev arrow.
        val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        val prevImageResId = if (firstItemPosition <= 0) R.drawable.side_prev_disable else R.drawable.side_prev_enable
        prevImage.setImageDrawable(Utils.getDrawableImage(mContext, prevImageResId))

        val lastItemPosition = linearLayoutManager.findLastVisibleItemPosition()
        // The next arrow turns off once the last item is visible. With 10 items, last visible 9
        // meets 9 >= 9, and an empty list gives -1 >= -1.
        val nextImageResId = if (lastItemPosition >= (listCount - 1)) R.drawable.side_next_disable else R.drawable.side_next_enable
        nextImage.setImageDrawable(Utils.getDrawableImage(mContext, nextImageResId))
    }
}
