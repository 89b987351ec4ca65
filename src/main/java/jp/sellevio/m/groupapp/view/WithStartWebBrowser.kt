package jp.sellevio.m.groupapp.view

import android.content.Context
import android.content.Intent
import android.net.Uri

interface WithStartWebBrowser {
    fun getContext(): Context?

    /**
     * Opens the url in an external browser, not in WebActivity.
     */
    fun startWebBrowser(url: String) {
        getContext()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
