/*
 * Main screen that switches between a tabbed top area (a ViewPager bound to a TabLayout) and a
 * single content container showing one pushed fragment at a time, with a footer menu and an
 * app-bar popup menu. Navigation mostly arrives as RxBus events: a replace event builds a fragment
 * by name, pushes it on mStackFragment and swaps it into the container, hiding the tabs. A back
 * event pops the stack, and showTopFragment empties it and shows the tabs again. Startup checks
 * Play services, subscribes to events and builds the views, then either asks for location
 * permission on first boot or starts Popinfo. A start event passed in the launching intent is
 * replayed once the tab layout has been sized.
 */
package jp.sellevio.m.groupapp.view.top

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.io.Serializable
import java.net.URLEncoder
import java.util.Stack

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.MainContract
import jp.sellevio.m.groupapp.event.Events.OnBackStackFragmentEvent
import jp.sellevio.m.groupapp.event.Events.OnGotoTopEvent
import jp.sellevio.m.groupapp.event.Events.OnReplaceFragmentEvent
import jp.sellevio.m.groupapp.event.Events.OnScrollTopEvent
import jp.sellevio.m.groupapp.event.Events.OnStartSearchActivityEvent
import jp.sellevio.m.groupapp.event.Events.OnStartWebActivityEvent
import jp.sellevio.m.groupapp.event.Events.OnTabLayoutLoadedEvent
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.eventbus.RxBusUtils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.location.Central
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.view.BaseActivity
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.brand.BrandsFragment
import jp.sellevio.m.groupapp.view.card.CardPointEntranceFragment
import jp.sellevio.m.groupapp.view.card.CardRegisterFragment
import jp.sellevio.m.groupapp.view.category.CategoriesFragment
import jp.sellevio.m.groupapp.view.item.ItemSearchFragment
import jp.sellevio.m.groupapp.view.item.SearchActivity
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment
import jp.sellevio.m.groupapp.view.news.PopInfoListFragment
import jp.sellevio.m.groupapp.view.popularItem.PopularItemsFragment
import jp.sellevio.m.groupapp.view.shop.ShopDetailFragment
import jp.sellevio.m.groupapp.view.shop.ShopListFragment
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment
import jp.sellevio.m.groupapp.view.shop.ShopTypeAreaFragment
import jp.sellevio.m.groupapp.view.shop.ShopTypeFragment
import jp.sellevio.m.groupapp.view.top.PopupMenu.Menu
import jp.sellevio.m.groupapp.view.web.WebActivity
import jp.quavalor.popinfo.sdk.Popinfo
import jp.quavalor.popinfo.sdk.PopinfoUiUtils

import kotlinx.android.synthetic.main.activity_main.*

import rx.functions.Action1

import timber.log.Timber

/**
 * Implements MainContract.View for the fragment factories and activity launches, and acts as the
 * pager's page-change listener.
 */
class MainActivity : BaseActivity(), ViewPager.OnPageChangeListener, MainContract.View {

    companion object {
        /**
         * Extra key under which intent() stores the event to replay; it is read and then removed
         * in the OnTabLayoutLoadedEvent handler.
         */
        private val START_ACTION_EVENT = "start_action_event"

        /**
         * The stored event is later posted on the RxBus, so it takes effect only if some
         * subscriber handles its type.
         */
        fun intent(context: Context?, event: Serializable): Intent =
                Intent(context, MainActivity::class.java).apply {
                    putExtra(START_ACTION_EVENT, event)
                }
    }

    private lateinit var mAdapter: FragmentPagerAdapter
    private lateinit var mPopupMenu: PopupMenu
    /**
     * Matched in onActivityResult to receive the keyword from SearchActivity.
     */
    private val REQUEST_CODE_SEARCH_ITEM = 100
    /**
     * Request code passed to the Play services error dialog.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    /**
     * Back stack of content fragments, with the one shown on top; when it is empty the tab screen
     * is showing, which dispatchKeyEvent relies on.
     */
    private val mStackFragment = Stack<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // If the device cannot be resolved it calls finish(), but the rest of onCreate still runs.
        checkPlayServices()
        // Subscribing before setupViews ensures the handler is registered before adjustTabWidth
        // posts OnTabLayoutLoadedEvent.
        setupSubscribeEvents()
        setupViews()

        val preferencesManager = SharedPreferencesManager(this)
        // On first boot Popinfo is started by checkLocationPermission or, after the permission
        // dialog, by onRequestPermissionsResult; otherwise it starts right away.
        if (preferencesManager.isFirstBoot()) {
            checkLocationPermission()
        } else {
            Popinfo.start(this)
        }
    }

    override fun onDestroy() {
        // mPopupMenu is initialised in setupPopupMenu during onCreate, so it is always set by this
        // point.
        if (mPopupMenu.isShowing()) mPopupMenu.dismiss()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of `intent`, such as the
        // START_ACTION_EVENT check, see the newest launch data.
        setIntent(intent)
    }

    private fun setupSubscribeEvents() {
        // Subscriptions are collected in mSubscription from BaseActivity.
        RxBusUtils.subscribeEvent(mSubscription, OnReplaceFragmentEvent::class.java, Action1 { changeFragment(it) })
        RxBusUtils.subscribeEvent(mSubscription, OnBackStackFragmentEvent::class.java, Action1 {
            // Example: stack [ShopLocation, ShopList] pops ShopList and re-shows the same
            // ShopLocation instance. With [ShopLocation] alone, showTopFragment removes it and
            // returns to the tabs.
            if (mStackFragment.size >= 2) {
                mStackFragment.pop()
                replaceContentFragment(mStackFragment.peek())
            } else {
                showTopFragment()
            }
        })
        RxBusUtils.subscribeEvent(mSubscription, OnGotoTopEvent::class.java, Action1 { showTopFragment() })
        RxBusUtils.subscribeEvent(mSubscription, OnStartSearchActivityEvent::class.java, Action1 { startItemSearchActivity() })
        // Destructures the event to get its URL.
        RxBusUtils.subscribeEvent(mSubscription, OnStartWebActivityEvent::class.java, Action1 { (url) -> startWebActivity(url) })
        RxBusUtils.subscribeEvent(mSubscription, OnTabLayoutLoadedEvent::class.java, Action1 {
            // Runs the launch event only after the tabs are laid out; removing the extra
            // afterwards keeps it from running twice.
            if (intent.hasExtra(START_ACTION_EVENT)) {
                val event = intent.getSerializableExtra(START_ACTION_EVENT)

                // Web and search events open another activity over this one, so the tabs stay
                // visible; any other event replaces the content, so the tabs are hidden first to
                // avoid flashing the top screen.
                if (event !is OnStartWebActivityEvent && event !is OnStartSearchActivityEvent) {
                    tabs.visibility = View.GONE
                    tabs_pager.visibility = View.GONE
                }

                RxBusProvider.instance.post(event)
                intent.removeExtra(START_ACTION_EVENT)
            }
        })
    }

    /**
     * Maps the event's fragment name to a new fragment and highlights the matching footer button,
     * then pushes the fragment and displays it. An unknown name throws RuntimeException. Each
     * params cast throws ClassCastException if the event carries the wrong Params type.
     */
    private fun changeFragment(event: OnReplaceFragmentEvent) {
        // アクションボタン（下部）のアクティブ状態
        if (event.isClearStack) mStackFragment.clear()
        val params = event.params

        // All footer icons are reset to off; item search and the two card screens then leave every
        // icon off.
        setInActiveFooterMenu()
        val fragment: BaseFragment =
                when (event.fragmentName) {
                    ShopLocationFragment.name -> {
                        btn_search_store.setImageResource(R.drawable.bottom_menu_on_04)
                        createShopLocationFragment()
                    }
                    ShopTypeFragment.name -> {
                        btn_search_store.setImageResource(R.drawable.bottom_menu_on_04)
                        ShopTypeFragment.newInstance()
                    }
                    ShopTypeAreaFragment.name -> {
                        btn_search_store.setImageResource(R.drawable.bottom_menu_on_04)
                        ShopTypeAreaFragment.newInstance(params as ShopTypeAreaFragment.Params)
                    }
                    ShopListFragment.name -> {
                        btn_search_store.setImageResource(R.drawable.bottom_menu_on_04)
                        ShopListFragment.newInstance(params as ShopListFragment.Params)
                    }
                    ShopDetailFragment.name -> {
                        btn_search_store.setImageResource(R.drawable.bottom_menu_on_04)
                        ShopDetailFragment.newInstance(params as ShopDetailFragment.Params)
                    }
                    PopInfoListFragment.name -> {
                        btn_news.setImageResource(R.drawable.bottom_menu_on_03)
                        PopInfoListFragment.newInstance()
                    }
                    ItemSearchFragment.name -> {
                        ItemSearchFragment.newInstance(params as ItemSearchFragment.Params)
                    }
                    MyStoreListFragment.name -> {
                        btn_my_store.setImageResource(R.drawable.bottom_menu_on_02)
                        MyStoreListFragment.newInstance()
                    }
                    CardPointEntranceFragment.name -> {
                        CardPointEntranceFragment.newInstance()
                    }
                    CardRegisterFragment.name -> {
                        CardRegisterFragment.newInstance()
                    }
                    else -> {
                        throw RuntimeException()
                    }
                }
        mStackFragment.push(fragment)
        replaceContentFragment(fragment)
    }

    private fun setupViews() {
        // Tabs are set up first; adjustTabWidth inside it hides the tabs until they are sized.
        setupTabs()
        setupAppBar()
        setupPopupMenu()
        setupFooterMenu()
    }

    private fun setupAppBar() {
        // Opening the menu swaps in the close icon. The menu's OnDismiss handler restores the
        // normal icon, so the close path only needs dismiss().
        btn_menu.onClick { v ->
            if (mPopupMenu.isShowing().not()) {
                mPopupMenu.showAsDropDown(v, 0, 0)
                val icon = Utils.getDrawableImage(this, R.drawable.appbar_menu_close)
                btn_menu.setImageDrawable(icon)
            } else mPopupMenu.dismiss()
        }
        app_logo.onClick { showTopFragment() }
        btn_search.onClick { startItemSearchActivity() }
    }

    private fun setupPopupMenu() {
        mPopupMenu = PopupMenu(this)
        mPopupMenu.setPopupMenuHandler(object : PopupMenu.PopupMenuHandler {
            override fun OnClick(v: View, menu: Menu) {
                when (menu) {
                    Menu.HOME -> {
                        // Clicking the footer top button runs its shared handler, so footer icons
                        // and the stack are reset the same way as a tap.
                        btn_top.performClick()
                    }
                    Menu.SPORTS_DEPO_EVENT -> {
                        // ウェブサイトへ飛ぶ
                        startWebActivity(getString(R.string.sports_depo_alpen_url))
                    }
                    Menu.GOLF5_EVENT -> {
                        // 公式サイトへ飛ぶ
                        startWebActivity(getString(R.string.golf5_url))
                    }
                    Menu.AGC_POINT -> {
                        // ポイント情報へ飛ぶ
                        changeFragment(OnReplaceFragmentEvent(CardPointEntranceFragment.name))
                    }
                    Menu.AGC_SETTING -> {
                        // カード登録へ飛ぶ
                        changeFragment(OnReplaceFragmentEvent(CardRegisterFragment.name))
                    }
                    Menu.USER_SETTING -> {
                        // 配信ユーザー属性
                        PopinfoUiUtils.showSegmentSettings(this@MainActivity)
                    }
                    Menu.PUSH_SETTING -> {
                        // プッシュ通知設定
                        PopinfoUiUtils.showPopinfoSettings(this@MainActivity)
                    }
                    Menu.POPINFO_ID -> {
                        // PopinfoID
                        val popinfoId = Popinfo.getPopinfoId(this@MainActivity)
                        // Shows the Popinfo ID in a dialog whose button listener does nothing
                        // beyond closing it.
                        val dialog = InformationDialog.newInstance("PopinfoId", popinfoId, DialogInterface.OnClickListener { _, _ -> })
                        dialog.show(supportFragmentManager, "InformationDialog")
                    }
                    else -> {
                    }
                }
            }

            override fun OnDismiss() {
                val icon = Utils.getDrawableImage(this@MainActivity, R.drawable.appbar_menu)
                btn_menu.setImageDrawable(icon)
            }
        })
    }

    private fun setupFooterMenu() {
        // Shared handler for the four footer buttons. The top button returns to the tabs; each of
        // the others opens its section with the stack cleared, so back from there goes to the top
        // screen.
        val clickHandler = { view: View ->
            setInActiveFooterMenu()
            when (view.id) {
                R.id.btn_top -> {
                    showTopFragment()
                }
                R.id.btn_my_store -> {
                    changeFragment(OnReplaceFragmentEvent(MyStoreListFragment.name, isClearStack = true))
                }
                R.id.btn_news -> {
                    changeFragment(OnReplaceFragmentEvent(PopInfoListFragment.name, isClearStack = true))
                }
                R.id.btn_search_store -> {
                    changeFragment(OnReplaceFragmentEvent(ShopLocationFragment.name, isClearStack = true))
                }
                else -> {
                }
            }
        }
        btn_top.onClick(clickHandler)
        btn_my_store.onClick(clickHandler)
        btn_news.onClick(clickHandler)
        btn_search_store.onClick(clickHandler)
    }

    /**
     * Sets all four footer icons to their off images; callers then switch one on.
     */
    private fun setInActiveFooterMenu() {
        btn_top.setImageResource(R.drawable.bottom_menu_off_01)
        btn_my_store.setImageResource(R.drawable.bottom_menu_off_02)
        btn_news.setImageResource(R.drawable.bottom_menu_off_03)
        btn_search_store.setImageResource(R.drawable.bottom_menu_off_04)
    }

    /**
     * Shows a fragment in the content container and switches the screen out of tab mode. Any
     * progress bar is hidden first.
     */
    private fun replaceContentFragment(fragment: Fragment) {
        hideProgress()
        // The back path reaches here without changeFragment, so the My Store highlight is restored
        // here as well.
        if (fragment is MyStoreListFragment) {
            setInActiveFooterMenu()
            btn_my_store.setImageResource(R.drawable.bottom_menu_on_02)
        }

        // The container stays hidden while executePendingTransactions runs the replace
        // synchronously, then is shown with the new fragment already attached.
        // commitAllowingStateLoss lets the replace run even after state has been saved.
        content_fragment.visibility = View.GONE

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_fragment, fragment)
                .commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()

        content_fragment.visibility = View.VISIBLE
        tabs.visibility = View.GONE
        tabs_pager.visibility = View.GONE
        footer_menu.visibility = View.VISIBLE
        appbar_layout.setExpanded(true, true)
    }

    /**
     * Returns to the tab screen: removes every stacked fragment in one transaction, which leaves
     * the stack empty. It lights the top footer icon, selects page 0 and posts OnScrollTopEvent so
     * the top fragment scrolls up.
     */
    private fun showTopFragment() {
        hideProgress()
        val transaction = supportFragmentManager.beginTransaction()
        while (mStackFragment.empty().not()) {
            transaction.remove(mStackFragment.pop())
        }
        transaction.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        setInActiveFooterMenu()
        btn_top.setImageResource(R.drawable.bottom_menu_on_01)
        tabs.visibility = View.VISIBLE
        tabs_pager.visibility = View.VISIBLE
        content_fragment.visibility = View.GONE
        footer_menu.visibility = View.VISIBLE
        tabs_pager.currentItem = 0
        RxBusProvider.instance.post(OnScrollTopEvent(TopFragment.name))
        appbar_layout.setExpanded(true, true)
    }

    private fun setupTabs() {
        tabs.addTab(tabs.newTab().setIcon(R.drawable.header_menu_home_on)) // 追加
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only the tab at position 0 changes icon, between its on and off images; other tabs
            // are left alone.
            private fun switchHomeIcon(tab: TabLayout.Tab?, resId: Int) {
                if (tab?.position == 0)
                    tab.icon = ContextCompat.getDrawable(this@MainActivity, resId)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                switchHomeIcon(tab, R.drawable.header_menu_home_on)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                switchHomeIcon(tab, R.drawable.header_menu_home_off)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                switchHomeIcon(tab, R.drawable.header_menu_home_on)
            }
        })
        // ViewPagerの設定
        setupTabsViewPager()
        // タブとViewPagerを紐づける
        tabs.setupWithViewPager(tabs_pager)
        // タブの幅調整
        adjustTabWidth()
    }

    private fun checkLocationPermission() {
        // On API 23 and up without permission, it requests permission and Popinfo starts later in
        // onRequestPermissionsResult; below M or with permission already granted, Popinfo starts
        // now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Central.checkPermission(this)) {
            Timber.d("Request GPS Permission!")
            Central.requestLocationPermission(this, Central.REQUEST_GPS_PERMISSION)
        } else {
            Popinfo.start(this)
        }
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows Google's dialog, and any other error
     * finishes the activity.
     */
    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Timber.d("This device is not supported.")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * The tabs stay invisible until the posted block runs after layout. The block measures the
     * right edge of the last tab view and, if it falls short of the screen width, widens every
     * tab's TextView by a third of the gap. Example: width 1080 and last edge 780 give diff 100,
     * added to each tab. It then shows the tabs and posts OnTabLayoutLoadedEvent, which triggers
     * the start-event replay.
     */
    private fun adjustTabWidth() {
        tabs.visibility = View.INVISIBLE
        tabs.post {
            val metrics = Utils.getDisplayMetrics(this)
            val deviceWidth = metrics.widthPixels

            val tabStrip = tabs.getChildAt(0) as ViewGroup
            // The first child of TabLayout is the strip holding one view per tab.
            val tab = tabStrip.getChildAt(tabStrip.childCount - 1)
            val lastWidth = tab.left + tab.width

            if (lastWidth < deviceWidth) {
                val diff = (deviceWidth - lastWidth) / 3
                for (i in 0 until tabStrip.childCount) {
                    val tabView = tabStrip.getChildAt(i) as ViewGroup
                    for (j in 0 until tabView.childCount) {
                        val child = tabView.getChildAt(j)
                        if (child is TextView) child.setWidth(child.width + diff)
                    }
                }
            }

            tabs.visibility = View.VISIBLE
            RxBusProvider.instance.post(OnTabLayoutLoadedEvent())
        }
    }

    /**
     * Page 0 is the top page and pages from 1 on match the title array, hence pageCount = titles +
     * 1. For example, 2 titles give 3 pages: position 0 has title "" and position 2 has titles[1].
     * In getItem, position 1 gives categories and every position from 2 on gives a brands
     * fragment.
     */
    private fun setupTabsViewPager() {
        val titles: Array<String> = tabs_pager.resources.getStringArray(R.array.header_menu_titles)
        val pageCount: Int = titles.size + 1
        mAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            init {
                // The limit equals the page count, so the pager keeps every page alive instead of
                // destroying off-screen ones.
                tabs_pager.offscreenPageLimit = pageCount
            }

            override fun getItem(position: Int): Fragment? {
                return when (position) {
                    0 -> createTopFragment()
                    1 -> createCategoriesFragment()
                    else -> createBrandsFragment()
                }
            }

            // POSITION_NONE makes the pager treat every page as changed when the adapter is
            // notified.
            override fun getItemPosition(obj: Any?): Int = PagerAdapter.POSITION_NONE

            override fun getPageTitle(position: Int): String =
                    (position - 1).let { if (it in 0..titles.lastIndex) titles[it] else "" }

            override fun getCount(): Int = pageCount
        }
        tabs_pager.adapter = mAdapter
        tabs_pager.addOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * The footer is shown again whenever a page is selected.
     */
    override fun onPageSelected(position: Int) {
        tabs_pager.currentItem = position
        footer_menu.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val extras = data?.extras
        // Acts only on a successful search result that carries extras.
        if (requestCode == REQUEST_CODE_SEARCH_ITEM && resultCode == Activity.RESULT_OK && extras != null) {
            if (extras.containsKey(SearchActivity.KEYWORD_KEY)) {
                val keyword = extras.getString(SearchActivity.KEYWORD_KEY)
                // The keyword is URL-encoded as UTF-8 and appended to the base search URL; for
                // example, "golf ball" becomes "golf+ball".
                val searchUrl = "${getString(R.string.search_item_url) ?: ""}${URLEncoder.encode(keyword, "UTF-8")}"
                startWebActivity(searchUrl)
            }
        }
    }

    // パーミッションのダイアログから戻された場合の処理
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Popinfo starts whether or not permission was granted; grantResults is empty if the
        // dialog was cancelled.
        if (requestCode == Central.REQUEST_GPS_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("GPS ON")
            }
            Popinfo.start(this)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // On key up, Back is taken over only while a content fragment is stacked, and a back event
        // is posted instead of the default handling. With an empty stack, Back goes to the
        // superclass as usual.
        return if (event?.let { it.action == KeyEvent.ACTION_UP && it.keyCode == KeyEvent.KEYCODE_BACK && mStackFragment.empty().not() } == true) {
            RxBusProvider.instance.post(OnBackStackFragmentEvent())
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * These factories from MainContract.View are used by the pager adapter and by changeFragment.
     */
    override fun createTopFragment(): TopFragment = TopFragment.newInstance()

    override fun createCategoriesFragment(): CategoriesFragment = CategoriesFragment.newInstance()

    override fun createBrandsFragment(): BrandsFragment = BrandsFragment.newInstance()

    override fun createPopularItemsFragment(): PopularItemsFragment = PopularItemsFragment.newInstance()

    override fun createShopLocationFragment(): ShopLocationFragment = ShopLocationFragment.newInstance()

    override fun startItemSearchActivity() {
        val intent = Intent(this, SearchActivity::class.java)
        // The result returns through onActivityResult under REQUEST_CODE_SEARCH_ITEM.
        startActivityForResult(intent, REQUEST_CODE_SEARCH_ITEM)
    }

    override fun startWebActivity(url: String) {
        startActivity(WebActivity.intent(this, url))
    }

    override fun showProgress() {
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Called on every content change and on each return to the top screen.
     */
    override fun hideProgress() {
        progress_bar.visibility = View.GONE
    }
}
