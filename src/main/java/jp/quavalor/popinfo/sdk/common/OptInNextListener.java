/*
 * Handles the OK button of the initial agreement dialog by advancing the opt-in sequence to
 * whatever step the stored agreements still require, without recording an answer itself.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.DialogInterface;

final class OptInNextListener implements DialogInterface.OnClickListener
{
    final OptInFragment.OptInDialogFragment fragment;

    OptInNextListener(OptInFragment.OptInDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        OptInFragment.optInNext(OptInFragment.OptInDialogFragment.resolveRequestCode());
    }
}
