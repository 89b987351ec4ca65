/*
 * Supplies a ViewPager with notice pages. Each page is inflated from a slide layout and filled
 * from informationList at its position, and image taps go to the click listener. When the first
 * page is built, the image height is scaled by mFactor and the container grows by the same amount.
 * Later pages reuse that stored height. Setting informationList replaces the list under mLock and
 * then tells the pager to rebuild its pages.
 */
package jp.sellevio.m.groupapp.view.top

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.service.InformationService.Information

/**
 * おしらせのAdapterクラス
 */
class InformationPagerAdapter (
    private val mContext: Context?,
    private val mFactor: Float,
    private val mOnInformationClickListener: OnInformationClickListener) : PagerAdapter() {
    private val mLayoutInflater = LayoutInflater.from(mContext)
    private val mLock = Any()
    // イメージの高さ
    private var mImageHeight = 0
    // 初期化フラグ
    private var mIsInitialize = false
    // おしらせリスト
    var informationList = listOf<Information>()
        set(value) {
            synchronized(mLock) {
                field = value
            }
            notifyDataSetChanged()
        }
    /**
     * 渡されたViewと追加されたViewが同じものかをチェックする.
     */
    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        // instantiateItem returns the page view itself as the key, so comparing by equality
        // matches a page to its key.
        return view == obj
    }
    /**
     * おしらせの表示数を返す.
     */
    override fun getCount(): Int {
        return informationList.size
    }
    /**
     * おしらせのレイアウトViewを取得する.
     */
    override fun instantiateItem(container: ViewGroup?, position: Int): Any {

        val view = mLayoutInflater.inflate(R.layout.information_slide, container, false)
        val imageView: ImageView = view.findViewById(R.id.information_image)
        val titleTextView: TextView = view.findViewById(R.id.information_title)
        val subTitleTextView: TextView = view.findViewById(R.id.information_subtitle)

        // Example: a layout height of 200 with mFactor 1.5 gives mImageHeight 300, and the
        // container then grows by the difference of 100.
        if (!mIsInitialize) {
            val imageMatrix = imageView.imageMatrix
            imageMatrix.reset()
            imageMatrix.postScale(mFactor, mFactor)
            mImageHeight = (imageView.layoutParams.height * mFactor).toInt()
        }

        // Height only ever grows: with mFactor of 1 or less, the image and container keep their
        // layout heights.
        if (imageView.layoutParams.height < mImageHeight) {
            val diff = mImageHeight - imageView.layoutParams.height
            imageView.layoutParams.height = mImageHeight
            imageView.requestLayout()
            if (!mIsInitialize && container != null) {
                container.layoutParams.height += diff
                container.requestLayout()
            }
        }

        mIsInitialize = true

        if (informationList.isEmpty()) {
            return view
        }
        val information = informationList[position]

        imageView.onClick {
            mOnInformationClickListener.onInformationClick(information)
        }
        // An empty URL skips Picasso, so the image keeps whatever the layout shows.
        if (information.image_url.isNotEmpty()) {
            Picasso.with(mContext)
                .load(information.image_url)
                .into(imageView)
        }
        titleTextView.text = information.title
        subTitleTextView.text = information.subtitle
        container?.addView(view)

        return view
    }
    /**
     * おしらせを削除する.
     */
    override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
        // Only views are removed, which matches the view key that instantiateItem returns.
        if (obj is View) {
            container?.removeView(obj)
        }
    }

    /**
     * おしらせクリック待ち受けのインターフェース.
     *
     */
    interface OnInformationClickListener {
        /**
         * おしらせのクリック押下時のメソッド.
         *
         * @param information おしらせ
         */
        fun onInformationClick(information: Information)
    }
}
