/*
 * Binds a list of shops to card rows in a RecyclerView. Each card shows the shop's logo from
 * ShopIconManager, its name and its address, and reports taps to the OnShopClickListener.
 * Assigning shops replaces the whole list and redraws every row. Through WithAppendImageSpan, the
 * name can carry trailing image spans for the duty-free and outlet flags.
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
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.Service
import jp.sellevio.m.groupapp.model.service.ShopService

class ShopListAdapter(
    private val mContext: Context?,
    private val mOnShopClickListener: OnShopClickListener
) : RecyclerView.Adapter<ShopListAdapter.ViewHolder>(), WithAppendImageSpan {

    var shops = listOf<ShopService.Shop>()
        set(value) {
            // Only the assignment is guarded by mLock. notifyDataSetChanged runs after the lock is
            // released.
            synchronized(mLock) {
                field = value
            }
            notifyDataSetChanged()
        }

    private val mLock = Any()

    /**
     * Implements the WithAppendImageSpan member by returning the context passed to the
     * constructor.
     */
    override fun getContext(): Context? = mContext

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (!shops.isEmpty()) {
            val shop = shops[position]
            if (holder != null) {
                // Each bind sets a fresh click listener that captures this position's shop. A
                // recycled card therefore reports the shop it currently shows.
                holder.itemView.onClick {
                    mOnShopClickListener.onShopClick(shop)
                }
                // When either flag equals Flag.Yes, the name becomes a spannable with icons
                // appended after it, duty-free before outlet. A shop with both flags shows its
                // name, then menzei, then outlet.
                if (shop.dutyfree_flg == Service.Flag.Yes.value || shop.outlet_flg == Service.Flag.Yes.value) {
                    val builder = SpannableStringBuilder()
                    builder.append(shop.shop_nm)
                    if (shop.dutyfree_flg == Service.Flag.Yes.value)
                        appendImageSpan(builder, R.drawable.menzei)
                    if (shop.outlet_flg == Service.Flag.Yes.value)
                        appendImageSpan(builder, R.drawable.outlet)
                    holder.shopName?.text = builder
                    holder.shopName?.isAllCaps = false
                } else {
                    holder.shopName?.text = shop.shop_nm
                }
                holder.address?.text = shop.address
                // Picasso loads the logo resource into the card's image. With no context, the
                // image is left unchanged.
                mContext?.let { context ->
                    val imageResourceId = ShopIconManager.getIconImageResource(shop.gyotai_cd)
                    Picasso.with(context).load(imageResourceId).into(holder.shopImage)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // A null parent is rejected because the inflater and the layout parameters both come from
        // it.
        if (parent == null) throw IllegalArgumentException("parent is null")
        val view = LayoutInflater.from(parent.context).inflate(R.layout.shop_list_card, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return shops.size
    }

    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        val shopImage: ImageView? = view?.findViewById(R.id.shop_image)
        val shopName: TextView? = view?.findViewById(R.id.shop_name)
        val address: TextView? = view?.findViewById(R.id.shop_address)
    }

    interface OnShopClickListener {
        fun onShopClick(shop: ShopService.Shop)
    }
}
