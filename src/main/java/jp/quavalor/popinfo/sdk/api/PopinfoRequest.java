package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.NamedValue;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body to one server API, e.g. POST segmentlist with {"1210":["001","002"]}.
 */
public class PopinfoRequest extends ApiRequest {

    private final String api;
    private final JSONObject body;

    public PopinfoRequest(Context context, String api, JSONObject body) {
        super(context);
        this.api = api;
        this.body = body;
    }

    /**
     * Changed settings go to user_status like the status report, e.g. {"push_enabled":false}.
     * withToken adds the stored push token as "token" when there is one.
     */
    public PopinfoRequest(Context context, List<NamedValue> values, boolean withToken)
            throws JSONException {
        this(context, "user_status", toJson(values));
        String token = PreferenceStore.getStringPref(context, "popinfo_registration_id");
        if (withToken && token != null) {
            body.put("token", token);
        }
    }

    public void send() throws IOException, JSONException {
        post(api, body);
    }
}
