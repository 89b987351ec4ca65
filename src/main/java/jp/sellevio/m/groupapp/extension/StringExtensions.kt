/*
 * Puts fixed tracking parameters at the front of a URL's query, unless that exact run of
 * parameters already appears somewhere in the query.
 */
package jp.sellevio.m.groupapp.extension

fun String.withGoogleAnalyticsQuery(): String {
    val (baseUrl, query) = this.indexOf("?").let { idx ->
        if (idx > -1) substring(0, idx) to substring(idx + 1)
        else this to ""
    }
    val tracker = buildString {
        // For example, "p?a=1" becomes
        // "p?utm_source=appli&utm_campaign=app_to_webview&utm_medium=webview&a=1", and "p" or "p?"
        // gets only the tracking part, with no "&".
        if (!query.contains("utm_source=appli&utm_campaign=app_to_webview&utm_medium=webview")) {
            append("?utm_source=appli&utm_campaign=app_to_webview&utm_medium=webview")
            append(if (query.isNotEmpty()) ("&" + query) else "")
        } else {
            append("?")
            append(query)
        }
    }
    return baseUrl + tracker
}
