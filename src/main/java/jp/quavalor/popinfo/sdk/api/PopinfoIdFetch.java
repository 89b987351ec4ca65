package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * The same request as IdRequest for callers that handle I/O failures only: a malformed answer is
 * reported as an IOException.
 */
public final class PopinfoIdFetch extends IdRequest {

    public PopinfoIdFetch(Context context) {
        super(context);
    }

    @Override
    public String execute() throws IOException {
        try {
            return super.execute();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
