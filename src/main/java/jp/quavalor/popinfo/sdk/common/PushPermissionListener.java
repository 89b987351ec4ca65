package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Handles both push dialog buttons of the dialog chain. Positive enables push and negative
 * disables it. Either one marks the push agreement as answered before the location step.
 */
final class PushPermissionListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    PushPermissionListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        PreferenceStore.setEnabled(this.activity, which == DialogInterface.BUTTON_POSITIVE);
        PreferenceStore.putBooleanPref(this.activity, "popinfo_agreement_push", true);
        DialogFactory.createDialog(this.activity, 2);
    }
}
