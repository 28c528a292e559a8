/*
 * Creates four records from the main screen's quick-add buttons: three diapers and a bath, with
 * memos "rash cream", "cream bath", "more cream" (two days back) and "dry". It then searches four
 * times, each run going search screen → results screen → "search again" back to the search screen.
 * The Diaper type picked in the first run and the keyword of an earlier run stay on the search
 * screen, which is why the second run finds "cream" memos without setting the keyword. Each check
 * reads the texts of the laid-out results.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static obvetra.application.evvolin.RecordScreens.*;
import static org.junit.Assert.*;

/**
 * The record search from the main screen's menu: record types picked on the button list, a
 * keyword and a day range; the server finds the records and the results show them by day.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void theSearchFindsRecordsByKeywordAndTypeOverTheRangeAndSaysWhenNoneMatch() {
        // Today's records stay today's while the test runs.
        Host.aboutNoon();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ari");
        // addWithMemo edits row 0 right after the quick-add tap, so each new record must show
        // first on the main list.
        addWithMemo(host, main, "diaper", "rash cream", 0);
        addWithMemo(host, main, "bath", "cream bath", 0);
        addWithMemo(host, main, "diaper", "more cream", 2);
        addWithMemo(host, main, "diaper", "dry", 0);
        // The search is answered by the server, so all four records must be uploaded first.
        waitUntilUploaded(main);

        Host.menu(main, R.id.records_menu_search);
        SearchRecordActivity search = host.waitFor(SearchRecordActivity.class);
        // The search button stays disabled until at least one record type is picked.
        assertFalse("no type is chosen yet", search.findViewById(R.id.btSearchRecord).isEnabled());
        Host.tap(search.findViewById(R.id.btSelectRecordType));
        DailyItemReorderActivity types = host.waitFor(DailyItemReorderActivity.class);
        ListView list = types.findViewById(R.id.listView);
        Host.layout(list);
        // Only laid-out children are counted, so the Diaper row must be within the rows the layout
        // produced; tapping its image selects the type.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains("Diaper")) {
                Host.tap(list.getChildAt(i).findViewById(R.id.item_img));
            }
        }
        // Saving returns to the search screen, whose summary then counts the picked types: one
        // here.
        Host.menu(types, R.id.ID_SAVE);
        search = host.waitFor(SearchRecordActivity.class);
        assertTrue(Host.texts(search).contains("1 types selected"));

        // Today only: the bath has another type, the older diaper lies before the range.
        ((EditText) search.findViewById(R.id.etSearchKeyword)).setText("cream");
        Host.tap(search.findViewById(R.id.btSearchRecord));
        SearchRecordResultActivity result = host.waitFor(SearchRecordResultActivity.class);
        List<String> found = results(result);
        assertTrue(found.toString(), found.contains("rash cream"));
        // "more cream" lies two days back, "cream bath" is a bath, and "dry" lacks the keyword.
        assertFalse(found.toString(), found.contains("more cream") || found.contains("cream bath") || found.contains("dry"));

        // From three days ago: both diapers, the newer day first.
        Host.tap(result.findViewById(R.id.btSearchAgain));
        search = host.waitFor(SearchRecordActivity.class);
        Host.tap(search.findViewById(R.id.tvStartDate));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -3);
        Host.pickDate(start);
        Host.tap(search.findViewById(R.id.btSearchRecord));
        result = host.waitFor(SearchRecordResultActivity.class);
        found = results(result);
        // indexOf gives -1 for a missing text, so "more cream" absent makes 0 < -1 false; both
        // must be present with today's record listed first.
        assertTrue(found.toString(), found.indexOf("rash cream") >= 0 && found.indexOf("rash cream") < found.indexOf("more cream"));
        assertFalse(found.toString(), found.contains("cream bath") || found.contains("dry"));

        Host.tap(result.findViewById(R.id.btSearchAgain));
        search = host.waitFor(SearchRecordActivity.class);
        ((EditText) search.findViewById(R.id.etSearchKeyword)).setText("zebra");
        Host.tap(search.findViewById(R.id.btSearchRecord));
        result = host.waitFor(SearchRecordResultActivity.class);
        // With no match, the results screen shows the no-match message as a text instead of rows.
        assertTrue(results(result).toString(), results(result).contains("No records match the search."));

        // An end day before the start day: the search covers that whole day.
        Host.tap(result.findViewById(R.id.btSearchAgain));
        search = host.waitFor(SearchRecordActivity.class);
        ((EditText) search.findViewById(R.id.etSearchKeyword)).setText("cream");
        Host.tap(search.findViewById(R.id.tvStartDate));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Host.pickDate(yesterday);
        Host.tap(search.findViewById(R.id.tvEndDate));
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        Host.pickDate(twoDaysAgo);
        Host.tap(search.findViewById(R.id.btSearchRecord));
        found = results(host.waitFor(SearchRecordResultActivity.class));
        // Start yesterday, end two days ago: the record from two days back is found, today's "rash
        // cream" is not.
        assertTrue(found.toString(), found.contains("more cream"));
        assertFalse(found.toString(), found.contains("rash cream"));
    }

    /** Adds a record with a quick-add button and gives it a memo, moved the given days back. */
    private static void addWithMemo(Host host, EvvoLin main, String type, String memo, int daysBack) {
        Host.tap(quickAddButton(main, type));
        EvvoLinEditActivity editor = openRow(host, main, 0);
        ((EditText) editor.findViewById(R.id.etMemo)).setText(memo);
        // Only a record moved back opens the date dialog; a zero keeps the date the quick-add gave
        // it.
        if (daysBack > 0) {
            Host.tap(editor.findViewById(R.id.records_edit_start_time).findViewById(R.id.tvDate));
            Dialog dialog = ShadowDialog.getLatestDialog();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -daysBack);
            ((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            // Calendar.MONTH and DatePicker both count months from zero, so the values go through
            // unchanged.
            Host.tap(dialog.findViewById(R.id.btOk_button));
        }
        Host.tap(editor.findViewById(R.id.btSave));
        // Waits for the main screen so the next add starts from there.
        host.waitFor(EvvoLin.class);
    }

    private static List<String> results(SearchRecordResultActivity result) {
        // Lays out the result list so its rows exist; the texts are then taken from the whole
        // activity, not just the list.
        Host.layout(result.findViewById(R.id.search_result_list));
        return Host.texts(result);
    }
}
