/*
 * Drives ItemSearchFragment inside MainActivity, opened by posting an OnReplaceFragmentEvent on
 * the app's event bus. header reads the count text from the list's first row, and the tests wait
 * on it, or on the adapter's size, since results arrive asynchronously. The adapter's size
 * includes that header row: a first page of 10 of the 14 items gives 11, all 14 give 15. The tests
 * cover filters, paging, sorting, opening an item, the insert notice for a next page, and the
 * filter dialog's category spinners across an activity recreation.
 */
package jp.sellevio.m.groupapp.view.item;

import static jp.sellevio.m.groupapp.view.top.Screens.content;
import static jp.sellevio.m.groupapp.view.top.Screens.idle;
import static jp.sellevio.m.groupapp.view.top.Screens.startedOne;
import static jp.sellevio.m.groupapp.view.top.Screens.startMain;
import static jp.sellevio.m.groupapp.view.top.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.event.Events;
import jp.sellevio.m.groupapp.eventbus.RxBusProvider;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSearchFragmentTest {

    private static String header(View page) {
        RecyclerView list = page.findViewById(R.id.search_items_recycler_view);
        // Null when no row is laid out yet or the first row has no count view, so header returns
        // an empty string instead of throwing while results load.
        TextView count = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.item_count);
        return count == null ? "" : count.getText().toString();
    }

    /** Searches with the filter dialog and waits for the count it should show. */
    private static void search(ItemSearchFragment fragment, String keyword, int gender, boolean clear, String count) {
        fragment.getView().findViewById(R.id.btn_search_item).performClick();
        idle();
        // The dialog is a support DialogFragment in the fragment's child manager under the tag
        // Item Search.
        View dialog = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Item Search")).getView();
        // Without clear the dialog keeps the earlier choices, which is how the first search stays
        // within the brand.
        if (clear) {
            dialog.findViewById(R.id.btn_clear).performClick();
        }
        ((EditText) dialog.findViewById(R.id.edt_keyword)).setText(keyword);
        ((Spinner) dialog.findViewById(R.id.spi_gender)).setSelection(gender);
        dialog.findViewById(R.id.btn_search).performClick();
        // fragment.getView() is read on each poll, so the wait follows the fragment's current
        // view.
        waitUntil(count, () -> header(fragment.getView()).equals(count));
    }

    /**
     * Item search as MainActivity opens it from OnReplaceFragmentEvent: a brand's items, then the
     * filter dialog (keyword + gender within the brand; cleared: all items), the next page at the
     * bottom of the list, the sale filter, the cheapest first, a tap on an item, and a keyword
     * nothing matches.
     */
    @Test
    public void itemSearchFiltersPagesAndOpensItems() {
        MainActivity activity = startMain(null);
        // The Params carry B001 and NorthPeak; the condition label then shows NorthPeak.
        RxBusProvider.INSTANCE.getInstance().post(new Events.OnReplaceFragmentEvent(ItemSearchFragment.name,
                new ItemSearchFragment.Params("", "", "", "B001", "NorthPeak"), false));
        idle();
        ItemSearchFragment fragment = (ItemSearchFragment) content(activity);
        View page = fragment.getView();
        RecyclerView list = page.findViewById(R.id.search_items_recycler_view);
        waitUntil("the brand's items", () -> list.getChildCount() > 0 && header(page).equals("商品数：6件"));
        assertEquals("NorthPeak", ((TextView) page.findViewById(R.id.search_condition)).getText().toString());

        // Keyword シューズ with gender entry 2 within brand B001: 2 of its 6 items, and the keyword
        // replaces the brand name in the label.
        search(fragment, "シューズ", 2, false, "商品数：2件");
        assertEquals("シューズ", ((TextView) page.findViewById(R.id.search_condition)).getText().toString());
        assertEquals("トレッキングシューズ レディース", ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());

        // Cleared, the search drops the brand too: 14 items, the first 10 plus the header making
        // 11 rows.
        search(fragment, "", 0, true, "商品数：14件");
        assertEquals(11, list.getAdapter().getItemCount());
        // Scrolling far past the end reaches the bottom, which asks for the next page: 11 + the 4
        // remaining = 15.
        list.scrollBy(0, 100000);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 15);

        page.findViewById(R.id.btn_item_sales).performClick();
        waitUntil("the sale items", () -> header(page).equals("商品数：7件"));
        // All 7 sale items fit in one page, so the adapter holds them plus the header: 8.
        assertEquals(8, list.getAdapter().getItemCount());
        ((Spinner) page.findViewById(R.id.spi_sort)).setSelection(2);
        waitUntil("the cheapest first", () -> list.getChildCount() > 1
                && ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString().equals("ゴルフグローブ レディース"));

        // Row 1 is the first item under the header, the cheapest sale item, and it opens I0003's
        // page.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("http://127.0.0.1:18080/web/item/I0003", startedOne().getStringExtra("url"));

        search(fragment, "存在しない商品", 0, false, "商品数：0件");
        // With no match only the header row remains.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Item search over all items, its first page shown. */
    private static ItemSearchFragment allItems(MainActivity activity) {
        RxBusProvider.INSTANCE.getInstance().post(new Events.OnReplaceFragmentEvent(ItemSearchFragment.name,
                new ItemSearchFragment.Params(), false));
        idle();
        ItemSearchFragment fragment = (ItemSearchFragment) content(activity);
        waitUntil("all items", () -> header(fragment.getView()).equals("商品数：14件"));
        return fragment;
    }

    /** The list hears that the next page goes in after the rows shown, the header included. */
    @Test
    public void theNextPageGoesInAfterTheRowsShown() {
        ItemSearchFragment fragment = allItems(startMain(null));
        RecyclerView list = fragment.getView().findViewById(R.id.search_items_recycler_view);
        List<String> told = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("inserted " + start + "+" + count);
            }
        });
        // Only the 4 second-page items are reported, inserted at position 11, right after the
        // header and the first 10.
        list.scrollBy(0, 100000);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 15);
        assertEquals(Arrays.asList("inserted 11+4"), told);
    }

    /** A parent category offers its own children and the search takes the child chosen; the dialog works again after a rotation. */
    @Test
    public void theFilterDialogOffersTheParentsChildrenAndWorksAfterARotation() {
        ItemSearchFragment fragment = allItems(startMain(null));
        fragment.getView().findViewById(R.id.btn_search_item).performClick();
        idle();
        View dialog = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("Item Search")).getView();
        ((Spinner) dialog.findViewById(R.id.spi_parent_category_cd)).setSelection(1);
        idle();
        Spinner children = dialog.findViewById(R.id.spi_child_category_cd);
        assertEquals(Arrays.asList("クラブ", "ボール", "グローブ"), Arrays.asList(children.getAdapter().getItem(0),
                children.getAdapter().getItem(1), children.getAdapter().getItem(2)));
        // Entry 1, ボール, narrows the search to the single golf-ball item.
        children.setSelection(1);
        dialog.findViewById(R.id.btn_search).performClick();
        waitUntil("the golf balls", () -> header(fragment.getView()).equals("商品数：1件"));

        // The dialog is opened before the recreation so that it is restored with the new activity
        // and found in the new fragment's child manager.
        fragment.getView().findViewById(R.id.btn_search_item).performClick();
        idle();
        ItemSearchFragment again = (ItemSearchFragment) content(Screens.main().recreate().get());
        ItemsAdapter items = (ItemsAdapter) ((RecyclerView) again.getView().findViewById(R.id.search_items_recycler_view)).getAdapter();
        // After recreation the total is back to all 14 items, not the golf-ball result.
        waitUntil("all items", () -> items.getItemAllCount() == 14);
        dialog = ((DialogFragment) again.getChildFragmentManager().findFragmentByTag("Item Search")).getView();
        dialog.findViewById(R.id.btn_clear).performClick();
        idle();
        ((EditText) dialog.findViewById(R.id.edt_keyword)).setText("シューズ");
        dialog.findViewById(R.id.btn_search).performClick();
        // The restored dialog still searches: シューズ over all items gives 4, against 2 within the
        // brand for gender entry 2.
        waitUntil("the shoes", () -> items.getItemAllCount() == 4);
    }
}
