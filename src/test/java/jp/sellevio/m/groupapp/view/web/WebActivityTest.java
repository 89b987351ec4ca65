/*
 * Robolectric tests of WebActivity, each started with the intent built by
 * WebActivity.Companion.intent for one item page. The shadow WebView loads nothing by itself, so
 * the tests call the activity's WebViewClient callbacks and push history entries to act out page
 * loads and link taps. Outgoing intents are read with Screens.startedOne and dialogs with
 * ShadowAlertDialog or Screens.dialogMessage. The second test makes a mail link fail to find an
 * app so the error message path runs.
 */
package jp.sellevio.m.groupapp.view.web;

import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.Utils;
import jp.sellevio.m.groupapp.view.DetectableKeyboardEventLayout;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Base of the page URLs the activity is given and expected to load.
     */
    private static final String WEB = "http://127.0.0.1:18080/web/";

    /** The window's new size, as when the soft keyboard opens or closes. */
    private static void resize(View root, int width, int height) {
        // Measuring with EXACTLY specs and then laying out gives the root a new size the way a
        // window resize does, so the layout's own size handling runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /**
     * The in-app web page: the page loads behind a progress bar; links load in the page (a PDF
     * through the document viewer), back/forward/reload/share work on the page shown; mailto
     * and tel links go out (tel after a confirmation); the footer gives way to the keyboard.
     */
    @Test
    public void webPageLoadsNavigatesAndHandsOutMailAndPhoneLinks() {
        // setup() takes the activity through create, start and resume, so the first load has
        // already been requested.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                WebActivity.Companion.intent(RuntimeEnvironment.getApplication(), WEB + "item/I0007")).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals(WEB + "item/I0007", page.getLastLoadedUrl());
        // Until onPageFinished arrives, the page stays invisible behind the progress bar.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        WebViewClient client = page.getWebViewClient();
        // The shadow keeps history only as it is pushed. With one entry there is nothing to go
        // back to, so prev stays disabled.
        page.pushEntryToHistory(WEB + "item/I0007");
        client.onPageStarted(web, WEB + "item/I0007", null);
        client.onPageFinished(web, WEB + "item/I0007");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_prev).isEnabled());

        page.performSuccessfulPageLoadClientCallbacks();
        // A true result means the activity loads the link itself. The test then pushes the entry
        // the page would add, and with two entries prev becomes enabled.
        assertTrue(client.shouldOverrideUrlLoading(web, WEB + "item/I0001"));
        page.pushEntryToHistory(WEB + "item/I0001");
        idle();
        assertTrue(activity.findViewById(R.id.btn_prev).isEnabled());
        assertTrue(client.shouldOverrideUrlLoading(web, WEB + "flyer.pdf"));
        // A .pdf link is loaded through the hosted document viewer, with the PDF's full address
        // appended unencoded as its url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + WEB + "flyer.pdf", page.getLastLoadedUrl());
        activity.findViewById(R.id.btn_prev).performClick();
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_refresh).performClick();
        // Each footer button maps to exactly one WebView call, counted by the shadow.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        activity.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser; the real share intent is inside EXTRA_INTENT, and its text ends
        // with a newline and the page's current URL.
        Intent share = startedOne().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + web.getUrl()));

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        // A mailto link goes straight to a mail app through ACTION_SENDTO, with no confirmation.
        Intent mail = startedOne();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.jp", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        // A tel link first shows an alert dialog; only its positive button starts ACTION_DIAL,
        // which opens the dialer with the number rather than calling.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = startedOne();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        DetectableKeyboardEventLayout root = activity.findViewById(R.id.activity_web);
        View footer = activity.findViewById(R.id.footer_menu);
        // Halving the height stands for the keyboard opening, and restoring it stands for the
        // keyboard closing.
        int width = root.getWidth(), height = root.getHeight();
        resize(root, width, height / 2);
        assertEquals(View.GONE, footer.getVisibility());
        // With the keyboard up, the footer is gone and the page's bottom margin drops to 0. With
        // the keyboard down, the margin is back to 42.5 dp in pixels.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
        resize(root, width, height);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(Utils.INSTANCE.dpToPx(activity, 42.5f), ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A mail link on a device without a mail app says so, and the page stays. */
    @Test
    public void aMailLinkWithoutAMailAppShowsAMessage() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                WebActivity.Companion.intent(RuntimeEnvironment.getApplication(), WEB + "item/I0007")).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, which is how a missing mail app is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The link is still reported as handled, so the page does not try to load the mailto URL
        // itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        assertEquals("予期しないエラーが発生しました。", Screens.dialogMessage());
        assertFalse(activity.isFinishing());
    }
}
