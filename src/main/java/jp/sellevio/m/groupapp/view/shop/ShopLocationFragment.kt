/*
 * Shows a static map preview and a list of shops around a chosen center. onActivityCreated builds
 * the presenters, the Central location monitor, the map and the list, then refresh picks a center:
 * the stored mLatLng, a live fix from Central, or the resource defaults. The Central callbacks fix
 * mLatLng, move the map and start a shop search. ShopLocationPresenter receives this fragment as
 * its view, and showMap and showShops draw the results. mLatLng is the shared state: once it is
 * set, refresh reuses it and onResume stops restarting location monitoring.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.github.salomonbrys.kodein.instance
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.ShopLocationContract
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.location.Central
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.presenter.MyStorePresenter
import jp.sellevio.m.groupapp.presenter.ShopLocationPresenter
import jp.sellevio.m.groupapp.view.BaseFragment
import jp.sellevio.m.groupapp.view.BottomSpacesItemDecoration
import jp.sellevio.m.groupapp.view.ObservableScrollViewBottomListener
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.WithShopTypeNames
import jp.sellevio.m.groupapp.view.top.MainActivity

import kotlinx.android.synthetic.main.fragment_shop_location.view.*

class ShopLocationFragment : BaseFragment(),
        Central.CentralHandler,
        ShopLocationContract.View,
        ShopLocationAdapter.OnShopClickListener,
        OnMapReadyCallback,
        WithShopTypeNames,
        WithPostReplaceFragment {

    private val mShopService: ShopService by injector.instance()

    private val mMyStoreService: MyStoreService by injector.instance()

    // Read lazily from a string resource; a missing or non-numeric string falls back to the
    // literal below, and the result is then cached.
    private val defaultLatitude: Double by lazy {
        try {
            getString(R.string.shop_map_center_latitude).toDouble()
        } catch (e: Throwable) {
            35.688622
        }
    }

    private val defaultLongitude: Double by lazy {
        try {
            getString(R.string.shop_map_center_longitude).toDouble()
        } catch (e: Throwable) {
            139.772037
        }
    }

    override val layout: Int
        get() = R.layout.fragment_shop_location

    private val LOG_SCREEN_NAME: String = "view_shop_top_search"

    // Assigned in setupCentral during onActivityCreated; onResume and onPause assume that has
    // already run.
    private lateinit var mCentral: Central

    private var mMapFragment: SupportMapFragment? = null

    private var mMap: GoogleMap? = null

    private lateinit var mAdapter: ShopLocationAdapter

    private lateinit var mShopLocationPresenter: ShopLocationPresenter

    // Null until the first location fix or timeout; every later refresh searches around this
    // point.
    private var mLatLng: LatLng? = null

   private lateinit var mMyStorePresenter: MyStorePresenter

   override fun onActivityCreated(savedInstanceState: Bundle?) {
       super.onActivityCreated(savedInstanceState)

       logScreen(LOG_SCREEN_NAME)

       setup()
       refresh()
   }

    private fun setup() {
        // Because of this throw, the let block below always runs.
        if (mContext == null) throw IllegalArgumentException("Context is null")

        mContext?.let { context ->
            mMyStorePresenter = MyStorePresenter(context, mMyStoreService)
            mShopLocationPresenter = ShopLocationPresenter(this, mShopService)

            // setupCentral must run before refresh, which may call mCentral.startMonitoring; the
            // map arrives later through onMapReady.
            setupCentral()
            setupMapFragment()

            view!!.shop_type_search.onClick { postReplaceFragment(ShopTypeFragment.name, bundle) }

            setupRecyclerView(context)

            // Assumes the host activity is MainActivity; any other host fails here with a
            // ClassCastException.
            val footerMenu: RelativeLayout = (context as MainActivity).findViewById<RelativeLayout>(R.id.footer_menu)
            view!!.scroll_view.setOnScrollViewListener(ObservableScrollViewBottomListener(context, footerMenu))
        }
    }

    private fun setupRecyclerView(context: Context) {
        mAdapter = ShopLocationAdapter(context, mMyStorePresenter, this)

        val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        val recyclerView = view!!.shop_recycler_view
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mAdapter
        // Off so the list scrolls together with the enclosing scroll_view instead of on its own.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        // 45dp is converted to pixels for the current screen density before it is handed to the
        // decoration.
        val bottomSpaceMargin = Utils.dpToPx(context, 45f)
        val spaceDecoration = BottomSpacesItemDecoration(bottomSpaceMargin, 1)
        recyclerView.addItemDecoration(spaceDecoration)
    }

    private fun setupCentral() {
        if (mContext == null) throw IllegalArgumentException("mContext is null.")

        mContext?.let { context ->
            mCentral = Central.newInstance(context, this)
        }
    }

    private fun setupMapFragment() {
        mMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mMapFragment?.getMapAsync(this)
    }

    override fun onResume() {
        super.onResume()
        // Monitoring that onPause stopped before the first fix starts again.
        if (mLatLng == null) mCentral.startMonitoring()
    }

    override fun onPause() {
        super.onPause()
        // Stops location updates while the screen is in the background.
        mCentral.stopMonitoring()
    }

    override fun handleUpdateLocation(location: Location) {
        // Stopping at the first fix means only one location is used per visit.
        mCentral.stopMonitoring()
        mContext?.let { context ->
            SharedPreferencesManager(context).saveLocation(location)
            mLatLng = LatLng(location.latitude, location.longitude)
        }
        setMapCenterLocation(LatLng(location.latitude, location.longitude))
    }

    override fun onTimeoutLocation() {
        mContext?.let { context ->
            Toast.makeText(context, "位置情報を取得できませんでした。", Toast.LENGTH_SHORT).show()
        }
        // Storing the defaults in mLatLng keeps onResume from restarting monitoring after a
        // timeout.
        mLatLng = LatLng(defaultLatitude, defaultLongitude)
        setMapCenterLocation(mLatLng!!)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        mContext?.let { context ->
            val locationEnabled: Boolean = when {
                // From Android M onwards the runtime location permission is checked; older
                // versions only check whether location is enabled.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Central.checkPermission(context)
                else -> Central.isLocationEnabled(context)
            }
            mMap?.let { map ->
                map.uiSettings.isScrollGesturesEnabled = false
                map.uiSettings.isZoomControlsEnabled = false
                map.uiSettings.isZoomGesturesEnabled = false

                val center: LatLng
                if (!locationEnabled) {
                    center = LatLng(defaultLatitude, defaultLongitude)
                } else {
                    map.isMyLocationEnabled = true

                    center = mLatLng ?: run {
                        val latitude = SharedPreferencesManager(context).locationLatitude
                        val longitude = SharedPreferencesManager(context).locationLongitude
                        when {
                            // Both parts must be positive: a stored (35.0, 139.0) is used, while
                            // (40.7, -74.0) or any pair with a zero part falls back to the
                            // defaults.
                            latitude > 0 && longitude > 0 -> LatLng(latitude, longitude)
                            else -> LatLng(defaultLatitude, defaultLongitude)
                        }
                    }
                }

                // Zoom 13 matches setMapCenterLocation, so both paths show the same scale.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13f))

                // Tapping the map opens the full map screen at the current position
                val clickHandler = {
                    val position = mLatLng ?: LatLng(defaultLatitude, defaultLongitude)
                    val intent = MapsActivity.intent(mContext, position)
                    startActivity(intent)
                }
                // Both circle taps and plain map taps open the full map.
                map.setOnCircleClickListener { clickHandler() }
                map.setOnMapClickListener { clickHandler() }
            }
        }
    }

    private fun refresh() {
        // The list stays hidden until showShops makes it visible again.
        view!!.shop_location_view.visibility = View.GONE
        showProgress()

        mContext?.let { context ->
            val locationEnabled: Boolean = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Central.checkPermission(context)
                else -> Central.isLocationEnabled(context)
            }

            // A known center searches at once. Without one, monitoring starts when location is
            // available and the search waits for handleUpdateLocation or onTimeoutLocation;
            // otherwise the search runs at the defaults.
            when (mLatLng) {
                null -> when {
                    locationEnabled -> mCentral.startMonitoring()
                    else -> mShopLocationPresenter.searchShops(defaultLatitude, defaultLongitude)
                }
                else -> mLatLng?.let { mShopLocationPresenter.searchShops(it.latitude, it.longitude) }
            }
        }
    }

    override fun showMap(latitude: Double, longitude: Double, shopList: List<ShopService.Shop>) {
        mMap?.run {
            // Clears the previous markers so repeated searches don't stack pins.
            clear()

            for (shop in shopList) {
                val icon = ShopIconManager.getPinImageResource(shop.gyotai_cd)
                if (shop.ido.isNotEmpty() && shop.keido.isNotEmpty()) {
                    val marker = MarkerOptions()
                            .position(LatLng(shop.ido.toDouble(), shop.keido.toDouble()))
                            .icon(BitmapDescriptorFactory.fromResource(icon))
                    // The shop is kept on the marker so the click listener below can recover it.
                    addMarker(marker).tag = shop
                }
            }

            setOnMarkerClickListener { marker ->
                val currentShop = marker.tag as ShopService.Shop
                onShopClick(currentShop)

                // Returning false keeps the map's default marker behaviour of centering on the
                // marker and showing its info window.
                false
            }
        }

        view!!.scroll_view?.apply {
            // Posting waits for the pending layout, so the scroll to the top happens after the new
            // content is measured; a page left by then is not scrolled.
            post { view?.scroll_view?.scrollTo(0, 0) }
        }
    }

    override fun showShops(shops: ShopService.Shops) {
        // Ends the progress indicator that refresh started.
        hideProgress()
        view!!.shop_location_view?.run { visibility = View.VISIBLE }
        // A null shoplist leaves the adapter's current shops in place.
        shops.shoplist?.let { mAdapter.shops = it }
    }

    override fun onShopClick(shop: ShopService.Shop) {
        mContext?.let {
            val shopTypeNames = getShopTypeNames(it)
            // A type code with no known name gives an empty name rather than failing.
            val shopTypeName = shopTypeNames[shop.gyotai_cd] ?: ""
            postReplaceFragment(ShopDetailFragment.name, ShopDetailFragment.Params(shop.shop_cd, shopTypeName))
        }
    }

    // Moves the camera, draws no pins yet, and starts the search that later triggers showMap.
    private fun setMapCenterLocation(center: LatLng) {
        mMap?.run {
            clear()
            isMyLocationEnabled = true
            moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13f))
        }
        mShopLocationPresenter.searchShops(center.latitude, center.longitude)
    }

    companion object {

        @JvmField
        var name: String = "shop_location_fragment"

        fun newInstance(): ShopLocationFragment {
            return ShopLocationFragment()
        }
    }
}
