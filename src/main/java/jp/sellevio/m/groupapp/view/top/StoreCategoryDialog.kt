/*
 * Shows one store category's image, names, description and search button in a borderless,
 * titleless dialog. The data is the StoreCategoryData that newInstance puts in the fragment
 * arguments. Creating the view also logs a screen name chosen from the category code. Tapping
 * search opens ShopTypeAreaFragment for that category through postReplaceFragment and closes the
 * dialog, while cancel or an outside tap only closes it. Instances should be created through
 * newInstance, because onCreateView reads the arguments bundle directly.
 */
package jp.sellevio.m.groupapp.view.top

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.StoreCategoryManager
import jp.sellevio.m.groupapp.model.service.ShopService
import jp.sellevio.m.groupapp.view.WithLogScreen
import jp.sellevio.m.groupapp.view.WithPostReplaceFragment
import jp.sellevio.m.groupapp.view.shop.ShopTypeAreaFragment

class StoreCategoryDialog : DialogFragment(), WithLogScreen, WithPostReplaceFragment {
    companion object {
        private val SEARCH_CATEGORY_DATA_KEY = "storeCategoryData"
        fun newInstance(storeCategoryData: StoreCategoryManager.StoreCategoryData): StoreCategoryDialog {
            val instance = StoreCategoryDialog()
            val args = Bundle()
            // Keeping the data in the arguments bundle lets it survive the framework recreating
            // the fragment.
            args.putSerializable(SEARCH_CATEGORY_DATA_KEY, storeCategoryData)
            instance.arguments = args
            return instance
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.store_category_detail, container)
        val categoryImage = view?.findViewById<ImageView>(R.id.store_category_image)
        val categoryName = view?.findViewById<TextView>(R.id.store_category_name)
        val categoryEnglishName = view?.findViewById<TextView>(R.id.store_category_name_en)
        val categoryContent = view?.findViewById<TextView>(R.id.store_category_content)
        val searchButton = view?.findViewById<ImageView>(R.id.store_category_search)
        val cancelButton = view?.findViewById<ImageView>(R.id.dialog_cancel_button)

        // When the entry is absent this is null: search then does nothing, the views keep their
        // layout defaults and no screen is logged.
        val storeCategoryData = arguments.getSerializable(SEARCH_CATEGORY_DATA_KEY) as StoreCategoryManager.StoreCategoryData?

        searchButton?.onClick {
            if (storeCategoryData != null) {
                val params = ShopTypeAreaFragment.Params(
                        storeCategoryData.code,
                        storeCategoryData.name.replace(" ", "")
                )
                this@StoreCategoryDialog.postReplaceFragment(
                        ShopTypeAreaFragment.name,
                        params
                )
                this@StoreCategoryDialog.dismiss()
            }
        }

        cancelButton?.onClick {
            this@StoreCategoryDialog.dismiss()
        }

        storeCategoryData?.run {
            categoryImage?.setImageResource(this.image)
            categoryName?.setText(this.name)
            categoryEnglishName?.setText(this.englishName)
            categoryContent?.setText(this.content)
            searchButton?.setImageResource(this.searchImage)

            this@StoreCategoryDialog.logScreen(
                    when (this.code) {
                        ShopService.GyotaiCodes.Alpen.value -> "view_footer_alpen"
                        ShopService.GyotaiCodes.SportsDEPO.value -> "view_footer_depo"
                        ShopService.GyotaiCodes.Golf5.value -> "view_footer_golf5"
                        else -> "view_footer_mift"
                    }
            )
        }

        // The title feature is requested here because onCreateView runs before the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        // A transparent window background removes the default dialog frame, so only the layout's
        // own shape is visible.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }
}
