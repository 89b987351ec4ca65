/*
 * Presenter that fetches the registered card's point balance as an HTML page over OkHttp and turns
 * it into PointData for the view. loadPoint reads the card from shared preferences and shows
 * NoRegister when none is saved. Otherwise requestPoint builds the URL and enqueues the call with
 * the shared callback. The callback decodes the body, scrapes table cells with Jsoup and reports
 * Success or Failure, while a transport failure goes to the view's error method instead.
 */
package jp.sellevio.m.groupapp.presenter

import android.content.Context

import java.nio.charset.Charset

import jp.sellevio.m.groupapp.AlpenGroupApplication
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.contract.CardContract
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

import java.io.IOException

class CardPointPresenter(
        private val mContext: Context,
        private val mCardPointView: CardContract.PointView
) : CardContract.PointUserActions {
    /**
     * These markers must match the page text character for character, including the halfwidth
     * katakana, or their cells are skipped.
     */
    private val NAME_SUFFIX = "さん"
    private val EXPIRE_DATE_TITLE = "ﾎﾟｲﾝﾄ有効期限:"
    private val POINT_TITLE = "現在のﾎﾟｲﾝﾄ:"
    private val mBaseUrl = mContext.getString(R.string.sellevio_card_point_url)
    private val mSharedPreferencesManager = SharedPreferencesManager(mContext)
    private val mCallback = object : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            mCardPointView.error("ネットワークエラーが発生しました。")
        }

        override fun onResponse(call: Call?, response: Response?) {
            // An unsuccessful response shows the error page, as an unreadable page does.
            if (response == null || !response.isSuccessful()) return mCardPointView.showPoint(CardContract.PointData(CardContract.PointDataState.Failure))

            // The raw bytes are decoded as Windows-31J, whatever charset the response headers
            // give.
            val decodedHtml = response.body()!!.bytes().toString(Charset.forName("Windows-31J"))
            val data = parse(decodedHtml)
            mCardPointView.showPoint(data)
        }

        private fun parse(html: String): CardContract.PointData {
            try {
                val doc: Document = Jsoup.parse(html)

                var name = ""
                var point = 0
                var expireDate = ""

                // Every td is checked, and a later matching cell overwrites an earlier value.
                for (cell: Element in doc.select("td")) {
                    val text: String = cell.text()

                    // 名前
                    if (text.endsWith(NAME_SUFFIX)) {
                        name = text
                        continue
                    }

                    // ポイント
                    if (text.startsWith(POINT_TITLE)) {
                        // For example, "現在のﾎﾟｲﾝﾄ:1,234pt" becomes 1234. Any leftover non-digit
                        // text makes toInt throw, and the catch turns that into Failure.
                        point = text.removePrefix(POINT_TITLE).removeSuffix("pt").replace(",", "").toInt()
                        continue
                    }

                    // 有効期限
                    if (text.contains(EXPIRE_DATE_TITLE)) {
                        // Takes the text between the first colon and the ※ mark. If ※ is missing,
                        // end is -1 and substring throws, which gives Failure.
                        val start: Int = text.indexOf(":") + 1
                        val end: Int = text.indexOf("※")
                        expireDate = text.substring(start, end).trim()
                    }
                }

                // Success needs a name or an expiry date. A point value alone is not enough, and
                // point stays 0 when its cell is absent.
                return if (name.isNotEmpty() || expireDate.isNotEmpty()) {
                    CardContract.PointData(CardContract.PointDataState.Success, name, point, expireDate)
                } else {
                    CardContract.PointData(CardContract.PointDataState.Failure)
                }
            } catch (e: Throwable) {
                return CardContract.PointData(CardContract.PointDataState.Failure)
            }
        }
    }

    override fun loadPoint() {
        val cardData = mSharedPreferencesManager.getCardData()
        if (cardData != null) {
            requestPoint(cardData)
        } else {
            mCardPointView.showPoint(CardContract.PointData(CardContract.PointDataState.NoRegister))
        }
    }

    private fun requestPoint(cardData: CardContract.CardData) {
        // mBaseUrl is a format string, and this query built from the card number and birthday
        // fills its placeholder.
        val queryString = "memberID=${cardData.cardNo}&birth=${cardData.birthDay}"
        val url = mBaseUrl.format(queryString)

        val request = Request.Builder()
                .url(url)
                .get()
                .build()

        val application = mContext.applicationContext as AlpenGroupApplication
        val client = application
                .createOkHttpClientBuilder()
                .build()
        client.newCall(request).enqueue(mCallback)
    }
}
