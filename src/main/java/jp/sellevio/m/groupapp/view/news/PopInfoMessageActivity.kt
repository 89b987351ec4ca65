/*
 * Shows one popinfo message, either news or a coupon, in a WebView inside a portrait-locked
 * activity. The base message view hands the message to onInitialized, and setup then inflates the
 * layout, configures the WebView and loads the message HTML. The shared webViewClient disables the
 * close button while a page loads. It re-enables the button when the page finishes or fails.
 * Tapped links and the close button both go through transitionScreen with a flag telling whether
 * the main activity still has to be created, and then finish this activity. Pikkel saves and
 * restores instance state around the lifecycle callbacks.
 */
package jp.sellevio.m.groupapp.view.news

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate

import jp.sellevio.m.groupapp.AlpenGroupApplication
import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.PopInfoManager
import jp.sellevio.m.groupapp.view.WithLogScreen
import jp.sellevio.m.groupapp.view.WithTransitionScreen
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView
import jp.quavalor.popinfo.sdk.data.PopinfoMessage

import timber.log.Timber

class PopInfoMessageActivity : PopinfoBaseMessageView(), WithLogScreen, WithTransitionScreen, Pikkel by PikkelDelegate() {

    companion object {
        @JvmField
        var ID_KEY = "id"
    }

    override fun getContext(): PopInfoMessageActivity = this

    private var mBtnClose: ImageButton? = null

    /**
     * mBtnClose stays null until setup assigns it, so these callbacks change nothing about the
     * button if they fire before then.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Timber.d("onPageStarted Url:%s", url)
            mBtnClose?.isEnabled = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Timber.d("onPageFinished Url:%s", url)
            mBtnClose?.isEnabled = true
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Timber.d("onReceivedError failingUrl:%s errorCode:%d description:%s", failingUrl, errorCode, description)
            mBtnClose?.isEnabled = true
        }

        // Returning true stops the WebView from loading any link itself. The URL goes to
        // transitionScreen, with true when the main activity has not been created, and this screen
        // closes.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            transitionScreen(url, !isMainActivityCreated())
            finish()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This restore also runs here because onRestoreInstanceState is only called later, after
        // onStart, and then restores the same bundle again.
        restoreInstanceState(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        restoreInstanceState(savedInstanceState)
    }

    override fun onInitialized(message: PopinfoMessage?) {
        setup(message)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup(item: PopinfoMessage?) {
        setContentView(R.layout.activity_news_detail)
        val webView = findViewById<WebView>(R.id.web_view)
        mBtnClose = findViewById(R.id.btn_close)
        val headerTitle = findViewById<TextView>(R.id.header_title)
        val newsTitle = findViewById<TextView>(R.id.news_title)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient

        // The mixed-content setting exists only from API 21. Compatibility mode lets some http
        // resources load inside an https page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // If the main activity was never created, closing opens the app-scheme news URL with the
        // flag true. Otherwise it simply finishes.
        mBtnClose?.onClick {
            webView.onPause()

            val isMainActivityCreated = isMainActivityCreated()
            if (!isMainActivityCreated) {
                val url = getString(R.string.app_scheme) + "://appgoto/news"
                transitionScreen(url, !isMainActivityCreated)
            }
            finish()
        }

        if (item != null) {
            var screen = "view_news"
            // An empty url, or one equal to the News value, counts as news. Any other url counts
            // as a coupon; for example, a non-empty url different from that value logs
            // "view_coupon".
            if (item.url.isNotEmpty() && item.url != PopInfoManager.InfoType.News.value) {
                screen = "view_coupon"
            }
            logScreen(screen)

            // This uses the same condition as the screen name, so the header label and the logged
            // screen always agree.
            headerTitle.text = if (item.url.isNotEmpty() && item.url != PopInfoManager.InfoType.News.value) "クーポン" else "ニュース"
            newsTitle.text = item.title

            // The content is loaded as HTML with R.string.url as the base, so relative links in
            // the message resolve against that URL. The history URL is null.
            webView.loadDataWithBaseURL(getString(R.string.url), item.content, "text/html", "UTF-8", null)

        } else {
            // With no message, an error dialog is shown instead, and the WebView stays empty.
            val message = String.format("ニュース情報を取得できませんでした。")
            Utils.showMessage(this, "エラー", message, false)
        }
    }

    /**
     * This cast assumes the application object is AlpenGroupApplication.
     */
    private fun isMainActivityCreated(): Boolean {
        val app = applicationContext as AlpenGroupApplication
        return app.isMainActivityCreated
    }

}
