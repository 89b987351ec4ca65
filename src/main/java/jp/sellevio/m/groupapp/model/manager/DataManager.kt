/*
 * Loads fixed lookup tables from JSON files in the app's assets and exposes each one as a parsed
 * object. The tables are categories, brands, colors, genders, prefectures grouped by area, and
 * price ranges. DataManager holds one AssetManager and one Gson and passes both to every manager
 * it creates. Each manager reads and parses its own file once, in its constructor, through the
 * shared convert helper. The Kodein module builds each manager from a DataManager instance, so a
 * DataManager must be bound in the same container before any manager is requested.
 */
package jp.sellevio.m.groupapp.model.manager

import android.content.res.AssetManager
import android.content.res.Resources
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The constructor is private, so instances come only from newInstance.
 */
class DataManager private constructor(resources: Resources) {

    companion object {
        fun newInstance(resources: Resources): DataManager {
            return DataManager(resources)
        }

        /**
         * Each binding runs only when its manager is first requested and then keeps that one
         * instance per container, so each file is read and parsed lazily and only once. This
         * module binds no DataManager, so instance<DataManager>() fails unless another module
         * supplies it.
         */
        val module = Kodein.Module {
            bind<CategoryManager>() with singleton {
                instance<DataManager>().createCategoryManager()
            }
            bind<BrandManager>() with singleton {
                instance<DataManager>().createBrandManager()
            }
            bind<ColorManager>() with singleton {
                instance<DataManager>().createColorManager()
            }
            bind<GenderManager>() with singleton {
                instance<DataManager>().createGenderManager()
            }
            bind<PrefectureManager>() with singleton {
                instance<DataManager>().createPrefectureManager()
            }
            bind<PriceManager>() with singleton {
                instance<DataManager>().createPriceManager()
            }

        }
    }

    private val assetManager: AssetManager
    private val gson: Gson

    /**
     * Both are taken once here and shared by every manager this instance creates.
     */
    init {
        assetManager = resources.assets
        gson = Gson()
    }

    /**
     * Each call builds a new manager and parses its file again; only the Kodein singletons avoid
     * repeated parsing.
     */
    fun createCategoryManager(): CategoryManager {
        return CategoryManager(assetManager, gson)
    }

    fun createBrandManager(): BrandManager {
        return BrandManager(assetManager, gson)
    }

    fun createColorManager(): ColorManager {
        return ColorManager(assetManager, gson)
    }

    fun createGenderManager(): GenderManager {
        return GenderManager(assetManager, gson)
    }

    fun createPrefectureManager(): PrefectureManager {
        return PrefectureManager(assetManager, gson)
    }

    fun createPriceManager(): PriceManager {
        return PriceManager(assetManager, gson)
    }


    abstract class BaseManager constructor(private val mAssetManager: AssetManager, private val mGson: Gson) {
        /**
         * Opens the asset at a path relative to the assets root, such as "data/color.json", and
         * maps the whole JSON document onto class t. A missing file throws from open and malformed
         * JSON throws from fromJson; either exception escapes the calling manager's constructor.
         */
        protected fun <T>convert(path : String, t: Class<T>) : T {
            val inputStream = mAssetManager.open(path)
            // use closes the reader, and with it the asset stream, whether parsing succeeds or
            // throws. The reader uses the platform default charset, which is UTF-8 on Android.
            return BufferedReader(InputStreamReader(inputStream)).use {
                mGson.fromJson<T>(it, t)
            }
        }
    }

    class CategoryManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        /**
         * Gson sets these properties by reflection, so each property name must match its JSON key
         * exactly, snake case included.
         */
        data class Category constructor(
                val p_category_cd: String,
                val p_category_nm: String,
                val p_category_en_nm: String,
                val image: String,
                val link_url: String,
                val childcategorylist: List<ChildCategory>
        )

        data class ChildCategory(
                val c_category_cd: String,
                val c_category_nm: String
        )

        data class CategoryList(
                val categorylist: List<Category>
        )

        val categoryList : CategoryList

        /**
         * This runs after BaseManager is initialised, so convert can already use the asset manager
         * and Gson.
         */
        init {
            categoryList = convert("data/category.json", CategoryList::class.java)
        }
    }

    class BrandManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        data class Brand(
                val brand_cd: String,
                val brand_nm: String,
                val image: String,
                val link_url: String
        )

        data class BrandList(
                val brandlist: List<Brand>
        )

        val brandList : BrandList

        init {
            brandList = convert("data/brand.json", BrandList::class.java)
        }
    }

    class ColorManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        data class Color(
                val color_cd: String,
                val color_nm: String
        )

        data class ColorList(
                val colorlist: List<Color>
        )

        val colorList : ColorList

        init {
            colorList = convert("data/color.json", ColorList::class.java)
        }
    }

    class GenderManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        data class Gender(
                val gender_cd: String,
                val gender_nm: String
        )

        data class GenderList(
                val genderlist: List<Gender>
        )

        val genderList : GenderList

        init {
            genderList = convert("data/gender.json", GenderList::class.java)
        }
    }

    class PrefectureManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        data class Area(
                val area_nm: String,
                val preflist: List<Prefecture>
        )

        data class Prefecture(
                val pref_cd: String,
                val pref_nm: String
        )

        /**
         * The top-level preflist holds areas, and each area has its own preflist of prefectures,
         * so the same key appears at two nesting levels with different element types.
         */
        data class PrefectureList(
                val preflist: List<PrefectureManager.Area>
        )

        val prefectureList : PrefectureList

        init {
            prefectureList = convert("data/pref.json", PrefectureList::class.java)
        }
    }

    class PriceManager(assetManager: AssetManager, gson: Gson) : BaseManager(assetManager, gson) {
        data class Price(
                val price_cd: String,
                val price_nm: String
        )

        data class PriceList(
                val pricelist: List<Price>
        )

        val priceList : PriceList

        init {
            // As in the other managers, the list is read once here and stays fixed for the life of
            // this instance.
            priceList = convert("data/price.json", PriceList::class.java)
        }
    }

}
