/*
 * Posts a prepared batch of events to the events API as it is.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads tracked events: POST events with {"timestamp", "events":[...], "sessions":[[...]]}.
 */
public final class EventUploader extends ApiRequest {

    private final JSONObject events;

    public EventUploader(Context context, JSONObject events) {
        super(context);
        // Only a reference is kept: the object is serialized when send runs, so changes made after
        // construction are sent.
        this.events = events;
    }

    public void send() throws IOException, JSONException {
        // The answer is dropped, so success means only that no exception was thrown.
        post("events", events);
    }
}
