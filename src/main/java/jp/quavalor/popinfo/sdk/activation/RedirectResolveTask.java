/*
 * Background task that requests the given URL once, without following redirects, and returns its
 * Location header. That is the redirect target, or null when the header is absent or any exception
 * occurs.
 */
package jp.quavalor.popinfo.sdk.activation;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

final class RedirectResolveTask extends PopinfoTask {

    private final String url;

    RedirectResolveTask(PopinfoAsyncCallback callback, String url) {
        super(callback);
        this.url = url;
    }

    private String fetchRedirectLocation() {
        String result = null;
        HttpURLConnection conn = null;
        try {
            URL target = new URL(url);
            conn = (HttpURLConnection) target.openConnection();
            // With following off, the 3xx response itself is kept, so its Location header stays
            // readable.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            result = conn.getHeaderField("Location");
        } catch (Exception e) {
            // ignore
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object... unused) {
        return fetchRedirectLocation();
    }
}
