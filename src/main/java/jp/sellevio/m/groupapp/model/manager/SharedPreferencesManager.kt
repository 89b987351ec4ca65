/*
 * Wraps one private SharedPreferences file holding the last location, card data, the list of
 * my-store codes, one Gson JSON entry per my-store under "mystore_<code>", and a first-boot flag.
 * Every write uses apply(), so it is asynchronous and returns before the data reaches disk.
 */
package jp.sellevio.m.groupapp.model.manager

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.gson.Gson
import jp.sellevio.m.groupapp.contract.CardContract
import jp.sellevio.m.groupapp.model.service.MyStoreService.MyStore

class SharedPreferencesManager(mContext: Context) {

    private val SHARED_PREFERENCES_NAME = "AlpenGroup"
    private val sharedPreferences: SharedPreferences = mContext.applicationContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveLocation(location: Location) = sharedPreferences.edit()
            .putString("location.latitude", "${location.latitude}")
            .putString("location.longitude", "${location.longitude}")
            .apply()

    fun saveCardData(cardData: CardContract.CardData) = sharedPreferences.edit()
            .putString("card_data.card_no", cardData.cardNo)
            .putString("card_data.birthday", cardData.birthDay)
            .apply()

    fun getCardData(): CardContract.CardData? {
        // An empty string stands for a missing value, and card data is returned only when both the
        // number and the birthday are non-empty.
        val cardNo = sharedPreferences.getString("card_data.card_no", "") as String
        val birthDay = sharedPreferences.getString("card_data.birthday", "") as String
        return if (cardNo.isNotEmpty() && birthDay.isNotEmpty()) CardContract.CardData(cardNo, birthDay) else null
    }

    val locationLatitude: Double
       get() = (sharedPreferences.getString("location.latitude", "0") as String).toDouble()

    val locationLongitude: Double
        get() = (sharedPreferences.getString("location.longitude", "0") as String).toDouble()

    val myStoreCodes: List<String>
        get() {
            val data = sharedPreferences.getString("mystores", "") as String
            // This check is needed because splitting an empty string would give [""] instead of an
            // empty list.
            return if(data.isNotEmpty()) data.split(",") else listOf<String>()
        }

    fun saveMyStoreCodes(myStoreCodes: List<String>): Unit = sharedPreferences.edit()
            .putString("mystores", myStoreCodes.joinToString(","))
            .apply()

     fun getMyStore(storeCd: String): MyStore {
        val json = sharedPreferences.getString(String.format("mystore_%s", storeCd), "") as String
        // Throws when no store was saved under this code, so callers should look codes up only
        // after saveMyStore.
        if (json == "") throw RuntimeException("Json is invalid.")
        return Gson().fromJson<MyStore>(json, MyStore::class.java)
    }

    fun saveMyStore(storeCd: String, store: MyStore) {
        val editor = sharedPreferences.edit()
        editor.putString(String.format("mystore_%s", storeCd), Gson().toJson(store)).apply()
    }

    fun deleteMyStore(storeCd: String) {
        val editor = sharedPreferences.edit()
        editor.remove(String.format("mystore_%s", storeCd)).apply()
    }

    fun isFirstBoot(): Boolean {
        // Returns true until booted() has stored the flag.
        return !sharedPreferences.getBoolean("is_boot",false)
    }

    fun booted() {
        sharedPreferences.edit().putBoolean("is_boot",true).apply()
    }
}
