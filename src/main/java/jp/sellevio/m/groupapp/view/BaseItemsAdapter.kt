/*
 * RecyclerView adapter that lists item data under an optional header at adapter position 0, with
 * each subclass choosing the row layout. Whenever a header is present, binding, view type and
 * count all shift positions by one. Binding sets click listeners, loads the image through Picasso
 * into the holder, which acts as its own target, and shows either a normal price or a sale price
 * block. Items are appended under a lock, and change notifications are sent after the lock is
 * released.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.ItemService
import jp.sellevio.m.groupapp.model.service.PopularItemService

/**
 * listSize only sets the initial capacity of the backing list, not a limit.
 */
abstract class BaseItemsAdapter(private val mContext: Context?, private val mOnItemClickListener: OnItemClickListener, private val mHasImageBorder: Boolean, private val mHasHeader: Boolean = false, listSize: Int = 100) : RecyclerView.Adapter<BaseItemsAdapter.ViewHolder>() {
    enum class ViewType {
        Header,
        Data
    }

    private val mItems: MutableList<ItemService.ItemData> = ArrayList(listSize)
    private val mLayoutInflater = LayoutInflater.from(mContext)
    /**
     * Guards mItems during addAll and clear.
     */
    private val mLock = Object()

    interface OnItemClickListener {
        fun onItemClick(item: ItemService.ItemData)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Header rows carry no data, so nothing is bound to them.
        if (this.mHasHeader && position == 0) {
            return
        }

        if (mItems.isEmpty()) return

        // With a header, adapter position 3 maps to item index 2.
        val adjustedPosition = if (mHasHeader) position - 1 else position
        val item = mItems[adjustedPosition]

        if (holder != null) {
            // Every non-header position reports the Data view type, and onCreateViewHolder builds
            // an ItemViewHolder for it, so the cast holds.
            holder as ItemViewHolder
            // Listeners are set again on each bind so that a recycled holder reports its current
            // item.
            holder.itemView.onClick { mOnItemClickListener.onItemClick(item) }
            holder.itemImage?.onClick { mOnItemClickListener.onItemClick(item) }
            holder.itemPriceArea?.onClick { mOnItemClickListener.onItemClick(item) }

            if (mContext != null) {
                Picasso.with(mContext).load(item.image_url).into(holder)
                if (mHasImageBorder) {
                    holder.itemImage?.setBackgroundResource(R.drawable.border)
                }
            }
            holder.itemName?.text = item.item_nm

            val isNormal = item.sale_flg == PopularItemService.SaleFlags.Normal.value
            if (isNormal) {
                // The format puts in grouping separators by the default locale and pads to at
                // least three characters, so 12345 gives "¥12,345" and 5 gives "¥  5".
                holder.itemPrice?.text = String.format("¥%1$,3d", item.unit_price)
            } else {
                holder.itemOriginalPrice?.let {
                    with(it) {
                        text = String.format("¥%1$,3d", item.unit_price)
                        // OR keeps the paint's existing flags while adding the strike-through.
                        paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                        paint.isAntiAlias = true
                    }
                }
                holder.itemDiscountPrice?.text = String.format("¥%1$,3d", item.discount_price)
                // %% is a literal percent sign, so 30 gives "(30%OFF)".
                holder.itemDiscountRate?.text = String.format("(%d%%OFF)", item.discount_rate)
            }
            // Visibility is set on every bind in both cases, because a recycled holder may last
            // have shown the other price layout.
            holder.itemPrice?.visibility = if (isNormal) View.VISIBLE else View.GONE
            holder.discountStar?.visibility = if (isNormal) View.GONE else View.VISIBLE
            holder.itemOriginalPrice?.visibility = if (isNormal) View.GONE else View.VISIBLE
            holder.rightArrow?.visibility = if (isNormal) View.GONE else View.VISIBLE
            holder.itemDiscountPrice?.visibility = if (isNormal) View.GONE else View.VISIBLE
            holder.itemDiscountRate?.visibility = if (!isNormal) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // A null parent throws IllegalArgumentException.
        requireNotNull(parent) { "parent is null" }
        // Header ordinal 0 gets the shared header layout; any other type gets the subclass layout.
        return when (viewType) {
            ViewType.Header.ordinal -> {
                val view = mLayoutInflater.inflate(R.layout.item_search_header, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view = mLayoutInflater.inflate(layout, parent, false)
                ItemViewHolder(view)
            }

        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty list with a header still counts 1.
        return mItems.size + if (mHasHeader) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (this.mHasHeader && position == 0) BaseItemsAdapter.ViewType.Header.ordinal else BaseItemsAdapter.ViewType.Data.ordinal
    }

    fun isHeader(position: Int): Boolean {
        return this.mHasHeader && position == 0
    }

    fun addAll(items: List<ItemService.ItemData>) {
        // The block returns the size before appending, which is the index where the new items
        // start.
        val position = synchronized(mLock) {
            val size = mItems.size
            mItems.addAll(items)
            size
        }
        // The first batch into an empty list triggers a full refresh instead of a range insert,
        // which starts after the header when there is one.
        if (position > 0)
            // With a header and 10 existing items, adding 5 reports 5 inserted from adapter
            // position 11.
            notifyItemRangeInserted(position + if (mHasHeader) 1 else 0, items.size)
        else
            notifyDataSetChanged()
    }

    /**
     * No change is reported here; the view learns of it when a later addAll on the empty list
     * calls notifyDataSetChanged.
     */
    fun clear() {
        synchronized(mLock) {
            mItems.clear()
        }
    }

    override fun getItemId(position: Int) = position.toLong()


    /**
     * Plain holder used for the header row.
     */
    open class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {

    }

    abstract val layout: Int

    class ItemViewHolder(view: View?) : ViewHolder(view), Target {
        /**
         * The row layout must contain each of these ids, because a missing view makes the non-null
         * cast throw; only a null view leaves them all null.
         */
        val itemImage = view?.let { it.findViewById(R.id.item_image) as ImageView }
        val itemName = view?.let { it.findViewById(R.id.item_name) as TextView }
        val itemPriceArea = view?.let { it.findViewById(R.id.item_price_area) as RelativeLayout }
        val itemPrice = view?.let { it.findViewById(R.id.item_price) as TextView }
        val discountStar = view?.let { it.findViewById(R.id.discount_star) as TextView }
        val itemOriginalPrice = view?.let { it.findViewById(R.id.item_original_price) as TextView }
        val rightArrow = view?.let { it.findViewById(R.id.right_arrow) as TextView }
        val itemDiscountPrice = view?.let { it.findViewById(R.id.item_discount_price) as TextView }
        val itemDiscountRate = view?.let { it.findViewById(R.id.item_discount_rate) as TextView }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
        }

        /**
         * Only a successful load changes the image; the prepare and failure callbacks leave the
         * image view as it is.
         */
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            itemImage?.setImageBitmap(bitmap)
        }
    }
}
