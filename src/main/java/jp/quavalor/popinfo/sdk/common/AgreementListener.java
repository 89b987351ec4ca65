/*
 * Handles the answer to a location agreement dialog by storing whether location is enabled and
 * marking the location agreement as answered. It also copies the analytics meta-data flag into the
 * analytics agreement, reports the end of opt-in and then runs the status check.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.device.LocationServiceStarter;

final class AgreementListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    AgreementListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        PreferenceStore.setLocationEnabled(this.activity, (which == DialogInterface.BUTTON_POSITIVE));
        PreferenceStore.putBooleanPref(this.activity, "popinfo_agreement_location", true);
        PreferenceStore.putBooleanPref(this.activity, "popinfo_agreement_analytics", MetaDataReader.getMetaBoolean(this.activity, "POPINFO_USES_ANALYTICS"));
        CallbackDispatcher.notifyOptInEnded(this.activity);
        // Only a positive answer starts location services; for any other button, location has
        // already been stored as disabled.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LocationServiceStarter.checkAndStart(this.activity);
        }
        StatusChecker.runStatusCheck(this.activity);
    }
}
