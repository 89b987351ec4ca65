/*
 * Shows nearby shops as RecyclerView cards, each with its name (plus optional duty-free and outlet
 * image spans), opening hours, distance, a business-type icon and a my-store register button.
 * Assigning shops replaces the list and redraws every row. At construction the adapter makes
 * itself the presenter's register view. A tapped register button is held in mTargetView until the
 * presenter's registered() result updates that button's icon and label. Progress show and hide
 * calls are posted as events on the Rx bus.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.MyStoreRegisterContract
import jp.sellevio.m.groupapp.event.Events
import jp.sellevio.m.groupapp.eventbus.RxBusProvider
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.model.service.Service
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.presenter.MyStorePresenter

/**
 * 近くのお店リスト用のRecyclerAdapter
 */
class ShopLocationAdapter(private val mContext: Context?, private val mMyStorePresenter: MyStorePresenter,
                          private val mOnShopClickListener: OnShopClickListener)
    : RecyclerView.Adapter<ShopLocationAdapter.ViewHolder>(), WithMyStoreRegister, MyStoreRegisterContract.View,
        WithAppendImageSpan {

    // MyStoreの登録ボタン
    private var mTargetView: View? = null
    /**
     * Implemented by the owner to handle a tap on a whole card, receiving that row's shop.
     */
    interface OnShopClickListener {
        fun onShopClick(shop: ShopService.Shop)
    }

    override fun getContext(): Context? {
        return mContext
    }

    override fun getMyStorePresenter(): MyStorePresenter {
        return mMyStorePresenter
    }

    // 表示するショップリスト
    var shops: List<ShopService.Shop> = emptyList()
        set(value) {
            // Only the assignment is held under the lock; notifyDataSetChanged runs after it is
            // released.
            synchronized(mLock) {
                field = value
            }
            notifyDataSetChanged()
        }

    private val mLock = Any()

    init {
        // From here on, the presenter's register results come back through registered(),
        // showProgress() and hideProgress() on this adapter.
        mMyStorePresenter.myStoreRegisterView = this
    }

    // ViewHolder取得
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ShopLocationAdapter.ViewHolder {
        // A null parent is rejected because inflating needs the parent's context and layout
        // params.
        if(parent == null) throw IllegalArgumentException("parent is null")
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shop_location_card, parent, false))
    }

    override fun onBindViewHolder(holder: ShopLocationAdapter.ViewHolder?, position: Int) {

        // An empty list binds nothing.
        if(shops.isNotEmpty()) {
            val shop = shops[position]

            if(holder == null) return

            // The click handler is set again on every bind because holders are recycled, so it
            // always captures the shop now shown.
            holder.itemView.onClick {
                mOnShopClickListener.onShopClick(shop)
            }

            // A span builder is used only when at least one flag is set; with both set, the name
            // is followed by the duty-free icon and then the outlet icon.
            if(shop.dutyfree_flg == Service.Flag.Yes.value || shop.outlet_flg == Service.Flag.Yes.value) {
                val builder = SpannableStringBuilder()
                builder.append(shop.shop_nm)

                if(shop.dutyfree_flg == Service.Flag.Yes.value) {
                    appendImageSpan(builder, R.drawable.menzei)
                }

                if(shop.outlet_flg == Service.Flag.Yes.value) {
                    appendImageSpan(builder, R.drawable.outlet)
                }

                holder.shopName?.text = builder
                // Turns off the all-caps transformation so the spanned text is shown as it was
                // built.
                holder.shopName?.isAllCaps = false
            } else {
                holder.shopName?.text = shop.shop_nm
            }

            holder.shopOpenTime?.text = String.format("営業時間:%s", shop.eigyojikan)
            holder.distance?.text = shop.kyori
            holder.distanceUnit?.text = shop.kyori_tani

            // The type icon and the register button are only set up when a context exists.
            mContext?.let {
                // 業態アイコンの取得
                val imageResourceId = ShopIconManager.getIconImageResource(shop.gyotai_cd)
                Picasso.with(mContext).load(imageResourceId).into(holder.shopImage)

                // マイストアに既に登録されているかどうかでアイコンとテキスト切り替え
                holder.registerMyStoreButton?.let { btnRegister ->
                    changeMyStoreState(btnRegister, mMyStorePresenter.isAlreadyMyStoreRegistered(shop.shop_cd))

                    // Storing the button lets registered() know which view to update. The
                    // registered state is read again at tap time, so it reflects changes made
                    // since the bind.
                    btnRegister.onClick {
                        mTargetView = btnRegister
                        val store = MyStoreService.MyStore(shop.shop_cd, shop.popinfo_shop_cd, shop.gyotai_cd,
                                shop.shop_nm, shop.address, shop.dutyfree_flg == Service.Flag.Yes.value,
                                shop.outlet_flg == Service.Flag.Yes.value)
                        registerMyStore(shop.popinfo_shop_cd, store, mMyStorePresenter.isAlreadyMyStoreRegistered(shop.shop_cd))
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Item count follows the current shops list, so it is 0 before any list is assigned.
        return shops.size
    }

    /**
     * Only one button is remembered, so a second tap before the result arrives replaces the first.
     * The target is cleared after use, and a result with no target does nothing.
     */
    override fun registered(registerState: MyStoreRegisterContract.RegisterState) {
        if(mTargetView is TextView) {
            changeMyStoreState(mTargetView as TextView, registerState == MyStoreRegisterContract.RegisterState.Register)
            mTargetView = null
        }
    }

    override fun showProgress() {
        RxBusProvider.instance.post(Events.OnShowProgressBarEvent(isShow = true))
    }

    override fun hideProgress() {
        RxBusProvider.instance.post(Events.OnShowProgressBarEvent(isShow = false))
    }

    /**
     * Picks the on or off icon and label from isRegistered.
     */
    private fun changeMyStoreState(view: TextView, isRegistered: Boolean) {
        val iconResourceId = if(isRegistered) {
            R.drawable.register_on
        } else {
            R.drawable.register_off
        }

        val icon = Utils.getDrawableImage(mContext, iconResourceId)

        // post queues the change on the view's UI thread, so this can be called from a presenter
        // callback.
        view.post {
            view.setCompoundDrawables(icon, null, null, null)
            view.text = if(isRegistered) {
                "マイストアへ登録済"
            } else {
                "マイストアに登録"
            }
        }
    }
    // Viewの実体となる内部クラス
    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup is null-safe, so a missing id leaves that field null and the bind skips it.
         */
        val shopImage = view?.findViewById<ImageView>(R.id.shop_img)
        val shopName = view?.findViewById<TextView>(R.id.shop_name)
        val shopOpenTime = view?.findViewById<TextView>(R.id.shop_open_time)
        val distance = view?.findViewById<TextView>(R.id.distance)
        val distanceUnit = view?.findViewById<TextView>(R.id.distance_unit)
        val registerMyStoreButton = view?.findViewById<TextView>(R.id.btn_register_mystore)
    }
}
