/*
 * Base RecyclerView adapter that shows brands as images, with each subclass choosing the row
 * layout. Assigning brands swaps the list under a lock and redraws every row. Each bind wires
 * clicks on the row and its image to the listener and loads a drawable whose name comes from the
 * brand's image field.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Picasso
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager

abstract class BaseBrandsAdapter(private val mContext: Context?, private val mOnBrandClickListener: OnBrandClickListener, private val mHasImageBorder: Boolean) : RecyclerView.Adapter<BaseBrandsAdapter.ViewHolder>() {

    /**
     * Guards only the assignment of brands; reads in onBindViewHolder and getItemCount are not
     * synchronized.
     */
    private val mLock = Any()

    var brands: List<DataManager.BrandManager.Brand> = emptyList()
        set(value) {
            synchronized (mLock) {
                field = value
            }
            // RecyclerView expects this call on the main thread.
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // If brands is empty the holder is left untouched.
        if (brands.isNotEmpty()) {
            val brand = brands[position]

            if (holder != null) {
                with(holder) {
                    itemView.onClick { mOnBrandClickListener.onBrandClick(brand) }

                    brandImage?.onClick { mOnBrandClickListener.onBrandClick(brand) }

                    mContext?.let {
                        val packageName = it.packageName
                        // For example, "Logo.PNG" becomes "logo.png" and then "logo"; with
                        // mHasImageBorder it becomes "logo_top".
                        val imageName = (brand.image.toLowerCase().removeSuffix(".png")) + if (mHasImageBorder) "_top" else ""
                        val resId = Utils.getResourceId(it, imageName, "drawable", packageName)

                        // A non-positive id skips loading, so the recycled view keeps its earlier
                        // image.
                        if (resId > 0) {
                            Picasso.with(mContext).load(resId).into(brandImage)
                        }

                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // The inflater needs a parent for the layout params, so a null parent is rejected.
        if (parent == null) throw IllegalArgumentException("parent is null")

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        return ViewHolder(view)
    }

    abstract val layout: Int

    override fun getItemCount(): Int = brands.size

    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        /**
         * Null when the inflated layout has no brand_image view.
         */
        val brandImage: ImageView? = view?.findViewById<ImageView>(R.id.brand_image)
    }

    interface OnBrandClickListener {
        fun onBrandClick(brand: DataManager.BrandManager.Brand)
    }

}
