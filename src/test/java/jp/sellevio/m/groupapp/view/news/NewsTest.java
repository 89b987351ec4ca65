/*
 * Exercises the news and coupon list fed by the push SDK's stored messages, and the screen that
 * opens one message. Most tests record a later boot through SharedPreferencesManager.booted(),
 * start MainActivity, get an SDK id issued with ShopScreens.issuePopinfoId() and then tap the news
 * footer. The list fills asynchronously, so its titles are polled with waitUntil. Message screens
 * are built by hand from the intent the list or a notification started, and links are handed
 * straight to the WebView's client, after which the started intent shows where a link leads. The
 * last test builds a message screen with no MainActivity running.
 */
package jp.sellevio.m.groupapp.view.news;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.dialogMessage;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.event.Events;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.view.mystore.MyStoreListFragment;
import jp.sellevio.m.groupapp.view.shop.ShopScreens;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news / coupon list from the push SDK's messages, and a message opened. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** A later boot (the push SDK starts at once) with the popinfo id it asked for issued; the news footer tapped. */
    private static PopInfoListFragment openNews(MainActivity[] main) {
        // Written before startMain, so the activity already sees a recorded boot when it starts.
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).booted();
        // The activity goes out through the one-element array because the return value is the list
        // fragment, and the tests need both.
        main[0] = startMain(null);
        ShopScreens.issuePopinfoId();
        main[0].findViewById(R.id.btn_news).performClick();
        idle();
        // The cast fails here if the footer tap opened some other screen.
        return (PopInfoListFragment) content(main[0]);
    }

    private static List<String> titles(PopInfoListFragment news) {
        RecyclerView list = news.getView().findViewById(R.id.news_list_recycler_view);
        List<String> titles = new ArrayList<>();
        // Reads only the rows attached to the RecyclerView, in screen order, not the adapter's
        // whole data set.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    private static PopInfoMessageActivity open(PopInfoListFragment news, int row) {
        RecyclerView list = news.getView().findViewById(R.id.news_list_recycler_view);
        list.getChildAt(row).performClick();
        // The row click only records an intent; building PopInfoMessageActivity from startedOne()
        // is what runs the message screen.
        return Robolectric.buildActivity(PopInfoMessageActivity.class, startedOne()).setup().get();
    }

    private static String text(PopInfoMessageActivity message, int id) {
        return ((TextView) message.findViewById(id)).getText().toString();
    }

    /** The message's WebView follows a tapped link as the platform would ask it. */
    private static void tapLink(PopInfoMessageActivity message, String url) {
        WebView web = message.findViewById(R.id.web_view);
        // Calls the installed WebViewClient's shouldOverrideUrlLoading directly, since
        // Robolectric's WebView follows no links itself; only the navigation that results is
        // checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    @Test
    public void newsListSplitsTheServersMessagesByTypeOffersPushSettingsAndRefreshesOnUpdateList() throws Exception {
        MainActivity[] main = new MainActivity[1];
        PopInfoListFragment news = openNews(main);
        // html messages only (104 is plain text); news takes every message with a url, newest first
        waitUntil("the news", () -> titles(news).equals(Arrays.asList("500円クーポン", "春のセールのお知らせ")));

        // push is still off (the opt-in is unanswered): the list offers the notification settings
        DialogFragment notify = (DialogFragment) news.getChildFragmentManager().findFragmentByTag("NotifyConfigDialog");
        ((AlertDialog) notify.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings offer's positive button starts the SDK's PopinfoBaseSettings screen.
        assertEquals(PopinfoBaseSettings.class.getName(), startedOne().getComponent().getClassName());

        // The coupon tab filters the same messages: of the two, only the coupon stays.
        news.getView().findViewById(R.id.btn_coupon).performClick();
        idle();
        assertEquals(Arrays.asList("500円クーポン"), titles(news));

        // the shop's coupon comes with the shop's segment, on the SDK's list-update broadcast
        Thread set = new Thread(() -> assertTrue(PopinfoUtils.setSegments(main[0], "1210", new String[] {"P001"})));
        // setSegments runs on a separate thread and is joined, so the segment change is finished
        // before the update broadcast goes out.
        set.start();
        set.join();
        // The list reloads on this SDK broadcast; with the shop's segment set, its coupon now
        // comes first.
        main[0].sendBroadcast(new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST"));
        waitUntil("the shop's coupon", () -> titles(news).equals(Arrays.asList("神田店限定クーポン", "500円クーポン")));
    }

    @Test
    public void messageShowsItsTypeTitleAndBodyAndItsLinksGoToTheirScreens() {
        MainActivity[] main = new MainActivity[1];
        // push on through the SDK's opt-in: the list then asks nothing
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).booted();
        main[0] = startMain(null);
        // The SDK's opt-in dialog sits in the framework (android.app) fragment manager, not the
        // support one holding the list's own dialog; accepting it turns push on.
        android.app.DialogFragment optIn = (android.app.DialogFragment) main[0].getFragmentManager().findFragmentByTag("popinfo_optin_dialog");
        ((AlertDialog) optIn.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShopScreens.issuePopinfoId();
        main[0].findViewById(R.id.btn_news).performClick();
        idle();
        PopInfoListFragment news = (PopInfoListFragment) content(main[0]);
        waitUntil("the news", () -> titles(news).size() == 2);
        // With push on, the list adds no NotifyConfigDialog.
        assertNull(news.getChildFragmentManager().findFragmentByTag("NotifyConfigDialog"));

        // Row 1 is the sale news, because the list shows the coupon first.
        PopInfoMessageActivity sale = open(news, 1);
        assertEquals("ニュース", text(sale, R.id.header_title));
        assertEquals("春のセールのお知らせ", text(sale, R.id.news_title));
        WebView web = sale.findViewById(R.id.web_view);
        // The body is loaded with loadDataWithBaseURL, with the app's url string resource as base
        // URL, so relative links in it resolve against that address.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("全店で春のセールを開催します。"));
        assertEquals(sale.getString(R.string.url), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // An http link closes the message and opens the page in WebActivity.
        tapLink(sale, "http://127.0.0.1:18080/web/sale");
        Intent page = startedOne();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/sale", page.getStringExtra("url"));
        assertTrue(sale.isFinishing());

        PopInfoMessageActivity coupon = open(news, 0);
        assertEquals("クーポン", text(coupon, R.id.header_title));
        assertEquals("500円クーポン", text(coupon, R.id.news_title));
        // An app-scheme link is handled inside the app: the mystore target puts
        // MyStoreListFragment in the main content, with no new activity started.
        tapLink(coupon, "groupapp://appgoto/mystore");
        assertTrue(content(main[0]) instanceof MyStoreListFragment);
    }

    /**
     * Leaving the list before the push SDK's update answers keeps the app up, and the notification
     * settings offer comes back after a rotation and still opens the settings.
     */
    @Test
    public void leavingBeforeTheUpdateAnswersAndARotationWithTheSettingsOfferKeepTheAppUp() throws Exception {
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).booted();
        MainActivity activity = startMain(null);
        ShopScreens.issuePopinfoId();
        activity.findViewById(R.id.btn_news).performClick();
        // Leaving for the top page straight after the tap, with no idle() between, is the case
        // under test.
        activity.findViewById(R.id.btn_top).performClick();
        // Waits until the SDK's store holds messages; the 200 ms sleep and idle() then let any
        // callback of that update run while the list is gone.
        waitUntil("the update", () -> !PopinfoUtils.getPopinfoMessages(activity).isEmpty());
        Thread.sleep(200);
        idle();

        activity.findViewById(R.id.btn_news).performClick();
        PopInfoListFragment news = (PopInfoListFragment) content(activity);
        // The settings offer shows up later, so wait for it before rebuilding the activity.
        waitUntil("the settings offer", () -> news.getChildFragmentManager().findFragmentByTag("NotifyConfigDialog") != null);
        // recreate() rebuilds the activity as a configuration change would; the dialog is then
        // looked up on the new fragment instance.
        PopInfoListFragment again = (PopInfoListFragment) content(Screens.main().recreate().get());
        idle();
        DialogFragment notify = (DialogFragment) again.getChildFragmentManager().findFragmentByTag("NotifyConfigDialog");
        ((AlertDialog) notify.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PopinfoBaseSettings.class.getName(), startedOne().getComponent().getClassName());
    }

    /**
     * Opened from a notification while the app is closed: a message not stored shows the error, and
     * closing (or a link) starts the app at the news list (or with the link's screen).
     */
    @Test
    public void fromANotificationWithTheAppClosedClosingAndLinksStartTheApp() {
        // Id 999 matches no stored message, and no MainActivity is built in this test.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), PopInfoMessageActivity.class).putExtra("id", "999");
        PopInfoMessageActivity message = Robolectric.buildActivity(PopInfoMessageActivity.class, tapped).setup().get();
        // The error dialog is already up once setup returns, because the message cannot be found.
        assertEquals("ニュース情報を取得できませんでした。", dialogMessage());

        message.findViewById(R.id.btn_close).performClick();
        // Closing starts MainActivity carrying a replace-fragment event that names the news list
        // as its start screen.
        Events.OnReplaceFragmentEvent event = (Events.OnReplaceFragmentEvent) startedOne().getSerializableExtra("start_action_event");
        assertEquals(PopInfoListFragment.name, event.getFragmentName());
        assertTrue(message.isFinishing());

        // A second screen from the same intent tests the link path apart from close.
        PopInfoMessageActivity again = Robolectric.buildActivity(PopInfoMessageActivity.class, tapped).setup().get();
        tapLink(again, "http://127.0.0.1:18080/web/sale");
        Intent start = startedOne();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Here the link travels as an OnStartWebActivityEvent in MainActivity's intent, rather
        // than opening WebActivity directly as it does while the app runs.
        assertEquals("http://127.0.0.1:18080/web/sale",
                ((Events.OnStartWebActivityEvent) start.getSerializableExtra("start_action_event")).getUrl());
    }
}
