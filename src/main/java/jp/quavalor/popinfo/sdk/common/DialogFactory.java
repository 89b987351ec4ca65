/*
 * Builds and shows the SDK's dialogs, choosing one of fifteen kinds by an integer type from 0 to
 * 14; any other value shows nothing and returns null. Types 0 to 2 form the opt-in chain: each
 * step either shows its own dialog or, when skipped, recurses into the next type. The last step
 * reports the opt-in result and starts a status check. Titles and messages are resources looked up
 * by name through DeviceStatus, and button handling goes to listener classes that receive the
 * activity.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.WindowManager;
import android.widget.EditText;

import jp.quavalor.popinfo.sdk.activation.StatusChecker;

public final class DialogFactory {

    /**
     * Returns the shown dialog, or null when nothing was shown. That happens for an unknown type,
     * for the chain ending in case 2's else branch, or when the window token is no longer valid,
     * for example because the activity has finished.
     */
    public static AlertDialog createDialog(final Activity activity, final int type) {
        AlertDialog dialog = null;

        try
        {
            switch (type) {
                case 0: // opt-in agreement
                    // The opt-in start is reported before the skip check below, so it fires even
                    // when the agreement dialog itself is not shown.
                    CallbackDispatcher.notifyOptInStarted(activity);
                    // The general agreement appears only when it is not set to be skipped and at
                    // least one location source is in use. Otherwise the flow goes straight to the
                    // push step.
                    if(MetaDataReader.isSkipInitAgreement(activity) || !MetaDataReader.usesAnyLocationSource(activity)) {
                        dialog = createDialog(activity, 1);
                    }else {
                        String msg = "popinfo_init_agreement_message";
                        // With analytics enabled the key becomes
                        // popinfo_init_agreement_message_analytics, and that string is looked up
                        // instead.
                        if (MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS")) {
                            msg += "_analytics";
                        }
                        dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_information", "string"))
                                .setMessage(DeviceStatus.getResourceId(activity, msg, "string"))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                                .setPositiveButton(android.R.string.ok, new OptInClickListener(activity))
                                .show();
                    }
                    break;
                case 1: // push permission
                    // Shown only while push agreement is still required. One
                    // PushPermissionListener instance receives both the OK and the don't-allow
                    // clicks.
                    if(PreferenceStore.isPushAgreementRequired(activity)) {
                        String messageKey = "popinfo_init_push_message";
                        // With popups disabled the key becomes popinfo_init_push_message_no_popup.
                        // The app name is passed as the format argument in both cases.
                        if(!PreferenceStore.getBooleanPref(activity, "popinfo_popup_enabled")){
                            messageKey += "_no_popup";
                        }
                        final PushPermissionListener listener = new PushPermissionListener(activity);
                        dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_init_push_title", "string"))
                                .setMessage(DeviceStatus.getFormattedString(activity, messageKey, new Object[]{DeviceStatus.getAppName(activity)}))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(DeviceStatus.getString(activity, "popinfo_init_dont_allow"), listener)
                                .show();
                    }else {
                        dialog = createDialog(activity, 2);
                    }
                    break;
                case 2: // location permission
                    // Last step of the chain. When no location agreement is needed, the callback
                    // receives the stored opt-in flags, a status check runs, and dialog stays
                    // null.
                    if(PreferenceStore.isLocationAgreementRequired(activity)) {
                        final AgreementListener listener = new AgreementListener(activity);
                        dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_init_location_title", "string"))
                                .setMessage(DeviceStatus.getFormattedString(activity, "popinfo_init_location_message", new Object[]{DeviceStatus.getAppName(activity)}))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(DeviceStatus.getString(activity, "popinfo_init_dont_allow"), listener)
                                .show();
                    }else {
                        CallbackDispatcher.notifyOptInEnded(activity);
                        StatusChecker.runStatusCheck(activity);
                    }
                    break;
                case 3: // segment
                    // The flag is stored before the dialog is built, so the segment prompt counts
                    // as done even if the user skips it or the dialog fails to appear. Skip has no
                    // listener and only dismisses.
                    PreferenceStore.putBooleanPref(activity, "popinfo_segment_initialized", true);
                    final SegmentListener segmentListener = new SegmentListener(activity);
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_init_segment_title", "string"))
                            .setMessage(DeviceStatus.getFormattedString(activity, "popinfo_init_segment_message", new Object[]{DeviceStatus.getAppName(activity)}))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(MetaDataReader.getMetaBoolean(activity, "POPINFO_OPTIN_CANCELABLE"))
                            .setPositiveButton(android.R.string.ok, segmentListener)
                            .setNegativeButton(DeviceStatus.getResourceId(activity, "popinfo_init_skip", "string"), null)
                            .show();
                    break;
                // Types 4, 5 and 9 show progress dialogs with no title and no buttons. The caller
                // keeps the returned object so it can dismiss them.
                case 4: // loading
                    //Show a ProgressDialog
                    dialog = ProgressDialog.show(activity, null, DeviceStatus.getString(activity, "popinfo_receiving"));
                    break;
                case 5: // connecting
                    dialog = ProgressDialog.show(activity, null, DeviceStatus.getString(activity, "popinfo_message_connecting"));
                    break;
                case 6: // network error
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_message_error_network", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
                // Uses the same text as type 6, but this dialog is not cancelable and routes OK
                // through NetworkErrorListener, whereas type 6 just dismisses.
                case 7: // network error, finishing
                    final NetworkErrorListener neListener = new NetworkErrorListener(activity);
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_message_error_network", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, neListener)
                            .show();
                    break;
                // Not cancelable, so the only way out is OK, which NotFoundListener handles.
                case 8: // not found
                    final NotFoundListener nfListener = new NotFoundListener(activity);
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_message_not_found", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, nfListener)
                            .show();
                    break;
                case 9: // saving
                    //Show a ProgressDialog
                    dialog = ProgressDialog.show(activity, null, DeviceStatus.getString(activity, "popinfo_saving"));
                    break;
                case 10: // saving error
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_saving_failed", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
                case 11: // not registered
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_information", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_not_registered", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
                case 12: // about
                    // The stored popinfo ID is placed in an editable field where it can be
                    // selected. The hint shows when no ID is stored.
                    final EditText editText = new EditText(activity);
                    editText.setText(PreferenceStore.getStringPref(activity, "popinfo_id"));
                    editText.setHint(DeviceStatus.getResourceId(activity, "popinfo_about_no_token", "string"));

                    // create() is used here instead of show() because the custom view has to be
                    // set before the dialog is shown. It gets 8 pixels of spacing on the left and
                    // right.
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_about_token_title", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_about_token_message", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.setView(editText, 8, 0, 8, 0);
                    dialog.show();
                    break;
                case 13: // webview error
                    // Like types 7 and 8, this error can only be left through OK, which
                    // WebViewErrorListener handles.
                    final WebViewErrorListener wvListener = new WebViewErrorListener(activity);
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_error", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_webview_error", "string"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, wvListener)
                            .show();
                    break;
                case 14: // not initialized
                    dialog = new AlertDialog.Builder(activity).setTitle(DeviceStatus.getResourceId(activity, "popinfo_information", "string"))
                            .setMessage(DeviceStatus.getResourceId(activity, "popinfo_not_initialized", "string"))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
            }
        }
        catch(WindowManager.BadTokenException e)
        {
            // Reached when show() cannot attach to the activity window. The recursive opt-in steps
            // catch their own failures, so this applies only to the dialog built at this level.
            dialog = null;
        }

        return dialog;
    }
}
