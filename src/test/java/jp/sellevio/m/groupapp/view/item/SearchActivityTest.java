/*
 * Drives the app-bar keyword search end to end under Robolectric. A click on the main screen's
 * search button records a for-result request, and the test builds SearchActivity from that same
 * intent. It types a keyword and ends the screen by the search button, the keyboard's search
 * action or the close button, then hands the result code and data back to MainActivity. The single
 * test then reads which web page MainActivity started after each of the four searches in turn.
 */
package jp.sellevio.m.groupapp.view.item;

import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.started;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Prefix shared by every expected search URL; the encoded keyword is appended directly, so an
     * empty keyword yields exactly this string.
     */
    private static final String SEARCH = "http://127.0.0.1:18080/web/search/?keyword=";

    /** Opens the keyword screen from the app bar, does what act does there, and hands its result back. */
    private static void searchFor(MainActivity main, String keyword, boolean imeSearch, boolean close) {
        main.findViewById(R.id.btn_search).performClick();
        // This one request intent is used twice: to build SearchActivity and as the request given
        // to receiveResult, so the result is matched to it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
        // started() is called only for its effect here; the list it returns is not used.
        started();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        EditText field = search.findViewById(R.id.keyword);
        field.setText(keyword);
        // close wins over imeSearch: when close is true the imeSearch flag is ignored.
        if (close) {
            search.findViewById(R.id.btn_close).performClick();
        } else if (imeSearch) {
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            search.findViewById(R.id.searchBtn).performClick();
        }
        // Each of the three actions, close included, is expected to finish the screen before its
        // result is read.
        assertTrue(search.isFinishing());
        // Robolectric does not deliver activity results by itself, so this passes the search
        // screen's result code and data to MainActivity as the system would.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
    }

    /**
     * App-bar search: the keyword (by button or the keyboard's search key) opens the search page
     * with the keyword encoded; an empty keyword opens it with none; closing opens nothing.
     */
    @Test
    public void keywordSearchOpensTheSearchPage() {
        MainActivity main = startMain(null);
        // A keyword with a space, sent by the button: the expected URL shows UTF-8
        // percent-encoding with the space written as '+'.
        searchFor(main, "ランニング シューズ", false, false);
        Intent web = startedOne();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(SEARCH + "%E3%83%A9%E3%83%B3%E3%83%8B%E3%83%B3%E3%82%B0+%E3%82%B7%E3%83%A5%E3%83%BC%E3%82%BA",
                web.getStringExtra("url"));

        searchFor(main, "テニス", true, false);
        assertEquals(SEARCH + "%E3%83%86%E3%83%8B%E3%82%B9", startedOne().getStringExtra("url"));
        searchFor(main, "", false, false);
        assertEquals(SEARCH, startedOne().getStringExtra("url"));
        // With close true the typed keyword is dropped, and started() must then hold no activity.
        searchFor(main, "ゴルフ", false, true);
        assertEquals(0, started().size());
    }
}
