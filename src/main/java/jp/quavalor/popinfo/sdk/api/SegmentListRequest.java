package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the segments: GET segmentlist answers {"segmentlist":[{"key_id", "key_name",
 * "value_id", "value_name", "is_set", "is_default", "is_multiple"}, ...]}.
 */
public final class SegmentListRequest extends ApiRequest {

    public SegmentListRequest(Context context) {
        super(context);
    }

    /**
     * Returns the answer as a JSONObject.
     */
    public JSONObject fetch() throws IOException, JSONException {
        return get("segmentlist");
    }
}
