package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to issue a new popinfo ID: POST popinfo_id with {} answers {"popinfo_id":"..."}.
 */
public class IdRequest extends ApiRequest {

    public IdRequest(Context context) {
        super(context);
    }

    /**
     * Returns the issued ID as a String. An answer without it throws JSONException.
     */
    public String execute() throws IOException, JSONException {
        return post("popinfo_id", new JSONObject()).getString("popinfo_id");
    }
}
