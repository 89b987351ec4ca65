/*
 * Shows shops on a Google map around a LatLng that arrives in the launch Intent. setup reads the
 * centre, requests the map asynchronously, builds the presenter and wires the close button.
 * onMapReady then turns on the my-location layer when Central reports permission, jumps the camera
 * to the centre at zoom 13 and asks the presenter to search around that point. The presenter
 * answers through showMap, which replaces all markers with one pin per shop that has coordinates.
 * onSaveInstanceState writes the centre into the saved Bundle under the same key the Intent uses.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.github.salomonbrys.kodein.instance
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.contract.ShopLocationContract
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.location.Central
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.presenter.ShopLocationPresenter
import jp.sellevio.m.groupapp.view.BaseActivity

import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : BaseActivity(), ShopLocationContract.View, OnMapReadyCallback {

    private var mMap: GoogleMap? = null
    private val mShopService: ShopService by injector.instance()
    private var mCenter: LatLng? = null
    private lateinit var mShopLocationPresenter: ShopLocationPresenter

    companion object {
        private var CENTER_LOCATION_KEY = "center_location"

        /**
         * Builds the launching Intent. LatLng is Parcelable, so it travels as an extra under
         * CENTER_LOCATION_KEY, the key that setup and onSaveInstanceState also use.
         */
        fun intent(context: Context?, center: LatLng): Intent {
            val intent = Intent(context, MapsActivity::class.java)
            intent.putExtra(CENTER_LOCATION_KEY, center)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        setup()
    }

    private fun setup() {

        // Takes the centre from the Intent extras first. It falls back to the Parcelable stored in
        // bundle only when the extras lack that key.
        mCenter = (intent.extras?.get(CENTER_LOCATION_KEY) ?: bundle.getParcelable<LatLng>(CENTER_LOCATION_KEY)) as LatLng

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // The map loads asynchronously; the shop search starts once it is ready, so its results
        // always find the map.
        mapFragment.getMapAsync(this)

        // onMapReady calls this lateinit presenter, so it has to be assigned during onCreate.
        mShopLocationPresenter = ShopLocationPresenter(this, mShopService)

        btn_close.onClick {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (mCenter != null && outState != null) {
            outState.putParcelable(CENTER_LOCATION_KEY, mCenter)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        // パーミッションチェック
        if(Central.checkPermission(this)) {
            // 許可済
            mMap?.isMyLocationEnabled = true
        }
        // moveCamera jumps without animation, so the map opens already centred on the requested
        // point.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, 13.0f))
        mCenter?.let {
            // The search runs only when a centre is known. It uses the same latitude and longitude
            // the camera was moved to.
            mShopLocationPresenter.searchShops(it.latitude, it.longitude)
        }
    }

    override fun showMap(latitude: Double, longitude: Double, shopList: List<ShopService.Shop>) {
        mMap?.let { map ->
            map.clear()
            shopList.forEach { shop ->
                val icon = ShopIconManager.getPinImageResource(shop.gyotai_cd)
                if(!shop.ido.isEmpty() && !shop.keido.isEmpty()) {
                    val marker = MarkerOptions()
                            .position(LatLng(shop.ido.toDouble(), shop.keido.toDouble()))
                            .title(shop.shop_nm)
                            .icon(BitmapDescriptorFactory.fromResource(icon))
                    // The Shop object is attached as the marker's tag, so it can be read back from
                    // the marker later.
                    map.addMarker(marker).tag = shop
                }
            }
        }
    }

    override fun showShops(shops: ShopService.Shops) {

    }
}
