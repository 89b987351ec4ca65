/*
 * Builds a map of store categories, keyed by each ShopService.GyotaiCodes value, once when the
 * manager is created. Each entry's name, English name, content and two image resource ids come
 * from parallel resource arrays.
 */
package jp.sellevio.m.groupapp.model.manager

import android.content.res.Resources
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.getResourceIdList
import jp.sellevio.m.groupapp.model.service.ShopService
import java.io.Serializable

class StoreCategoryManager(resources: Resources) {

    data class StoreCategoryData(
            val code: String,
            val name: String,
            val englishName: String,
            val content: String,
            val image: Int,
            val searchImage: Int
    ): Serializable
    val storeCategories: Map<String, StoreCategoryData>

    init {
        val names = resources.getStringArray(R.array.store_category_name)
        val engNames = resources.getStringArray(R.array.store_category_name_en)
        val contents = resources.getStringArray(R.array.store_category_content)
        val images = resources.obtainTypedArray(R.array.store_category_image).getResourceIdList()
        val searchImages = resources.obtainTypedArray(R.array.store_category_search_image).getResourceIdList()
        // The arrays are read by enum ordinal, so their order must match GyotaiCodes.values(); a
        // shorter array throws an index error, and a repeated code keeps only its last entry.
        storeCategories = ShopService.GyotaiCodes.values().mapIndexed { index, it ->
            Pair(it.value, StoreCategoryData(it.value, names[index], engNames[index], contents[index], images[index], searchImages[index]))
        }.toMap()
    }
}
