/*
 * Supplies a RecyclerView with a fixed set of four shop-type cards, each showing a logo, a name
 * and a description, and passes a tapped card to the listener given at construction. The card list
 * is built once, at construction, from string resources read through the constructor's context.
 * onCreateViewHolder inflates each card and onBindViewHolder fills it by position from that list.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.ShopService

class ShopTypeAdapter(
        private val mContext: Context?,
        private val mOnShopTypeClickListener: OnShopTypeClickListener)
    : RecyclerView.Adapter<ShopTypeAdapter.ViewHolder>() {

    /**
     * One card's data: the shop-type code handed back on a tap, the name and text shown on the
     * card, and a drawable resource id for the logo.
     */
    data class ShopType(
            val shopTypeCd: ShopService.GyotaiCodes,
            val shopTypeName: String,
            val imageResourceId: Int,
            val shopText: String
    )

    /**
     * Receives the whole ShopType of the tapped card, so the caller gets its code and its name
     * together.
     */
    interface OnShopTypeClickListener {
        fun onShopTypeClick(shopType: ShopType)
    }

    /**
     * Each lookup is null when the view is null, and onBindViewHolder skips the text views that
     * are null.
     */
    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        val shopImage = view?.findViewById<ImageView>(R.id.image_view)
        val shopTypeName = view?.findViewById<TextView>(R.id.shop_type_name)
        val shopTypeText = view?.findViewById<TextView>(R.id.shop_type_text)
    }

    /**
     * Built during construction in this order, which is also the display order; if mContext is
     * null, every name and text becomes an empty string while the logos still resolve.
     */
    private val mShopTypes = listOf(
            ShopType(ShopService.GyotaiCodes.SportsDEPO,
                    getResourceString(R.string.sports_depo_name2),
                    R.drawable.logo_depo,
                    getResourceString(R.string.sports_depo_text)),
            ShopType(ShopService.GyotaiCodes.Alpen,
                    getResourceString(R.string.alpen_name),
                    R.drawable.logo_alpen,
                    getResourceString(R.string.alpen_text)),
            ShopType(ShopService.GyotaiCodes.Golf5,
                    getResourceString(R.string.golf5_name),
                    R.drawable.logo_golf,
                    getResourceString(R.string.golf5_text)),
            ShopType(ShopService.GyotaiCodes.Mift,
                    getResourceString(R.string.mift_name),
                    R.drawable.logo_mift,
                    getResourceString(R.string.mift_text))
    )

    private fun getResourceString(resourceId: Int): String {
        return mContext?.resources?.getString(resourceId) ?: ""
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val shopType = mShopTypes[position]
        holder?.apply {
            // The listener is set again on every bind so that a recycled view reports the card now
            // at its position.
            itemView.onClick {
                mOnShopTypeClickListener.onShopTypeClick(shopType)
            }
            // Without a context no image is loaded, and the ImageView is left as it was.
            if (mContext != null) {
                Picasso.with(mContext)
                        .load(shopType.imageResourceId)
                        .into(shopImage)
            }
            shopTypeName?.text = shopType.shopTypeName
            shopTypeText?.text = shopType.shopText
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Throws IllegalArgumentException when no parent is passed; the card is inflated with
        // attachToRoot false so that RecyclerView attaches it itself.
        requireNotNull(parent) { "parent is null" }
        val view = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.shop_type_card, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Always four, the size of the fixed list.
        return mShopTypes.size
    }

}
