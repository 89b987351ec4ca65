package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.net.Uri;

/**
 * Content URI of the message table, served by PopinfoProvider under the authority
 * "<package>.popinfo".
 */
public final class MessageUris
{
    private MessageUris() {}

    public static Uri getUri(Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
    }
}
