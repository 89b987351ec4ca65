/*
 * Base RecyclerView adapter that lists categories with an image, an English title and a Japanese
 * title, while each subclass chooses the row layout. Assigning categories swaps the list under a
 * lock and redraws every row. On bind, clicks on the row, the image and the name area all go to
 * the listener with the same category, and the image is loaded through Picasso from a drawable
 * named after the category's image field.
 */
package jp.sellevio.m.groupapp.view

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager

abstract class BaseCategoriesAdapter(private val mContext: Context?,
                                     private val mOnCategoryClickListener: OnCategoryClickListener) : RecyclerView.Adapter<BaseCategoriesAdapter.ViewHolder>() {


    /**
     * Guards only the assignment of categories; reads during binding and counting are not
     * synchronized.
     */
    private val mLock = Any()

    var categories: List<DataManager.CategoryManager.Category> = emptyList()
        set(value) {
            synchronized (mLock) {
                field = value
            }
            // Redraws every row, so partial updates get no item animations.
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // An empty list leaves the holder unchanged.
        if (categories.isNotEmpty()) {
            val category = categories[position]

            if (holder != null) {
                with(holder) {
                    // The three click targets all report the same category, so a tap anywhere on
                    // the row has the same effect.
                    itemView.onClick { mOnCategoryClickListener.onCategoryClick(category) }

                    categoryImage?.onClick { mOnCategoryClickListener.onCategoryClick(category) }

                    categoryNameArea?.onClick { mOnCategoryClickListener.onCategoryClick(category) }

                    categoryTitleEn?.text = category.p_category_en_nm

                    categoryTitleJa?.text = category.p_category_nm

                    mContext?.let {
                        // Unlike the brand adapter, the name is not lowercased: "Tea.png" becomes
                        // "Tea".
                        val resId = Utils.getResourceId(it, category.image.removeSuffix(".png"), "drawable", it.packageName)

                        // A non-positive id skips loading, so a recycled row keeps its old image.
                        if (resId > 0) {
                            Picasso.with(mContext).load(resId).into(categoryImage)
                        }

                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // A null parent is rejected because inflation needs it for layout params.
        if (parent == null) {
            throw IllegalArgumentException("parent is null")
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        return ViewHolder(view)
    }

    abstract val layout: Int

    override fun getItemCount(): Int {
        return categories.size
    }

    class ViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is null when the layout lacks that id, and every use is null-safe.
         */
        val categoryImage: ImageView? = view?.findViewById<ImageView>(R.id.category_image)
        val categoryTitleEn: TextView? = view?.findViewById<TextView>(R.id.category_title_en)
        val categoryTitleJa: TextView? = view?.findViewById<TextView>(R.id.category_title_ja)
        val categoryNameArea: RelativeLayout? = view?.findViewById<RelativeLayout>(R.id.category_name_area)

        init {
            // The typeface is set once when the holder is created, not on every bind.
            categoryTitleEn?.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
    }

    interface OnCategoryClickListener {
        fun onCategoryClick(category: DataManager.CategoryManager.Category)
    }

}
