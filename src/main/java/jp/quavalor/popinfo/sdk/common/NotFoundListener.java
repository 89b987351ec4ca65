package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK handler for the message-not-found dialog that ends the screen.
 */
final class NotFoundListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    NotFoundListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.activity.finish();
    }
}
