package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.NamedValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the user's status: POST user_status with the given pairs, e.g. {"token":"...",
 * "push_enabled":true, "location_enabled":false, ...}. null params send {}.
 */
public final class UserStatusRequest extends ApiRequest {

    private final List<NamedValue> params;

    public UserStatusRequest(Context context, List<NamedValue> params) {
        super(context);
        this.params = params;
    }

    /**
     * Returns the server's answer as a JSONObject.
     */
    public JSONObject execute() throws IOException, JSONException {
        return post("user_status", params != null ? toJson(params) : new JSONObject());
    }
}
