/*
 * Click handler that opens SegmentSettingsActivity from the given activity. It does not finish
 * that activity, so the caller stays beneath the settings screen.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import jp.quavalor.popinfo.sdk.baseui.SegmentSettingsActivity;

/**
 * OK handler for the first-run segment prompt: opens the segment settings screen.
 */
final class SegmentListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    SegmentListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.activity.startActivity(new Intent(this.activity, SegmentSettingsActivity.class));
    }
}
