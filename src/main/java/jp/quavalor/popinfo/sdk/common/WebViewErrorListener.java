package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK handler for the page error dialog that ends the screen.
 */
final class WebViewErrorListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    WebViewErrorListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.activity.finish();
    }
}
