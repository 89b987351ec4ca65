package jp.sellevio.m.groupapp.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.model.service.ShopService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The data files (assets/data/*.json and the store_category_* arrays) as the managers read them.
 * A plain Application: the managers need only the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataFilesTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final Resources resources = context.getResources();

	private int drawableId(String name) {
		return resources.getIdentifier(name, "drawable", context.getPackageName());
	}

	@Test
	public void dataManagerReadsEveryDataFile() {
		DataManager dataManager = DataManager.Companion.newInstance(resources);

		List<DataManager.CategoryManager.Category> categories = dataManager.createCategoryManager().getCategoryList().getCategorylist();
		assertEquals(4, categories.size());
		assertEquals("GOLF", categories.get(0).getP_category_en_nm());
		// The adapters find each image by name (brands lowercased, plus "_top" on the top page).
		for (DataManager.CategoryManager.Category category : categories) {
			assertNotEquals(category.getImage(), 0, drawableId(category.getImage().replace(".png", "")));
		}
		List<DataManager.BrandManager.Brand> brands = dataManager.createBrandManager().getBrandList().getBrandlist();
		assertEquals("B001", brands.get(0).getBrand_cd());
		for (DataManager.BrandManager.Brand brand : brands) {
			String name = brand.getImage().toLowerCase(Locale.ROOT).replace(".png", "");
			assertNotEquals(name, 0, drawableId(name));
			assertNotEquals(name + "_top", 0, drawableId(name + "_top"));
		}

		// Prefectures come grouped by area, both levels keyed "preflist".
		List<DataManager.PrefectureManager.Area> areas = dataManager.createPrefectureManager().getPrefectureList().getPreflist();
		assertEquals("13", areas.get(1).getPreflist().get(0).getPref_cd());

		assertEquals("01", dataManager.createColorManager().getColorList().getColorlist().get(0).getColor_cd());
		assertEquals("1", dataManager.createGenderManager().getGenderList().getGenderlist().get(0).getGender_cd());
		assertEquals("1000", dataManager.createPriceManager().getPriceList().getPricelist().get(0).getPrice_cd());
	}

	@Test
	public void storeCategoriesFollowGyotaiCodes() {
		Map<String, StoreCategoryManager.StoreCategoryData> categories = new StoreCategoryManager(resources).getStoreCategories();

		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4")), categories.keySet());
		StoreCategoryManager.StoreCategoryData golf = categories.get(ShopService.GyotaiCodes.Golf5.getValue());
		assertEquals(context.getString(R.string.golf5_name), golf.getName());
		assertEquals(R.drawable.logo_golf, golf.getImage());
		assertEquals(R.drawable.search_button, golf.getSearchImage());
	}
}
