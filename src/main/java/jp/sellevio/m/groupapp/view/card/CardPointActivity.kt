/*
 * Shows a card's point balance in a WebView built from bundled HTML pages, fed by
 * CardPointPresenter. loadData shows the progress bar, clears the cached point data, hides the
 * WebView and asks the presenter to load. The presenter answers through showPoint or error.
 * showPoint stores the data on the WebViewClient and loads the point page or the error page. When
 * the point page finishes, the client injects the values through a JavaScript setData call and
 * reveals the WebView. The refresh button is disabled while a page loads and enabled again on
 * finish, on a load error or on a presenter error.
 */
package jp.sellevio.m.groupapp.view.card

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import java.text.DecimalFormat
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.contract.CardContract
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.presenter.CardPointPresenter
import jp.sellevio.m.groupapp.view.BaseActivity
import timber.log.Timber

class CardPointActivity  : BaseActivity(),
        CardContract.PointView {

  private lateinit var mCardPointPresenter: CardPointPresenter

  private val POINT_URL = "file:///android_asset/html/card_point/index.html"
  private val ERROR_URL = "file:///android_asset/html/card_point/error_2.html"

  private val mWebViewClient = object: WebViewClient() {
    // Set by showPoint just before the page load so onPageFinished can read it. loadData clears it
    // so an earlier result is not injected into a reloaded page.
    var pointData: CardContract.PointData? = null

    // Escapes a value for use inside a single-quoted JavaScript string
    private fun escapeJs(value: Any?): String? =
            value?.toString()
                    ?.replace("\\", "\\\\")
                    ?.replace("'", "\\'")
                    ?.replace("\n", "\\n")
                    ?.replace("\r", "\\r")

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      Timber.d("onPageStarted Url:%s", url)
      findViewById<ImageView?>(R.id.btn_refresh)?.isEnabled = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
      Timber.d("onPageFinished Url:%s", url)

      findViewById<ImageView?>(R.id.btn_refresh)?.isEnabled = true
      hideProgress()

      // Only the point page receives setData. The error page finishes without injection. The match
      // is an exact string comparison against POINT_URL.
      if (url == POINT_URL) {
        pointData?.let {
          // Groups thousands with the default locale's separator, so 12345 becomes "12,345" where
          // the separator is a comma.
          val point = DecimalFormat("#,###").format(it.point)
          val js = String.format("javascript:setData('%s', '%s', '%s')",
                  escapeJs(it.name),
                  point,
                  escapeJs(it.expiredDate))
          findViewById<WebView?>(R.id.web_view)?.loadUrl(js)
        }
      }

      // Runs for every finished page, the error page included, so the WebView hidden by setup or
      // loadData appears only once content is ready.
      findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
      Timber.d("onReceivedError failingUrl:%s errorCode:%d description:%s", failingUrl, errorCode, description)
      findViewById<ImageView?>(R.id.btn_refresh)?.isEnabled = true
    }
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.activity_card_point)
    logScreen(LOG_SCREEN_NAME)
    setup()
  }


  @SuppressLint("SetJavaScriptEnabled")
  private fun setup() {
    // WebView の設定
    val webView = findViewById<WebView>(R.id.web_view)
    // Android の Webview では JavaScript はデフォルトで無効になっているため有効にする
    val webSettings = webView.settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    webSettings.setSupportMultipleWindows(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    }
    webView.webViewClient = mWebViewClient
    webView.webChromeClient = WebChromeClient()

    // Kept hidden until the first page finishes, so the user never sees an unpopulated page.
    findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE

    // 閉じるボタン
    findViewById<ImageView>(R.id.btn_close).onClick {
      findViewById<WebView>(R.id.web_view).onPause()
      finish()
    }

    // 更新ボタン
    findViewById<ImageView>(R.id.btn_refresh).onClick {
      loadData()
    }

    // Must be assigned before loadData below, because loadData calls loadPoint on this lateinit
    // field.
    mCardPointPresenter = CardPointPresenter(this, this)

    loadData()
  }

  private fun loadData() {
    showProgress()
    // Clears the old data before the new request so a finishing page cannot show stale values.
    mWebViewClient.pointData = null
    findViewById<WebView>(R.id.web_view).visibility = View.GONE
    mCardPointPresenter.loadPoint()
  }

  override fun showPoint(pointData: CardContract.PointData) {
    mWebViewClient.pointData = pointData
    // Every state other than Success, Failure included, falls back to the bundled error page.
    val loadUrl: String = when (pointData.state) {
      CardContract.PointDataState.Success -> POINT_URL
      CardContract.PointDataState.Failure -> ERROR_URL
      else -> ERROR_URL
    }

    // WebView calls must run on the UI thread, so this callback can be invoked from any thread.
    runOnUiThread {
      findViewById<WebView>(R.id.web_view).loadUrl(loadUrl)
    }
  }

  /**
   * Only hides progress, re-enables refresh and shows a dialog. The WebView stays hidden from
   * loadData until a later load succeeds.
   */
  override fun error(message: String) {
    runOnUiThread {
      hideProgress()
      findViewById<ImageView?>(R.id.btn_refresh)?.isEnabled = true
      Utils.showMessage(this, "エラー", message)
    }
  }

  override fun showProgress() {
    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
  }

  override fun hideProgress() {
    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
  }

  companion object {
    fun intent(context: Context?) = Intent(context, CardPointActivity::class.java)

    private val LOG_SCREEN_NAME = "view_point"
  }
}
