package jp.quavalor.popinfo.sdk.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.MessageUris;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's messages and stores them in the message table: GET info_list answers
 * {"info_list":[{"id":12, "type", "test", "shop", "icon", "title", "content_type", "content",
 * "url", "category", "sent":<epoch ms>}, ...]}.
 */
public final class InfoListRequest extends ApiRequest {

    /** Text columns copied from the item member of the same name. */
    private static final String[] TEXT_COLUMNS = {
        "type", "test", "shop", "icon", "title", "content_type", "content", "url", "category"
    };

    public InfoListRequest(Context context) {
        super(context);
    }

    /**
     * Returns the answer as a JSONObject, after storing its info_list. An answer without the list
     * stores nothing.
     */
    public JSONObject fetch() throws IOException, JSONException {
        JSONObject answer = get("info_list");
        JSONArray infoList = answer.optJSONArray("info_list");
        if (infoList != null) {
            store(infoList);
        }
        return answer;
    }

    /**
     * The item "id" becomes the row _id. A row already stored is updated and keeps its read flag
     * and creation time; a new row starts unread.
     */
    private void store(JSONArray infoList) throws JSONException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MessageUris.getUri(context);
        for (int i = 0; i < infoList.length(); i++) {
            JSONObject item = infoList.getJSONObject(i);
            long id = item.getLong("id");
            ContentValues values = new ContentValues();
            for (String column : TEXT_COLUMNS) {
                values.put(column, item.optString(column));
            }
            values.put("sent", item.optLong("sent"));
            if (resolver.update(uri, values, "_id = ?", new String[] { String.valueOf(id) }) == 0) {
                values.put("_id", id);
                values.put("read", 0);
                values.put("created", System.currentTimeMillis());
                resolver.insert(uri, values);
            }
        }
    }
}
