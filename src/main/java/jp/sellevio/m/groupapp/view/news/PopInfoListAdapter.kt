/*
 * Binds PopInfo items to news cards in a RecyclerView. Each card shows its item's title and, when
 * the item's HTML content has a matching img tag, that image loaded through Picasso. Assigning
 * infoList stores the new list under a lock and then redraws every row. Taps on the card, its
 * image or its title all send the same item to the OnInfoClickListener passed at construction.
 */
package jp.sellevio.m.groupapp.view.news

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
import jp.sellevio.m.groupapp.model.manager.PopInfoManager

import org.jsoup.Jsoup

class PopInfoListAdapter(
        private val mContext: Context,
        private val mOnInfoClickListener: OnInfoClickListener
) : RecyclerView.Adapter<PopInfoListAdapter.ViewHolder>() {

    /**
     * This lock is held only while infoList is assigned.
     */
    private val mLock = Any()

    var infoList: List<PopInfoManager.PopInfo> = emptyList()
        set(value) {
            synchronized(mLock) {
                field = value
            }
            // Called outside the lock, so every visible row rebinds against the list just stored.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return LayoutInflater.from(requireNotNull(parent) { "parent is null" }.context)
                .inflate(R.layout.news_card, parent, false)
                .let { view ->
                    ViewHolder(view)
                }
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Returns before indexing, so an empty list never reaches infoList[position].
        if (infoList.isEmpty()) return
        val info = infoList[position]

        holder?.let {
            it.itemView.onClick { _ ->
                mOnInfoClickListener.onInfoClickListener(info)
            }

            it.newsImage?.let {
                it.onClick { _ ->
                    mOnInfoClickListener.onInfoClickListener(info)
                }
            }

            it.newsTitle?.let {
                it.onClick { _ ->
                    mOnInfoClickListener.onInfoClickListener(info)
                }
            }

            // Holders are recycled, so the image is hidden first. Otherwise a row whose content
            // has no matching image would keep the image view visible from an earlier bind.
            // INVISIBLE still keeps its space in the layout.
            it.newsImage?.visibility = View.INVISIBLE

            // Uses the src of the first img whose src contains the fixed path segment. With two
            // matches the first one wins. With none the result is null and the image stays hidden.
            val imageUrl = Jsoup.parse(info.content)
                    .select("img")
                    .filter { element ->
                        element.attr("src")?.let { imgSrc ->
                            imgSrc.indexOf("/alpen_img/popinfo/") > -1
                        } ?: false
                    }.let { images ->

                        if (images.isNotEmpty()) {
                            images[0].attr("src")
                        } else {
                            null
                        }
                    }

            imageUrl?.let { url ->
                Picasso.with(mContext)
                        .load(url)
                        .fit()
                        .centerCrop()
                        .into(it.newsImage)

                // Made visible as soon as the load is queued, before Picasso has delivered the
                // bitmap.
                it.newsImage?.visibility = View.VISIBLE
            }

            it.newsTitle?.text = info.title
        }
    }

    override fun getItemCount(): Int {
        return infoList.size
    }

    interface OnInfoClickListener {
        fun onInfoClickListener(info: PopInfoManager.PopInfo)
    }

    /**
     * Both views are nullable, and onBindViewHolder skips whichever one the inflated layout lacks.
     */
    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        val newsImage: ImageView? = view?.findViewById(R.id.news_image)
        val newsTitle: TextView? = view?.findViewById(R.id.news_title)
    }
}
