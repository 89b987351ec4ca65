/*
 * Covers the card point screen and the card registration form. The point tests store a card
 * through SharedPreferencesManager and open CardPointActivity. They use loaded to wait for the
 * WebView's URL and to finish its page by hand, after which the screen shows a javascript:setData
 * URL or the error page. The registration tests fill the form inside MainActivity, pick the
 * birthday in the framework DatePickerDialog, and read back the alert text and the stored
 * CardData.
 */
package jp.sellevio.m.groupapp.view.card;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.dialogMessage;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.contract.CardContract;
import jp.sellevio.m.groupapp.model.manager.SharedPreferencesManager;
import jp.sellevio.m.groupapp.view.top.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card's point page, and the card registration. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    private static final String POINT_URL = "file:///android_asset/html/card_point/index.html";
    private static final String ERROR_URL = "file:///android_asset/html/card_point/error_2.html";

    /**
     * A new manager on each call, over the current Application, so each read sees what was last
     * saved.
     */
    private static SharedPreferencesManager prefs() {
        return new SharedPreferencesManager(RuntimeEnvironment.getApplication());
    }

    /** The app-bar menu's entry with the given button id tapped. */
    private static void menu(MainActivity activity, int button) {
        activity.findViewById(R.id.btn_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        idle();
    }

    /** Waits for the page the point screen loads, then finishes loading it as the WebView would. */
    private static WebView loaded(CardPointActivity point, String url) {
        WebView web = point.findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing; its shadow only records the last URL, so the test
        // polls that until the screen has asked for the page.
        waitUntil(url, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // Nothing else would call onPageFinished; after it the screen hides the progress bar,
        // shows the WebView, and on the point page the last URL becomes the setData script.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, point.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        return web;
    }

    /**
     * Builds the point screen from its own intent, without going through MainActivity.
     */
    private static CardPointActivity pointScreen() {
        return Robolectric.buildActivity(CardPointActivity.class, CardPointActivity.Companion.intent(RuntimeEnvironment.getApplication()))
                .setup().get();
    }

    @Test
    public void pointPageShowsTheStoredCardsNamePointsAndExpiryFromTheServer() {
        prefs().saveCardData(new CardContract.CardData("2981234567890", "19800101"));
        MainActivity activity = startMain(null);
        menu(activity, R.id.btn_agc_point);
        ((CardPointEntranceFragment) content(activity)).getView().findViewById(R.id.sellevio_card_menu).performClick();
        // The entrance tap only starts an intent; the test builds CardPointActivity from that
        // single started intent itself.
        CardPointActivity point = Robolectric.buildActivity(CardPointActivity.class, startedOne()).setup().get();

        WebView web = loaded(point, POINT_URL);
        // For card 2981234567890 born 19800101 the server's answer arrives as three quoted
        // arguments: name, points with a thousands separator, and expiry.
        assertEquals("javascript:setData('山田 太郎 さん', '12,345', '2026/03/31')", shadowOf(web).getLastLoadedUrl());

        // another card, then the refresh button
        prefs().saveCardData(new CardContract.CardData("2970000000017", "19900215"));
        point.findViewById(R.id.btn_refresh).performClick();
        // The progress bar shows at once on the tap, before the page is asked for again; loaded
        // then checks it is hidden.
        assertEquals(View.VISIBLE, point.findViewById(R.id.progress_bar).getVisibility());
        // The refresh reads the card saved just before it, so the same page now carries the second
        // card's data.
        web = loaded(point, POINT_URL);
        assertEquals("javascript:setData('佐藤 花子 さん', '0', '2025/12/31')", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The error page: no card stored (nothing is asked), a birthday the server doesn't know, and an
     * error status from the server (a stored birthday that leaves the query's birth empty).
     */
    @Test
    public void noCardUnknownMemberAndServerErrorShowTheErrorPage() {
        standin.Server.start();
        loaded(pointScreen(), ERROR_URL);

        prefs().saveCardData(new CardContract.CardData("2981234567890", "19800102"));
        loaded(pointScreen(), ERROR_URL);

        prefs().saveCardData(new CardContract.CardData("2981234567890", "&"));
        loaded(pointScreen(), ERROR_URL);
    }

    private static void pickBirthday(MainActivity activity, View screen, int year, int month, int day) {
        screen.findViewById(R.id.sellevio_birthday).performClick();
        idle();
        // The picker is a framework DialogFragment, so it is found in the activity's framework
        // fragment manager under the tag datePicker, not in the support one.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from 0: 1980, 0, 1 shows as 1980年01月01日 and is stored as
        // 19800101.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void register(View screen, String cardNo) {
        ((EditText) screen.findViewById(R.id.sellevio_cardno)).setText(cardNo);
        screen.findViewById(R.id.btn_register).performClick();
        idle();
    }

    @Test
    public void registerValidatesTheCardNumberAndPickedBirthdayAndStoresThem() {
        MainActivity activity = startMain(null);
        menu(activity, R.id.btn_agc_setting);
        View screen = ((CardRegisterFragment) content(activity)).getView();

        pickBirthday(activity, screen, 1980, 0, 1);
        assertEquals("1980年01月01日", ((TextView) screen.findViewById(R.id.sellevio_birthday)).getText().toString());
        // Twelve digits fail the length check; the alert shows and no CardData is saved.
        register(screen, "298123456789");
        assertEquals("カード番号には１３桁の番号を入力してください。", dialogMessage());
        assertNull(prefs().getCardData());
        // Thirteen digits starting with 298 pass, and the birthday picked above is stored as
        // yyyyMMdd.
        register(screen, "2981234567890");
        assertEquals("登録しました。", dialogMessage());
        assertEquals(new CardContract.CardData("2981234567890", "19800101"), prefs().getCardData());

        // a student card; the picker opens on the date shown
        screen.findViewById(R.id.sellevio_birthday).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        assertEquals(1980, picker.getDatePicker().getYear());
        // Month 1 is February, so this is stored as 19900215; a number starting with 297 is
        // accepted as a student card.
        picker.updateDate(1990, 1, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        register(screen, "2970000000017");
        assertEquals(new CardContract.CardData("2970000000017", "19900215"), prefs().getCardData());

        // opened again, the screen shows the stored card
        menu(activity, R.id.btn_agc_setting);
        // Reopening the setting entry builds a new view, which reads the stored card back.
        View again = ((CardRegisterFragment) content(activity)).getView();
        assertEquals("2970000000017", ((EditText) again.findViewById(R.id.sellevio_cardno)).getText().toString());
        assertEquals("1990年02月15日", ((TextView) again.findViewById(R.id.sellevio_birthday)).getText().toString());
    }

    /** The other checks, in order: digits only, the card prefix, then a birthday at all. */
    @Test
    public void registerRejectsNonDigitsOtherPrefixesAndNoBirthday() {
        MainActivity activity = startMain(null);
        menu(activity, R.id.btn_agc_setting);
        View screen = ((CardRegisterFragment) content(activity)).getView();

        // Thirteen characters with a letter get the same message as twelve digits.
        register(screen, "298123456789X");
        assertEquals("カード番号には１３桁の番号を入力してください。", dialogMessage());
        register(screen, "1234567890123");
        assertEquals("カード番号は298または297（学生）で始まる番号を入力してください。", dialogMessage());
        // A valid number with no birthday picked yet reaches the last check.
        register(screen, "2981234567890");
        assertEquals("生年月日には正しい生年月日を選択してください。", dialogMessage());
        assertNull(prefs().getCardData());
    }
}
