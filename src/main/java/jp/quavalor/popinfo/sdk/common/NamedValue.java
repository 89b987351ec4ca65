package jp.quavalor.popinfo.sdk.common;

import android.util.Pair;

/**
 * A name and its value, as sent to the server in a settings update or a user status request.
 */
public final class NamedValue extends Pair<String, Object> {

    public NamedValue(String name, Object value) {
        super(name, value);
    }
}
