/*
 * Shows the URL passed in the launch intent in a WebView, with footer buttons for back, forward,
 * reload, share and close. The inner WebViewClient keeps mUrl set to the page being loaded;
 * onSaveInstanceState stores it, and setup prefers it over the intent extra when the activity is
 * rebuilt. The client also re-enables the history buttons on each page event and routes taps on
 * links. http and https links load in the same view, with PDFs wrapped in the document viewer,
 * while mailto and tel links go to other apps. A keyboard listener hides the footer while the soft
 * keyboard is up.
 */
package jp.sellevio.m.groupapp.view.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ShareCompat
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.Utils
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.view.BaseActivity
import jp.sellevio.m.groupapp.view.DetectableKeyboardEventLayout
import jp.sellevio.m.groupapp.view.WithBottomMarginChanger

import kotlinx.android.synthetic.main.activity_web.*

import timber.log.Timber

/**
 * 汎用WEBViewアクティビティ
 * 渡されたURLを表示する
 */
class WebActivity : BaseActivity() {

    val GOOGLE_DOC_VIEW = "https://docs.google.com/gview?embedded=true&url="

    companion object {
        private const val URL_KEY = "url"
        fun intent(context: Context?, url: String): Intent {
            return Intent(context, WebActivity::class.java)
                    .putExtra(URL_KEY, url)
        }
    }

    /**
     * Overwritten on every page start, so it tracks the latest page rather than the URL the
     * activity was opened with.
     */
    var mUrl : String? = null
    private val mWebViewClient = WebClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_web)
        setup()
    }

    /**
     * The key is written only when a page has started, so a missing key makes setup fall back to
     * the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            if (null != mUrl) {
                it.putString(URL_KEY, mUrl)
            }
        }
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup() {
        // A saved page wins; the intent's URL is read only when there is none.
        mUrl = bundle.getString(URL_KEY) ?: intent.extras?.get(URL_KEY) as String?
        web_view.settings.run {
            // General
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 本公開したサーバーに対する完全なインターネット
                // アクセス用のアプリケーションが https ページ内の http の画像・動画などを読み込めるようにし、スクリプトなどは読み込まないようにします。
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // 画面拡大手段
            displayZoomControls = false  // ネイティブのズームボタンを非表示
            setSupportZoom(true)         // 画面拡大縮小を有効
            builtInZoomControls = true   // 組み込みの画面拡大縮小を有効
        }
        // イベントリスナセット
        web_view.webViewClient = mWebViewClient
        web_view.webChromeClient = WebChromeClient()

        // 閉じる
        btn_close.onClick {
            // Pauses the WebView's processing before the activity closes.
            web_view.onPause()
            finish()
        }
        // 次へボタンの処理
        btn_next.onClick {
            web_view.goForward()
        }
        // 戻るボタンの処理
        btn_prev.onClick {
            web_view.goBack()
        }
        btn_refresh.onClick {
            web_view.reload()
        }
        // 共有ボタンの処理
        btn_share.onClick {
            // Shares whatever page is currently shown, as its title and URL on two lines of plain
            // text.
            val title = web_view.title
            val url = web_view.url
            ShareCompat.IntentBuilder.from(this@WebActivity).apply {
                setChooserTitle("シェアアプリの選択")
                setText("$title\n$url")
                setType("text/plain")
                startChooser()
            }
        }

        activity_web.setKeyboardListener(object : DetectableKeyboardEventLayout.KeyboardListener, WithBottomMarginChanger {
            override val context: WebActivity
                get() = this@WebActivity

            // While the keyboard is up the footer is gone, so the web view's bottom margin drops
            // to 0 to fill that space; onKeyboardHidden restores 42.5 when the footer returns.
            override fun onKeyboardShown() {
                web_view.let { setBottomMargin(it, 0f) }
                footer_menu.visibility = View.GONE
            }

            override fun onKeyboardHidden() {
                web_view.let { setBottomMargin(it, 42.5f) }
                footer_menu.visibility = View.VISIBLE
            }
        })
        // WebViewを起動

        showProgress()
        // Kept invisible behind the progress bar until onPageFinished shows it.
        web_view.visibility = View.INVISIBLE
        web_view.loadUrl(mUrl)
    }

    private inner class WebClient : WebViewClient() {

        /**
         * The history buttons are refreshed at start, finish and error, so they follow the
         * WebView's back and forward state after every navigation.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Timber.d("onPageStarted Url:%s", url)
            // 表示中のURL保持
            mUrl = url
            btn_prev?.isEnabled = web_view.canGoBack()
            btn_next?.isEnabled = web_view.canGoForward()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Timber.d("onPageFinished Url:%s", url)
            hideProgress()
            web_view.visibility = View.VISIBLE
            btn_prev?.isEnabled = web_view.canGoBack()
            btn_next?.isEnabled = web_view.canGoForward()
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Timber.d("onReceivedError failingUrl:%s errorCode:%d description:%s", failingUrl, errorCode, description)

            btn_prev?.isEnabled = web_view.canGoBack()
            btn_next?.isEnabled = web_view.canGoForward()
        }

        /**
         * Runs off the UI thread, so the hit test, stopLoading and reload are posted with
         * runOnUiThread. Returning null always lets the WebView fetch the request itself. On older
         * releases this catches PDF loads that do not go through shouldOverrideUrlLoading.
         */
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            //KitKatより前のバージョンでは、PDFのURLをGoogleドキュメントのビューワーに渡す
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                runOnUiThread {
                    web_view.hitTestResult?.let {
                        // extra is the URL of the tapped link. It is compared to the requested URL
                        // so that only the load started by that tap is redirected.
                        it.extra?.let {
                            // Only the request for the tapped PDF itself; the viewer's own
                            // requests come later while the tapped URL stays the same.
                            if(it == url && !(it.startsWith(GOOGLE_DOC_VIEW)) && it.endsWith("pdf")) {
                                web_view.stopLoading()
                                web_view.loadUrl(GOOGLE_DOC_VIEW+it)
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Both overloads go through handleLink. Returning true tells the WebView that the app
         * handled the URL and it must not load it itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (null != url && handleLink(Uri.parse(url))) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On older releases only the String overload above applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != request) {
                val url = request.url
                if (handleLink(url)) {
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * Returns true when the link was consumed here. Any other scheme, or a URI with no scheme,
         * returns false so the WebView handles it normally.
         */
        private fun handleLink(uri: Uri) : Boolean {
            val url = uri.toString()
            uri.scheme?.let {
                when (it) {
                    "http", "https" -> {
                        if(!(url.startsWith(GOOGLE_DOC_VIEW)) && url.endsWith("pdf")) {
                            web_view.loadUrl(GOOGLE_DOC_VIEW+url)
                        } else {
                            web_view.loadUrl(url)
                        }
                        return true
                    }
                    "mailto" -> {
                        // SENDTO with the mailto URI hands the address to a mail app.
                        val intent = Intent(Intent.ACTION_SENDTO, uri)
                        // Without a mail app the launch fails, shown as a message like tel's.
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Utils.showMessage(this@WebActivity, "エラー", "予期しないエラーが発生しました。")
                        }
                        return true
                    }
                    "tel" -> {
                        // The dialer opens only after the user confirms. ACTION_DIAL fills in the
                        // number without placing the call.
                        val builder = Utils.createAlertDialog(this@WebActivity, "確認", "発信しますか？")
                        builder.setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                            try {
                                val intent = Intent(Intent.ACTION_DIAL, uri)
                                startActivity(intent)
                            } catch (e: Exception) {
                                Utils.showMessage(this@WebActivity, "エラー", "予期しないエラーが発生しました。")
                            }
                        }
                        // Cancelling only closes the prompt, and the link still counts as handled,
                        // so the WebView does not load it.
                        builder.setNegativeButton("キャンセル") { dialog, _ -> dialog.dismiss() }
                        builder.create()
                        builder.show()
                        return true
                    }
                    else -> {}
                }
            }
            return false
        }
    }

    /**
     * Implements the progress hook that setup and onPageFinished call, toggling the progress bar.
     */
    override fun showProgress() {
        progress_bar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress_bar.visibility = View.GONE
    }
}
