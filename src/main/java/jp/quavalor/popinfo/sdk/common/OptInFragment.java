/*
 * Drives the SDK's opt-in sequence from a headless fragment added to an activity under the tag
 * "DialogV23Fragment". On creation it picks the first unanswered step: an initial agreement dialog
 * (code 0), a push dialog (code 1), a runtime request for fine location (code 2) or, with nothing
 * left (code -1), the opt-in end callback and status check. Button listeners call optInNext, which
 * recomputes the step from the stored agreements, so the sequence ends once every agreement is
 * recorded. The static activity field is shared by this fragment, its dialog class and the
 * listeners, and the location result returns through onRequestPermissionsResult.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.device.LocationServiceStarter;

public final class OptInFragment extends Fragment
{
    /**
     * Set in onAttach and read by every static helper and by the dialog class; the remove and
     * detach helpers do nothing while it is null.
     */
    static Activity activity = null;
    /**
     * True while the system permission request is on screen. It is saved in the instance state so
     * that a recreated fragment does not start the sequence again.
     */
    private static boolean requestShowing = false;

    /**
     * Detaches and then removes both the dialog and the headless fragment; tags that are not found
     * are skipped.
     */
    public static void endOptIn()
    {
        PLog.i("[OPTIN] endTransaction()");
        detachFragment("popinfo_optin_dialog");
        detachFragment("DialogV23Fragment");
        removeFragment("popinfo_optin_dialog");
        removeFragment("DialogV23Fragment");
    }

    /**
     * Drops the current dialog before showing the next one, so the old dialog does not stay beside
     * the new one.
     */
    static void optInNext(int requestCode)
    {
        PLog.i("[OPTIN] optInNext: " + requestCode);
        removeFragment("popinfo_optin_dialog");
        new OptInDialogFragment().showOptInDialog(requestCode);
    }

    private static void removeFragment(String tag)
    {
        if (activity != null)
        {
            FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null)
            {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    private static void detachFragment(String tag)
    {
        if (activity != null)
        {
            FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null)
            {
                fragmentManager.beginTransaction().detach(fragment).commit();
            }
        }
    }

    /**
     * Adds this fragment only when none with the same tag exists, so repeated calls on one
     * activity do not start a second sequence.
     */
    public final void addToActivity(Activity activity)
    {
        if (activity != null)
        {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager.findFragmentByTag("DialogV23Fragment") == null) {
                fragmentManager.beginTransaction().add(this, "DialogV23Fragment").commit();
            }
        }
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        PLog.i("[OPTIN] onAttach(Context context)");
        // Reset here and then restored from any saved state in onCreate, which runs after
        // onAttach.
        requestShowing = false;
        if ((context instanceof Activity)) {
            activity = (Activity)context;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PLog.i("[OPTIN] onCreate()");
        if (savedInstanceState != null)
        {
            requestShowing = savedInstanceState.getBoolean("request_showing");
            PLog.d("[OPTIN] restore data: request_showing=" + requestShowing);
        }
        // Skipped while a permission request is pending, because its answer arrives through
        // onRequestPermissionsResult.
        if (!requestShowing)
        {
            OptInDialogFragment dialog = new OptInDialogFragment();
            dialog.showIfNeeded();
        }
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        PLog.i("[OPTIN] onDetach()");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PLog.i("[OPTIN] onRequestPermissionsResult()");
        // A grant counts only for request code 1 with a non-empty result whose first entry is
        // PERMISSION_GRANTED. An empty array, as from a cancelled request, counts as denied.
        boolean enabled = (requestCode == 1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        PLog.d("[OPTIN] location app permission: " + enabled);
        // After both agreements are stored, isLocationAgreementRequired reports false, because the
        // analytics agreement is set exactly when analytics is used.
        PreferenceStore.setLocationEnabled(activity, enabled);
        PreferenceStore.putBooleanPref(activity, "popinfo_agreement_location", true);
        PreferenceStore.putBooleanPref(activity, "popinfo_agreement_analytics", MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS"));
        if (enabled) {
            LocationServiceStarter.checkAndStart(activity);
        }
        CallbackDispatcher.notifyOptInEnded(activity);
        StatusChecker.runStatusCheck(activity);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        PLog.i("[OPTIN] onSaveInstanceState()");
        PLog.d("[OPTIN] save data: request_showing=" + requestShowing);
        outState.putBoolean("request_showing", requestShowing);
    }

    public static final class OptInDialogFragment extends DialogFragment
    {
        // 1: push agreement dialog, 2: location permission request, -1: nothing left to ask
        static int resolveRequestCode()
        {
            return PreferenceStore.isPushAgreementRequired(activity) ? 1 : PreferenceStore.isLocationAgreementRequired(activity) ? 2 : -1;
        }

        /**
         * Does nothing while an opt-in dialog is already showing.
         */
        public final void showIfNeeded()
        {
            if (activity.getFragmentManager().findFragmentByTag("popinfo_optin_dialog") == null)
            {
                int requestCode = resolveRequestCode();
                // When the initial agreement is not skipped and a location source is configured,
                // the agreement dialog (code 0) comes first, and its OK button moves on to the
                // computed step.
                if ((!MetaDataReader.isSkipInitAgreement(activity)) && (MetaDataReader.usesAnyLocationSource(activity))) {
                    requestCode = 0;
                }
                showOptInDialog(requestCode);
            }
        }

        public final void showOptInDialog(int requestCode)
        {
            PLog.i("[OPTIN] showOptInDialog(): requestCode=" + requestCode);
            if (requestCode == -1)
            {
                CallbackDispatcher.notifyOptInEnded(activity);
                StatusChecker.runStatusCheck(activity);
            }
            else if (requestCode == 2)
            {
                PLog.i("[OPTIN] requestPermission");
                // Request code 1 matches the check in onRequestPermissionsResult. The request goes
                // through the headless fragment, which must already be attached under its tag.
                requestShowing = true;
                Fragment fragment = activity.getFragmentManager().findFragmentByTag("DialogV23Fragment");
                fragment.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
            else
            {
                Bundle arguments = new Bundle();
                arguments.putInt("request_code", requestCode);
                setArguments(arguments);
                // POPINFO_OPTIN_CANCELABLE defaults to false when absent, so the dialog then
                // cannot be dismissed without pressing a button.
                setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"));
                show(activity.getFragmentManager(), "popinfo_optin_dialog");
            }
        }

        @Override
        public final void onAttach(Activity activity)
        {
            super.onAttach(activity);
            PLog.i("[OPTIN] onAttach():DialogFragment");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            PLog.i("[OPTIN] onCreateDialog():DialogFragment");
            int requestCode = getArguments().getInt("request_code");
            // Only codes 0 and 1 reach this switch, since showOptInDialog handles -1 and 2 itself;
            // any other value gives a null dialog.
            switch (requestCode)
            {
            default:
                return null;
            case 0:
                CallbackDispatcher.notifyOptInStarted(activity);

                // With POPINFO_USES_ANALYTICS set, the string name becomes
                // "popinfo_init_agreement_message_analytics".
                String message = "popinfo_init_agreement_message";
                if (MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS")) {
                    message = message + "_analytics";
                }
                OptInNextListener listener = new OptInNextListener(this);
                // Only an OK button is offered, and its listener moves to the next step without
                // storing anything.
                return new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_information", "string")).setMessage(DeviceStatus.getResourceId(activity, message, "string")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, listener).create();
            case 1:
                String pushMessage = "popinfo_init_push_message";
                // An unset popinfo_popup_enabled reads as false and therefore also selects the
                // "_no_popup" message.
                if (!PreferenceStore.getBooleanPref(activity, "popinfo_popup_enabled")) {
                    pushMessage = pushMessage + "_no_popup";
                }
                FragmentPushPermissionListener pushListener = new FragmentPushPermissionListener(this);
                // OK and "don't allow" share one listener, which tells the two apart by the button
                // value.
                return new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_init_push_title", "string")).setMessage(DeviceStatus.getFormattedString(activity, pushMessage, new Object[] { DeviceStatus.getAppName(activity) })).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, pushListener).setNegativeButton(DeviceStatus.getString(activity, "popinfo_init_dont_allow"), pushListener).create();
            }
        }

        @Override
        public final void onDetach()
        {
            super.onDetach();
            PLog.i("[OPTIN] onDetach():DialogFragment");
        }
    }
}
