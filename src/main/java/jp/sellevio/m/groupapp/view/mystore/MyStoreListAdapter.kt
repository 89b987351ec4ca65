/*
 * Shows a list of stores as cards, where each null entry becomes a placeholder card instead of a
 * store card. Assigning `stores` swaps the list and triggers a full rebind. `getItemViewType`
 * looks at each entry to pick `Data` or `NoData`, and `onCreateViewHolder` inflates the matching
 * card layout. `onBindViewHolder` fills only data cards: the name with optional image badges, the
 * address, a type icon, and a click that goes to the listener. `getContext` returns the
 * constructor context to satisfy `WithAppendImageSpan`.
 */
package jp.sellevio.m.groupapp.view.mystore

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
import jp.sellevio.m.groupapp.model.service.MyStoreService
import jp.sellevio.m.groupapp.view.shop.ShopIconManager
import jp.sellevio.m.groupapp.view.shop.WithAppendImageSpan

class MyStoreListAdapter(private val mContext: Context?, private val mOnStoreClickListener: OnStoreClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(), WithAppendImageSpan {
    /**
     * View types are passed to RecyclerView as their ordinals, so the order of these constants
     * sets the ints that `getItemViewType` and `onCreateViewHolder` exchange.
     */
    enum class ViewType {
        Data,
        NoData,
    }
    /**
     * Every field is nullable; a lookup on a null view gives null, and binding then skips that
     * field through safe calls.
     */
    class DataViewHolder(view: View?): RecyclerView.ViewHolder(view) {
        val shopImage: ImageView? = view?.findViewById<ImageView>(R.id.shop_image)
        val shopName: TextView? = view?.findViewById<TextView>(R.id.shop_name)
        val address: TextView? = view?.findViewById<TextView>(R.id.address)
    }

    class NoDataViewHolder(view: View?): RecyclerView.ViewHolder(view)

    interface OnStoreClickListener {
        fun onStoreClick(store: MyStoreService.MyStore)
    }

    private val mLock = Any()
    // null entries are shown as empty cards
    var stores: List<MyStoreService.MyStore?> = emptyList()
        set(value) {
            // The lock covers only the assignment; reads in `getItemCount`, `getItemViewType` and
            // `onBindViewHolder` do not take it.
            synchronized(mLock) { field = value }
            // The whole list is rebound after each assignment, with no per-item change events.
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Positions of type `NoData` fall through with nothing bound, so the placeholder card
        // shows exactly as inflated.
        if (holder != null && getItemViewType(position) == ViewType.Data.ordinal) {
            // The cast succeeds because `Data` is reported only for non-null entries.
            val store = stores[position] as MyStoreService.MyStore
            val dataHolder = holder as DataViewHolder
            // The click is set again on every bind because holders are recycled, so the handler
            // always captures the store now at this position.
            dataHolder.itemView.onClick { mOnStoreClickListener.onStoreClick(store) }
            // A store that is both duty-free and an outlet gets its name followed by the `menzei`
            // image and then the `outlet` image.
            if (store.isDutyFree || store.isOutlet) {
                val builder = SpannableStringBuilder()
                builder.append(store.name)
                if (store.isDutyFree) {
                    appendImageSpan(builder, R.drawable.menzei)
                }
                if (store.isOutlet) {
                    appendImageSpan(builder, R.drawable.outlet)
                }
                dataHolder.shopName?.text = builder
                // All-caps is turned off only in this branch; a recycled holder keeps that setting
                // when it later binds a plain name.
                dataHolder.shopName?.isAllCaps = false
            } else {
                dataHolder.shopName?.text = store.name
            }
            dataHolder.address?.text = store.address
            // With a null context no icon is loaded, so a recycled holder keeps whatever image it
            // showed before.
            mContext?.let {
                val resId = ShopIconManager.getIconImageResource(store.shopTypeCd)
                Picasso.with(mContext).load(resId).into(dataHolder.shopImage)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        if (parent == null) {
            throw IllegalArgumentException("parent is null")
        }
        return when (viewType) {
            ViewType.Data.ordinal -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.shop_list_card, parent, false)
                DataViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.mystore_none_card, parent, false)
                NoDataViewHolder(v)
            }
        }
    }

    override fun getItemCount() = stores.size

    override fun getItemViewType(position: Int): Int {
        // For example, entries [store, null] give `Data` for position 0 and `NoData` for position
        // 1.
        return if (stores[position] is MyStoreService.MyStore) ViewType.Data.ordinal else ViewType.NoData.ordinal
    }

    override fun getContext(): Context? {
        return mContext
    }
}
