/*
 * Exercises the screens and dialogs around the push SDK: two menu entries that start the SDK's
 * segment and push-settings activities, the first-run information notice that follows the end of
 * the opt-in, the tutorial's add-store button, and the GPS confirmation dialog. Started activities
 * are caught with Screens.startedOne and then built by hand with Robolectric, since the shadow
 * only records the start. The SDK's opt-in dialogs sit on the platform fragment manager, while the
 * app's own dialogs sit on the support fragment manager and are found there by tag.
 * PopinfoCallback.onOptInEnded is also called directly to put up the notice without going through
 * the SDK.
 */
package jp.sellevio.m.groupapp.view.top;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.baseui.SegmentSettingsActivity;
import jp.sellevio.m.groupapp.PopinfoCallback;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.view.shop.ShopLocationFragment;
import jp.sellevio.m.groupapp.view.shop.ShopScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push SDK's screens from the menu, the first-run notice, the GPS dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsAndNoticeTest {

    /**
     * Opens the app-bar popup, clicks one entry, idles, and returns the one activity that entry
     * started; startedOne fails if none or several were started.
     */
    private static Intent menu(MainActivity activity, int button) {
        activity.findViewById(R.id.btn_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        idle();
        return startedOne();
    }

    @Test
    public void menuOpensTheSdksSegmentAndPushSettingsScreens() {
        // Marked as a later boot, so no location prompt stands between the launch and the menu.
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).booted();
        MainActivity activity = startMain(null);
        // issuePopinfoId runs the SDK's pending id request so the SDK holds a stored id before its
        // screens open.
        ShopScreens.issuePopinfoId();

        Intent segments = menu(activity, R.id.btn_user_setting);
        assertEquals(SegmentSettingsActivity.class.getName(), segments.getComponent().getClassName());
        // The shadow only records the start, so the segment activity is built from the caught
        // intent and set up here.
        ViewGroup content = Robolectric.buildActivity(SegmentSettingsActivity.class, segments).setup().get()
                .findViewById(android.R.id.content);
        // the server's segments, one row per value
        waitUntil("the segments", () -> content.getChildCount() > 0);
        // The list is reached by position, as the first child of the content's first child, and
        // its adapter items are strings of the form name: value.
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("性別: 男性", list.getAdapter().getItem(0));

        Intent push = menu(activity, R.id.btn_push_setting);
        assertEquals(PopinfoBaseSettings.class.getName(), push.getComponent().getClassName());
        // Built from the caught intent in the same way, then checked for the preference keyed
        // popinfo_enabled.
        PreferenceActivity settings = Robolectric.buildActivity(PopinfoBaseSettings.class, push).setup().get();
        assertTrue(settings.findPreference("popinfo_enabled") != null);
    }

    @Test
    public void optInEndShowsTheNoticeOnceThenSegmentsTutorialAndAddStore() {
        // The location permission is granted before launch, so the test can go straight to the
        // SDK's opt-in dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startMain(null);
        // the SDK's opt-in: push agreed, then the location permission it asks for granted
        android.app.DialogFragment optIn = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("popinfo_optin_dialog");
        ((AlertDialog) optIn.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The SDK's DialogV23Fragment asks for the permission with request code 1, and the answer
        // is handed to that fragment directly.
        activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        // The notice lives on the support fragment manager under InformationDialog, unlike the
        // SDK's dialogs on the platform manager.
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InformationDialog");
        AlertDialog dialog = (AlertDialog) notice.getDialog();
        // The title is a custom view, so it is read through the shadow's custom title view, not a
        // plain title.
        assertEquals(activity.getString(R.string.user_register_information_title),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(activity.getString(R.string.user_register_information_message), shadowOf(dialog).getMessage().toString());
        // Agreeing to the notice starts the segment settings activity, and the tutorial dialog
        // follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SegmentSettingsActivity.class.getName(), startedOne().getComponent().getClassName());

        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TutorialDialog");
        tutorial.getView().findViewById(R.id.storeAddButton).performClick();
        // Advances the looper 600 ms rather than idle's 50, giving posted delayed work time to run
        // before the shop screen and the closed tutorial are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(content(activity) instanceof ShopLocationFragment);
        assertFalse(tutorial.isAdded());

        // a later opt-in end (e.g. the settings answered again) shows no notice
        new PopinfoCallback().onOptInEnded(activity, true, true);
        // Calling the callback again after the first notice adds no new InformationDialog.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InformationDialog"));
    }

    /** The first-run notice and the GPS dialog come back after a rotation with their words, and close. */
    @Test
    public void theNoticeAndTheGpsDialogComeBackAfterARotation() {
        // No booted mark and no granted permission, so this is a first boot; onOptInEnded is
        // called directly to put up the notice.
        MainActivity activity = startMain(null);
        new PopinfoCallback().onOptInEnded(activity, true, true);
        // Both listeners do nothing, since only the restored text and the closing are checked
        // after the rotation.
        GPSConfigConfirmDialog.Companion.newInstance((d, which) -> { }, (d, which) -> { })
                .show(activity.getSupportFragmentManager(), "GPSConfigConfirmDialog");
        idle();

        // recreate on the controller from Screens.main destroys and rebuilds the activity, so each
        // dialog must come back through its fragment, found again by tag on the new activity.
        MainActivity again = Screens.main().recreate().get();
        idle();
        for (String tag : new String[] {"InformationDialog", "GPSConfigConfirmDialog"}) {
            AlertDialog dialog = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
            // Each tag is matched to the message its dialog must show.
            assertEquals(again.getString(tag.equals("InformationDialog") ? R.string.user_register_information_message
                    : R.string.gps_permission_message), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void gpsDialogShowsItsTitleAndMessageAndRunsTheChosenButtonsListener() {
        MainActivity activity = startMain(null);
        List<String> chosen = new ArrayList<>();
        // Negative goes first, then positive; newInstance's first listener adds settings and its
        // second adds close, so the expected order is close then settings.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            GPSConfigConfirmDialog gps = GPSConfigConfirmDialog.Companion.newInstance(
                    (d, which) -> chosen.add("settings"), (d, which) -> chosen.add("close"));
            gps.show(activity.getSupportFragmentManager(), "GPSConfigConfirmDialog");
            idle();
            // Each round reads the latest alert dialog, which is the one just shown.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.gps_setting_title),
                    ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
            assertEquals(activity.getString(R.string.gps_permission_message), shadowOf(dialog).getMessage().toString());
            // The dialog cannot be cancelled, so only its buttons close it.
            assertFalse(gps.isCancelable());
            dialog.getButton(button).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals(java.util.Arrays.asList("close", "settings"), chosen);
    }
}
