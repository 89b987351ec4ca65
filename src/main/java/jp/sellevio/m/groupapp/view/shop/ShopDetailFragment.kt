/*
 * Shows one shop's details. newInstance stores Params in the arguments. When the activity is
 * created, setup reads them, hides the scroll view, wires the click handlers, builds
 * MyStorePresenter and asks ShopDetailPresenter to load the shop by its code. The presenter
 * answers through showData, which caches the detail in mShopDetail, fills the views and reveals
 * the scroll view, or through notFound. Every button except back reads mShopDetail, so they do
 * nothing until showData has run. My-store registration results come back through registered,
 * which redraws the star and its label.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.salomonbrys.kodein.instance
import com.squareup.picasso.Picasso

import java.io.Serializable

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.MyStoreRegisterContract
import jp.sellevio.m.groupapp.contract.ShopDetailContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.model.service.Service
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.presenter.MyStorePresenter
import jp.sellevio.m.groupapp.presenter.ShopDetailPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.ObservableScrollView
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.top.MainActivity

import kotlin.jvm.JvmField

/**
 * Acts as the view for both presenters and mixes in the registration flow from WithMyStoreRegister
 * and span helpers from WithAppendImageSpan.
 */
class ShopDetailFragment : BaseFragment(), ShopDetailContract.View,
    WithMyStoreRegister, MyStoreRegisterContract.View, WithPostReplaceFragment, WithAppendImageSpan {
    /**
     * Stays null until showData runs, and in the not-found case it stays null for good; the click
     * handlers and registered test it before acting.
     */
    private var mShopDetail: ShopService.ShopDetail? = null
    /**
     * Sent to logScreen once per onActivityCreated.
     */
    private val LOG_SCREEN_NAME = "view_shop_detail"
    /**
     * Resolved through the injector's instance delegate and handed to ShopDetailPresenter in
     * setup.
     */
    private val mShopService: ShopService by injector.instance<ShopService>()
    private val mMyStoreService: MyStoreService by injector.instance<MyStoreService>()
    /**
     * Assigned in setup, so showData, notFound and the register button may only run after setup
     * has finished.
     */
    private lateinit var mShopDetailPresenter: ShopDetailPresenter
    /**
     * Assigned inside setup's mContext block; setup has already thrown if mContext is null, so the
     * assignment always happens once setup gets that far.
     */
    private lateinit var mMyStorePresenter: MyStorePresenter

    override val layout: Int = R.layout.fragment_shop_detail

    /**
     * Serializable so it can travel in the fragment's Bundle; shopTypeName and prefectureName
     * default to empty and only feed the header text.
     */
    data class Params(val shopCd: String, val shopTypeName: String = "", val prefectureName: String = "") : Serializable
    companion object {
        /**
         * Bundle key that newInstance writes and that setup and notFound both read back.
         */
        @JvmField var PARAMS_KEY = "params"
        @JvmField var name = "shop_detail_fragment"

        /**
         * This is the way to attach Params; setup dereferences the bundle with !!, so a fragment
         * built without these arguments fails there.
         */
        fun newInstance(params: Params): ShopDetailFragment {
            val fragment = ShopDetailFragment()
            val args = Bundle()
            args.putSerializable(PARAMS_KEY, params)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * setup runs here, not in onCreateView, because it needs this.view to be present already.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logScreen(LOG_SCREEN_NAME)

        setup()
    }

    private fun setup() {
        if (mContext == null) throw IllegalArgumentException("Context is null")

        // Params arrive only through the arguments, so both setup and notFound read them back from
        // the bundle.
        val params = requireNotNull(bundle!!.getSerializable(PARAMS_KEY) as Params) { "params is null" }

        //スクローラーは非表示、非活性
        this.view!!.findViewById<ObservableScrollView>(R.id.scroll_view).visibility = View.GONE
        //クリックイベント設定
        setupClickListener()

        //店舗名
        this.view!!.findViewById<TextView>(R.id.shop_detail_name).text =
            String.format("%s　%s", params.shopTypeName, params.prefectureName).trim(*charArrayOf())

        mContext?.let { context ->
            //マイストア登録用プレゼンター
            mMyStorePresenter = MyStorePresenter(context, mMyStoreService)
            mMyStorePresenter.myStoreRegisterView = this

            // The cast requires the host activity to be MainActivity; the footer menu it owns is
            // passed to the scroll listener.
            val footerMenu = (context as MainActivity)
                .findViewById<RelativeLayout>(R.id.footer_menu)
            this.view!!.findViewById<ObservableScrollView>(R.id.scroll_view).setOnScrollViewListener(
                ObservableScrollViewBottomListener(context, footerMenu)
            )
        }

        //プログレス表示
        showProgress()
        //データ取得
        mShopDetailPresenter = ShopDetailPresenter(this, mShopService)
        // The result returns through showData or notFound, the ShopDetailContract.View callbacks
        // that this fragment implements.
        mShopDetailPresenter.loadData(params.shopCd)
    }

    private fun setupClickListener() {
        // Going back is requested by posting an event on the bus rather than by popping the back
        // stack here; notFound and registered reuse it through performClick.
        this.view!!.findViewById<Button>(R.id.btn_back).onClick { RxBusProvider.instance.post(Events.OnBackStackFragmentEvent()) }
        this.view!!.findViewById<ImageButton>(R.id.btn_tel).onClick{ dialTel() }
        this.view!!.findViewById<ImageButton>(R.id.btn_map).onClick { showGoogleMap() }
        // Clicks are ignored while the detail is unloaded or the flyer URL is null.
        this.view!!.findViewById<TextView>(R.id.digitalchirashi_url).onClick { mShopDetail?.digitalchirashi_url?.let { startWebActivity(it) } }
        this.view!!.findViewById<Button>(R.id.btn_site).onClick { mShopDetail?.detail_url?.let { startWebActivity(it) } }
        // Passes the popinfo shop code, a MyStore snapshot and the current registration state to
        // registerMyStore; the outcome arrives later through registered.
        this.view!!.findViewById<RelativeLayout>(R.id.btn_register).onClick {
            mShopDetail?.let {
                registerMyStore(
                    it.popinfo_shop_cd,
                    createMyStoreInstance(it),
                    mMyStorePresenter.isAlreadyMyStoreRegistered(it.shop_cd)
                )
            }}
    }

    /**
     * Asks for confirmation first; on OK, ACTION_DIAL opens the dialer with "tel:" plus the number
     * rather than placing the call.
     */
    private fun dialTel() {
        mShopDetail ?: return
        mContext?.let { context ->
            val builder = Utils.createAlertDialog(context, "", "発信しますか？")

            // mShopDetail is checked again because the dialog callback runs later than the guard
            // at the top.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                mShopDetail?.let { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + it.tel))) }
            }

            builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

            builder.create()
            builder.show()
        }
    }

    private fun showGoogleMap() {
        if (mShopDetail == null || mContext == null) return
        val uri = Uri.parse("https://maps.google.com/maps?q=%s,%s".format(mShopDetail?.ido, mShopDetail?.keido))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Naming the class sends the intent only to that Maps component instead of letting the
        // system choose a handler.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        startActivity(intent)
    }

    /**
     * Web pages open through a bus event, so whichever subscriber handles OnStartWebActivityEvent
     * decides how they are shown.
     */
    private fun startWebActivity(url: String) {
        RxBusProvider.instance.post(Events.OnStartWebActivityEvent(url))
    }

    /**
     * Fills every section from one ShopDetail, then makes the scroll view visible, since setup hid
     * it while loading.
     */
    override fun showData(shopDetail: ShopService.ShopDetail) {
        mShopDetail = shopDetail
        // Logo by business-type code: Alpen, SportsDEPO and Golf5 have their own drawables and any
        // other code falls back to logo_mift.
        when (shopDetail.gyotai_cd) {
            ShopService.GyotaiCodes.Alpen.value -> //image
                    Picasso.with(mContext).load(R.drawable.logo_alpen).into(this.view!!.findViewById<ImageView>(R.id.shop_image))
            ShopService.GyotaiCodes.SportsDEPO.value -> Picasso.with(mContext).load(R.drawable.logo_depo).into(this.view!!.findViewById<ImageView>(R.id.shop_image))
            ShopService.GyotaiCodes.Golf5.value -> Picasso.with(mContext).load(R.drawable.logo_golf).into(this.view!!.findViewById<ImageView>(R.id.shop_image))
            else -> Picasso.with(mContext).load(R.drawable.logo_mift).into(this.view!!.findViewById<ImageView>(R.id.shop_image))
        }

        // A spannable is needed only when an icon must follow the name; e.g. dutyfree Yes and
        // outlet No gives the name followed by the menzei image only.
        if (shopDetail.dutyfree_flg == Service.Flag.Yes.value || shopDetail.outlet_flg == Service.Flag.Yes.value) {
            val builder = SpannableStringBuilder()
            // 店舗名はsetText()だと小文字も大文字にされちゃうから
            builder.append(shopDetail.shop_nm)
            if (shopDetail.dutyfree_flg == Service.Flag.Yes.value) appendImageSpan(builder, R.drawable.menzei)
            if (shopDetail.outlet_flg == Service.Flag.Yes.value) appendImageSpan(builder, R.drawable.outlet)
            this.view!!.findViewById<TextView>(R.id.shop_name).text = builder
            this.view!!.findViewById<TextView>(R.id.shop_name).isAllCaps = false
        } else {
            // With no icons the name is set as plain text and isAllCaps keeps whatever the layout
            // sets.
            this.view!!.findViewById<TextView>(R.id.shop_name).text = shopDetail.shop_nm
        }
        // 住所
        this.view!!.findViewById<TextView>(R.id.address).text = shopDetail.address
        // 一口メモ
        this.view!!.findViewById<TextView>(R.id.hitokuchi).text = shopDetail.hitokuchi
        // 駐車場情報
        val parking = shopDetail.parking
        // A null or empty parking text hides the row instead of leaving a blank line.
        if (parking != null && parking.isNotEmpty()) {
            this.view!!.findViewById<TextView>(R.id.parking).visibility = View.VISIBLE
            this.view!!.findViewById<TextView>(R.id.parking).text = parking
        } else {
            this.view!!.findViewById<TextView>(R.id.parking).visibility = View.GONE
        }
        // 営業時間
        this.view!!.findViewById<TextView>(R.id.open_time).text = shopDetail.eigyojikan
        // 臨時営業時間
        val rinjieigyojikan = shopDetail.rinjieigyojikan
        // Same rule for temporary hours: the row shows only when the text is non-empty.
        if (rinjieigyojikan != null && rinjieigyojikan.isNotEmpty()) {
            this.view!!.findViewById<TextView>(R.id.rinjieigyojikan).text =
                rinjieigyojikan.trimStart(*charArrayOf())
            this.view!!.findViewById<TextView>(R.id.rinjieigyojikan).visibility = View.VISIBLE
        } else {
            this.view!!.findViewById<TextView>(R.id.rinjieigyojikan).visibility = View.GONE
        }
        //電話番号
        this.view!!.findViewById<TextView>(R.id.tel).text = shopDetail.tel

        // デジタルチラシ
        val hideOrShow = if (!shopDetail.digitalchirashi_url.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Title and URL areas always share one visibility so a heading never appears without its
        // link.
        this.view!!.findViewById<RelativeLayout>(R.id.digitalchirashi_title_area).visibility = hideOrShow
        this.view!!.findViewById<RelativeLayout>(R.id.digitalchirashi_url_area).visibility = hideOrShow


        //スクローラー活性化
        this.view!!.findViewById<ObservableScrollView>(R.id.scroll_view).visibility = View.VISIBLE
        //お気に入り表示
        val isMyStore = mMyStorePresenter.isAlreadyMyStoreRegistered(shopDetail.shop_cd)
        // Star state comes from the presenter's stored registrations, not from the server
        // response.
        changeMyStoreState(isMyStore)
        // For a shop that is already registered, the saved copy is refreshed with the fresh name,
        // address and flags.
        if (isMyStore) updateMyStore(shopDetail)
    }

    /**
     * With no detail, the screen still shows the star state, taken from the shop code in Params,
     * and offers to go back; OK triggers the back button's bus event.
     */
    override fun notFound() {
        mContext?.let { context ->
            this.view!!.findViewById<RelativeLayout>(R.id.digitalchirashi_title_area)?.visibility =
                View.GONE
            this.view!!.findViewById<RelativeLayout>(R.id.digitalchirashi_url_area)?.visibility =
                View.GONE
            this.view!!.findViewById<ObservableScrollView>(R.id.scroll_view)?.visibility =
                View.VISIBLE

            val params = bundle!!.getSerializable(PARAMS_KEY) as Params
            val isMyStore = mMyStorePresenter.isAlreadyMyStoreRegistered(params.shopCd)
            changeMyStoreState(isMyStore)

            val message = context.getString(R.string.mystore_not_found)
            val builder = Utils.createAlertDialog(context, "", message)

            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                this.view?.findViewById<Button>(R.id.btn_back)?.performClick()
            }

            builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

            builder.create()
            builder.show()
        }
    }

    /**
     * Lets the WithMyStoreRegister logic reach the presenter that setup created.
     */
    override fun getMyStorePresenter(): MyStorePresenter = mMyStorePresenter

    /**
     * When no detail was ever loaded (the not-found path), any registration change closes the
     * screen instead of redrawing the star.
     */
    override fun registered(registerState: MyStoreRegisterContract.RegisterState) {
        if (mShopDetail != null) {
            changeMyStoreState(registerState == MyStoreRegisterContract.RegisterState.Register)
        } else {
            this.view!!.findViewById<Button>(R.id.btn_back)?.performClick()
        }
    }

    private fun changeMyStoreState(isRegistered: Boolean) {
        // Registered shows register_on with the "already registered" label; otherwise register_off
        // with the "register" prompt.
        val btnImageResourceId = if (isRegistered) R.drawable.register_on else R.drawable.register_off
        this.view!!.findViewById<ImageView>(R.id.star_image).setImageResource(btnImageResourceId)
        this.view!!.findViewById<TextView>(R.id.register_text).text =
            if (isRegistered) "マイストアへ登録済" else "マイストアに登録"
    }

    //マイストアに既に登録されていた場合、その情報を更新する
    private fun updateMyStore(shopDetail: ShopService.ShopDetail) {
        // Without a context there is nothing to save to, so the refresh is skipped.
        val context = mContext ?: return

        val myStore = createMyStoreInstance(shopDetail)
        // Stored under the shop code, the same key the registration check uses.
        SharedPreferencesManager(context).saveMyStore(myStore.storeCd, myStore)
    }

    /**
     * Converts the two flag strings to booleans: true only when the flag equals
     * Service.Flag.Yes.value.
     */
    private fun createMyStoreInstance(shopDetail: ShopService.ShopDetail): MyStoreService.MyStore {
        return MyStoreService.MyStore(
            shopDetail.shop_cd, shopDetail.popinfo_shop_cd, shopDetail.gyotai_cd,
            shopDetail.shop_nm, shopDetail.address,
            (shopDetail.dutyfree_flg == Service.Flag.Yes.value),
            (shopDetail.outlet_flg == Service.Flag.Yes.value)
        )
    }
}
