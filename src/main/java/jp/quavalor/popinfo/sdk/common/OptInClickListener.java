package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK handler for the agreement dialog of the dialog chain. It records nothing and moves on to the
 * push step.
 */
final class OptInClickListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    OptInClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        DialogFactory.createDialog(this.activity, 1);
    }
}
