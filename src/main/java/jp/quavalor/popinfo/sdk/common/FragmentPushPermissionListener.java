package jp.quavalor.popinfo.sdk.common;

import android.content.DialogInterface;

/**
 * Handles both push dialog buttons of the opt-in fragment. Positive enables push and negative
 * disables it. Either one marks the push agreement as answered before moving to the next step.
 */
final class FragmentPushPermissionListener implements DialogInterface.OnClickListener
{
    final OptInFragment.OptInDialogFragment fragment;

    FragmentPushPermissionListener(OptInFragment.OptInDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        PreferenceStore.setEnabled(OptInFragment.activity, which == DialogInterface.BUTTON_POSITIVE);
        PreferenceStore.putBooleanPref(OptInFragment.activity, "popinfo_agreement_push", true);
        OptInFragment.optInNext(OptInFragment.OptInDialogFragment.resolveRequestCode());
    }
}
