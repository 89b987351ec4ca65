package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a newly issued ID with the server: POST activate?popinfo_id=<id> with {} answers
 * {"activated":true|false}.
 */
public final class ActivateIdRequest extends ApiRequest {

    public ActivateIdRequest(Context context, String popinfoId) {
        super(context);
        // The ID is not stored yet, so it is sent in place of the stored one.
        this.popinfoId = popinfoId;
    }

    /**
     * Returns a Boolean; an answer without "activated" counts as false.
     */
    public Boolean execute() throws IOException, JSONException {
        return post("activate", new JSONObject()).optBoolean("activated");
    }
}
