package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves a device registered by an older SDK, known to the server by its push token, to a popinfo
 * ID: POST migrate with {"token":..., "old_id":...} answers {"popinfo_id":"..."}, which is stored.
 */
public final class MigrateIdRequest extends ApiRequest {

    private final String registeredToken;
    private final String oldId;

    public MigrateIdRequest(Context context, String registeredToken, String oldId) {
        super(context);
        this.registeredToken = registeredToken;
        this.oldId = oldId;
    }

    /**
     * Stores and returns the new ID. An answer without it throws JSONException and stores nothing.
     */
    public String execute() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("token", registeredToken);
        body.put("old_id", oldId);
        String newId = post("migrate", body).getString("popinfo_id");
        PreferenceStore.setId(context, newId);
        return newId;
    }
}
