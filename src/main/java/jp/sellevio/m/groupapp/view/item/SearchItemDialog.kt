/*
 * Builds a modal item search form. In onCreate it injects five list managers from the app-wide
 * Kodein, and each list becomes an ordered code-to-name map whose names fill a spinner, most of
 * them with a blank first row that means "no choice". Picking a parent category rebuilds the
 * child-category spinner from that parent's children. The public keyword and code fields preselect
 * widgets on each resume, and Clear resets both. Search turns every spinner position back into a
 * code, packs the codes into SearchData, hands it to the parent fragment and dismisses.
 */
package jp.sellevio.m.groupapp.view.item

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.github.salomonbrys.kodein.KodeinInjected
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager.BrandManager
import jp.sellevio.m.groupapp.model.manager.DataManager.CategoryManager
import jp.sellevio.m.groupapp.model.manager.DataManager.ColorManager
import jp.sellevio.m.groupapp.model.manager.DataManager.GenderManager
import jp.sellevio.m.groupapp.model.manager.DataManager.PriceManager

/**
 * Takes its lists from the app's Kodein and reports to the fragment that shows it, so a dialog the
 * framework recreates works as the first one did.
 */
class SearchItemDialog : DialogFragment(), KodeinInjected {
    override val injector = KodeinInjector()
    /**
     * Read from the fragment on every access, so it is null while the fragment is detached;
     * closeKeyboard then does nothing.
     */
    private val mContext: Context? get() = context
    /**
     * Like the other managers, resolved through injector, so it is only usable after onCreate has
     * called inject.
     */
    private val mCategoryManager: CategoryManager by instance()
    private val mBrandManager: BrandManager by instance()
    private val mColorManager: ColorManager by instance()
    private val mGenderManager: GenderManager by instance()
    private val mPriceManager: PriceManager by instance()
    /**
     * Cast on every access, so a parent fragment that is missing or does not implement the
     * interface fails only when Search is pressed.
     */
    private val mOnSearchClickListener get() = parentFragment as OnSearchClickListener
    /**
     * Every field except keyword is a code taken from a map key, and "" stands for no selection.
     */
    data class SearchData(val keyword: String,
                          val parentCategoryCd: String,
                          val childCategoryCd: String,
                          val brandCd: String,
                          val genderCd: String,
                          val priceFrom: String,
                          val priceTo: String,
                          val colorCd: String)

    private var mKeyword: EditText? = null
    private var mSpiParentCategory: Spinner? = null
    private var mSpiChildCategory: Spinner? = null
    private var mSpiBrand: Spinner? = null
    private var mSpiGender: Spinner? = null
    private var mSpiPriceFrom: Spinner? = null
    private var mSpiPriceTo: Spinner? = null
    private var mSpiColor: Spinner? = null

    private var mBtnClear: Button? = null
    private var mBtnSearch: Button? = null
    private var mBtnClose: ImageView? = null


    interface OnSearchClickListener {
        fun onSearchClick(searchData: SearchData)
    }

    companion object {
        /** Shown with the child fragment manager of a fragment that is the OnSearchClickListener. */
        fun newInstance(): SearchItemDialog {
            return SearchItemDialog()
        }
    }

    /**
     * These four values are inputs for onResume's prefill, and Clear sets them to "". Search never
     * writes them, and gender, price and color have no such field, so those always start blank.
     */
    var keyword: String = ""
    var parentCategoryCd: String = ""
    var childCategoryCd: String = ""
    var brandCd: String = ""

    /**
     * associate keeps list order, so key i matches spinner row i + 1. If a code appears twice, the
     * later name wins and the map has fewer rows than the list.
     */
    private val mParentCategories by lazy { mCategoryManager.categoryList.categorylist.associate { (pCategoryCd, pCategoryNm) -> pCategoryCd to pCategoryNm } }
    /**
     * Replaced on every parent pick. It is empty whenever no parent is chosen, and Search then
     * sends "" for the child.
     */
    private var mChildCategories = mapOf<String, String>()
    private val mBrands by lazy { mBrandManager.brandList.brandlist.associate { (brandCd, brandNm) -> brandCd to brandNm } }
    private val mColors by lazy { mColorManager.colorList.colorlist.associate { (colorCd, colorNm) -> colorCd to colorNm } }
    private val mGenders by lazy { mGenderManager.genderList.genderlist.associate { (genderCd, genderNm) -> genderCd to genderNm } }
    private val mPrices by lazy { mPriceManager.priceList.pricelist.associate { (priceCd, priceNm) -> priceCd to priceNm } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, because setupSpinner reads the lazy maps and they read the
        // injected managers.
        inject(appKodein())
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.search_item_dialog, container)

        with(view) {
            mKeyword = this?.findViewById(R.id.edt_keyword)

            mSpiParentCategory = this?.findViewById(R.id.spi_parent_category_cd)
            mSpiChildCategory = this?.findViewById(R.id.spi_child_category_cd)
            mSpiBrand = this?.findViewById(R.id.spi_brand)
            mSpiGender = this?.findViewById(R.id.spi_gender)
            mSpiPriceFrom = this?.findViewById(R.id.spi_price_from)
            mSpiPriceTo = this?.findViewById(R.id.spi_price_to)
            mSpiColor = this?.findViewById(R.id.spi_color)

            mBtnClear = this?.findViewById(R.id.btn_clear)
            mBtnSearch = this?.findViewById(R.id.btn_search)
            mBtnClose = this?.findViewById(R.id.btn_close)
        }

        setupSpinner()
        setupButtonClickListener()

        // DialogFragment attaches this view to the dialog only after onCreateView returns, so the
        // no-title feature is still accepted here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let {
            val windowParams = dialog.window!!.attributes
            val displayMetrics = Utils.getDisplayMetrics(it)
            // Only the width is changed: 320 is scaled by scaledDensity, so a value of 2.0 gives
            // 640 px.
            windowParams.width = (320 * displayMetrics.scaledDensity).toInt()
            dialog.window!!.attributes = windowParams
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the text and selections are set again from the fields each time
        // the dialog comes back.
        mKeyword?.setText(keyword)
        mKeyword?.setSelection(keyword.length)

        // +1 skips the blank head row of the spinner
        val parentCategoryIndex = mParentCategories.keys.indexOf(parentCategoryCd)
        // -1 covers an empty or unknown code, and the spinner then keeps its current row. For
        // example, a code at key index 2 selects row 3, and the parent listener then fills the
        // child spinner and selects childCategoryCd.
        if (parentCategoryIndex != -1) {
            mSpiParentCategory?.setSelection(parentCategoryIndex +1)
        }

        val brandCdIndex = mBrands.keys.indexOf(brandCd)
        if (brandCdIndex != -1) {
            mSpiBrand?.setSelection(brandCdIndex + 1)
        }

        view.findViewById<Button>(R.id.btn_search).requestFocus()
    }

    private fun setupSpinner() {
        // true as the fourth argument stops initSpinner from installing its default listener,
        // since the parent spinner gets its own below. The child spinner is filled only by that
        // listener, and the first callback, at row 0, leaves it with one blank row.
        initSpinner(mSpiParentCategory, mParentCategories.values.toTypedArray(), true, true)

        initSpinner(mSpiBrand, mBrands.values.toTypedArray())
        initSpinner(mSpiGender, mGenders.values.toTypedArray())
        initSpinner(mSpiPriceFrom, mPrices.values.toTypedArray())
        initSpinner(mSpiPriceTo, mPrices.values.toTypedArray())
        initSpinner(mSpiColor, mColors.values.toTypedArray())

        mSpiParentCategory?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                closeKeyboard(view)

                // Row 0 is the blank head row. Row p maps to key p - 1, so row 1 is the first
                // parent.
                if (position - 1 >= 0) {
                    val parentCd = mParentCategories.keys.toTypedArray()[position - 1]
                    // The map holds names only, so the full category is looked up again to reach
                    // its child list.
                    val parentCategory = mCategoryManager.categoryList.categorylist.firstOrNull { (pCategoryCd) -> pCategoryCd == parentCd }
                    parentCategory?.let {
                        mChildCategories = it.childcategorylist.associate { (cCategoryCd, cCategoryNm) -> cCategoryCd to cCategoryNm }
                        // There is no blank row and the default listener is kept. The first child
                        // is therefore selected by default, so a chosen parent sends a child code
                        // whenever it has children.
                        initSpinner(mSpiChildCategory,
                                mChildCategories.values.toTypedArray(),
                                false,
                                false,
                                R.layout.spinner_item_search_gray)
                        val categoryIndex = mChildCategories.keys.indexOf(childCategoryCd)
                        if (categoryIndex != -1) {
                            // No +1 here, because the child spinner has no head row.
                            mSpiChildCategory?.setSelection(categoryIndex)
                        }
                    }
                } else {
                    mChildCategories = mapOf()
                    // The default addHeadBlankRow turns the empty array into a single blank row.
                    initSpinner(mSpiChildCategory, emptyArray())
                }
            }
        }
    }

    private fun setupButtonClickListener() {
        mBtnClose?.onClick {
            dismiss()
        }

        mBtnClear?.onClick { view ->
            closeKeyboard(view)

            // The fields are cleared too, so a later onResume does not restore the old selections.
            // Selecting row 0 on the parent spinner also empties the child spinner through its
            // listener.
            keyword = ""
            parentCategoryCd = ""
            childCategoryCd = ""
            brandCd = ""

            with(mKeyword) {
                this?.setText("")
            }

            with(mSpiParentCategory) {
                this?.setSelection(0)
            }

            with(mSpiBrand) {
                this?.setSelection(0)
            }

            with(mSpiGender) {
                this?.setSelection(0)
            }

            with(mSpiPriceFrom) {
                this?.setSelection(0)
            }

            with(mSpiPriceTo) {
                this?.setSelection(0)
            }

            with(mSpiColor) {
                this?.setSelection(0)
            }
        }

        mBtnSearch?.onClick { view ->
            closeKeyboard(view)

            val keyword = mKeyword?.text
            // The default diff of 1 undoes the head row: row 0 gives "" and row 3 gives key index
            // 2.
            val parentCategoryCd = getSpinnerValue(mParentCategories.keys.toTypedArray(), mSpiParentCategory?.selectedItemPosition ?: 0)
            // A diff of 0 is used because the child spinner has no head row. When the map is empty
            // the spinner holds only a blank row, so "" is sent directly instead of indexing an
            // empty array.
            val childCategoryCd = if(mChildCategories.isNotEmpty()) getSpinnerValue(mChildCategories.keys.toTypedArray(), mSpiChildCategory?.selectedItemPosition ?:0, 0) else ""
            val brandCd = getSpinnerValue(mBrands.keys.toTypedArray(), mSpiBrand?.selectedItemPosition ?: 0)
            val genderCd = getSpinnerValue(mGenders.keys.toTypedArray(), mSpiGender?.selectedItemPosition ?: 0)
            val priceFrom = getSpinnerValue(mPrices.keys.toTypedArray(), mSpiPriceFrom?.selectedItemPosition ?: 0)
            // From and to share the same price keys, and each maps its own row independently.
            val priceTo = getSpinnerValue(mPrices.keys.toTypedArray(), mSpiPriceTo?.selectedItemPosition ?: 0)
            val colorCd = getSpinnerValue(mColors.keys.toTypedArray(), mSpiColor?.selectedItemPosition ?: 0)

            val searchData = SearchData(keyword?.toString() ?: "",
                                        parentCategoryCd,
                                        childCategoryCd,
                                        brandCd,
                                        genderCd,
                                        priceFrom,
                                        priceTo,
                                        colorCd)

            // The local values shadow the public fields, so the fields keep their earlier
            // contents. The listener is called before dismiss.
            mOnSearchClickListener.onSearchClick(searchData)
            dismiss()
        }
    }

    private fun initSpinner(spinner: Spinner?, values: Array<String>,
                            addHeadBlankRow: Boolean = true,
                            isCustomOnItemSelectedListener: Boolean = false,
                            spinnerLayout: Int = R.layout.spinner_item_search) {
        spinner?.let {
            // For example, values ["X", "Y"] become ["", "X", "Y"], which shifts every real entry
            // down by one row.
            val entries = if (addHeadBlankRow) arrayOf("") + values else values

            val adapter = ArrayAdapter(mContext, spinnerLayout, entries)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            // The default listener only closes the keyboard. Passing true leaves any listener the
            // caller sets untouched.
            if (!isCustomOnItemSelectedListener) {
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        closeKeyboard(view)
                    }
                }
            }
        }
    }

    /**
     * For example, keys ["A", "B"] with position 2 and diff 1 give index 1, so "B". Any position
     * below diff gives "".
     */
    private fun getSpinnerValue(keys: Array<String>, position: Int, diff: Int = 1): String = keys.run {
        val index = position - diff
        if (index < 0) {
            ""
        } else {
            this[index]
        }
    }

    /**
     * Acts only when both a context and a view exist, because onItemSelected can deliver a null
     * view.
     */
    private fun closeKeyboard(view: View?) {
        mContext?.let { context ->
            view?.let {
                Utils.closeKeyboard(context, view.windowToken)
            }
        }
    }
}
