/*
 * Robolectric tests work the day's records on the main screen through the RecordScreens helpers.
 * Those helpers pick quick-add buttons by type, read rows newest first, open the editor by row and
 * read the last-event strip. Each edit ends with a save and waitFor(EvvoLin.class) before the rows
 * are read again. The checks compare shown English texts such as "Pee", "Formula", "4.0fl oz" and
 * "45 min", and stored fields read from the database. The last test reorders and hides buttons on
 * DailyItemReorderActivity and compares the main screen's button titles before and after.
 */
package obvetra.application.evvolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.data.DailyRecordItem;

import static obvetra.application.evvolin.RecordScreens.*;
import static org.junit.Assert.*;

/**
 * The day's records on the main screen: adding each kind from the quick-add buttons and the
 * editor, editing and deleting, the editor's alarm button, and the button order.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Test
    public void aRecordOfEachKindIsAddedFromTheQuickAddButtonsAndTheEditor() {
        // This runs before any record is made. The sleep step relies on the time, since at noon
        // the sleep button records a nap.
        Host.aboutNoon();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ari");
        assertEquals(0, rows(main).size());
        assertTrue(Host.texts(main).contains("No data"));
        // Each strip item is its texts joined with " | ". The three items appear in the order
        // diaper, feedings, sleep.
        assertEquals("[Diaper | No records, Last two feedings | No records, Sleep | No records]", lastEvents(main).toString());

        // A short press records the diaper type for short presses, a long press the other one.
        Host.tap(quickAddButton(main, "diaper"));
        // Rows are newest first, so row 0 is the record just added.
        assertTrue(rows(main).get(0).contains("Pee"));
        longPress(quickAddButton(main, "diaper"));
        assertTrue(rows(main).get(0).contains("Poo"));
        assertTrue(lastEvents(main).get(0), lastEvents(main).get(0).startsWith("Diaper | Poo | "));

        // A feed with its amount.
        Host.tap(quickAddButton(main, "dried_milk"));
        // Row 0 is the formula record that was just added.
        EvvoLinEditActivity editor = openRow(host, main, 0);
        ((EditText) editor.findViewById(R.id.records_edit_dried_milk_amount).findViewById(R.id.etAmount)).setText("4");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // The typed amount 4 is shown as "4.0fl oz".
        assertTrue(rows(main).get(0).toString(), rows(main).get(0).containsAll(List.of("Formula", "4.0fl oz")));
        assertTrue(lastEvents(main).get(1), lastEvents(main).get(1).startsWith("Last two feedings | Formula | "));

        // Sleep with its start an hour earlier and its end 45 minutes after that; at noon the
        // quick-add button records a nap, which the editor's Night button makes a night sleep.
        Host.tap(quickAddButton(main, "sleep"));
        // The sleep's start time is captured before the edit, and the end time below is derived
        // from it.
        long added = record(main, rowOf(main, "sleep")).getMillis();
        assertTrue(lastEvents(main).get(2), lastEvents(main).get(2).startsWith("Sleep | Nap | "));
        editor = openRow(host, main, rowOf(main, "sleep"));
        // Worked through: the start becomes added - 60 min and the end is set to added - 15 min.
        // That gives the 45 min duration, and with the clock still near added, "15 min ago".
        Host.tap(editor.findViewById(R.id.btStartTimeMinusLarge));
        Host.tap(editor.findViewById(R.id.rbNightSleep));
        // The not-set end time row opens a time dialog, which is read right after the tap.
        Host.tap(editor.findViewById(R.id.lyNotSetEndTime));
        Dialog endDialog = ShadowDialog.getLatestDialog();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(added - 15 * 60000L);
        TimePicker picker = endDialog.findViewById(R.id.TimePicker);
        // Only the hour and minute of the end are set on the picker.
        picker.setHour(end.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(end.get(Calendar.MINUTE));
        Host.tap(endDialog.findViewById(R.id.btOk_button));
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        List<String> sleepRow = rows(main).get(rowOf(main, "sleep"));
        assertTrue(sleepRow.toString(), sleepRow.contains("45 min") && sleepRow.stream().anyMatch(text -> text.startsWith("~ ")));
        assertTrue(lastEvents(main).get(2), lastEvents(main).get(2).startsWith("Sleep | Sleep | 15 min ago"));

        // A hospital visit with its kind.
        Host.tap(quickAddButton(main, "hospital"));
        editor = openRow(host, main, rowOf(main, "hospital"));
        Host.tap(editor.findViewById(R.id.rbDisease));
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        assertTrue(rows(main).toString(), rows(main).get(rowOf(main, "hospital")).contains("Illness"));
        // The five rows are pee, poo, formula, sleep and hospital.
        assertEquals(5, rows(main).size());

        // The day before has none; a tap on the date comes back to today.
        Host.tap(main.findViewById(R.id.ibPrevDay));
        assertEquals(0, rows(main).size());
        assertTrue(Host.texts(main).contains("No data"));
        Host.tap(main.findViewById(R.id.tvDate));
        assertEquals(5, rows(main).size());
    }

    @Test
    public void aRecordIsEditedAndAnotherDeleted() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Bo");
        Host.tap(quickAddButton(main, "bath"));
        Host.tap(quickAddButton(main, "diaper"));

        // Row 0 is the diaper, because it was added after the bath.
        EvvoLinEditActivity editor = openRow(host, main, 0);
        Host.tap(editor.findViewById(R.id.rbPoo));
        ((EditText) editor.findViewById(R.id.etMemo)).setText("after the walk");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        assertTrue(rows(main).get(0).toString(), rows(main).get(0).containsAll(List.of("Poo", "after the walk")));
        assertTrue(lastEvents(main).get(0), lastEvents(main).get(0).startsWith("Diaper | Poo | "));

        // Row 1 is the bath. The confirmation's text names the record type.
        editor = openRow(host, main, 1);
        Host.tap(editor.findViewById(R.id.btDelete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("Delete Bath?"));
        // The positive button confirms the delete, and the editor returns to the main screen.
        Host.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        host.waitFor(EvvoLin.class);
        assertEquals(1, rows(main).size());
        assertTrue(rows(main).get(0).contains("Poo"));
    }

    @Test
    public void aPumpingMovedFromBothAtOnceToOneSideKeepsThatSide() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Eun");
        Host.tap(quickAddButton(main, "pumping"));
        EvvoLinEditActivity editor = openRow(host, main, 0);
        View spent = editor.findViewById(R.id.records_edit_mother_milk_spent_time);
        // The side goes Both, then the at-once switch is pressed, then Left. The stored position
        // must be "L".
        Host.tap(spent.findViewById(R.id.rbBoth));
        Host.press(spent.findViewById(R.id.swBothAtOnce));
        Host.tap(spent.findViewById(R.id.rbLeft));
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        assertEquals("L", record(main, 0).getPosition());
    }

    @Test
    public void theEditorsAlarmButtonOpensTheAlarmAtTheNextFeeding() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Cy");
        Host.tap(quickAddButton(main, "dried_milk"));
        EvvoLinEditActivity editor = openRow(host, main, 0);
        // The editor's intent carries the record as the serializable extra "DailyRecordItem". Its
        // time is the base for the expected alarm.
        DailyRecordItem feed = (DailyRecordItem) editor.getIntent().getSerializableExtra("DailyRecordItem");
        Host.tap(editor.findViewById(R.id.records_edit_dried_milk_amount).findViewById(R.id.btAddAlarm));
        AlarmMain alarm = host.waitFor(AlarmMain.class);
        // Formula every 120 + 1.025 * age minutes; the app counts the day of birth as day 1, so a
        // baby born 30 days ago is in day 31.
        long recommended = feed.getMillis() + (long) (151.775 * 60000);
        assertEquals(recommended, ((DateTimePicker) alarm.findViewById(R.id.DateTimePicker)).getTimeInMillis());
    }

    @Test
    public void buttonsReorderedAndHiddenInTheirSettingsShowSoOnTheMainScreen() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Di");
        List<String> before = buttonTitles(main);
        // The last quick-add button is Settings, and tapping it opens the reorder screen.
        assertEquals("Settings", before.get(before.size() - 1));
        Host.tap(quickAddButtons(main).get(before.size() - 1));

        DailyItemReorderActivity order = host.waitFor(DailyItemReorderActivity.class);
        DragSortListView list = order.findViewById(R.id.listView);
        Host.layout(list);
        // Titles are read from the laid-out rows in display order, so the indexes match moveItem's
        // positions.
        List<String> shownInOrder = titles(list);
        // Sleep is dragged to the top, and the diaper's icon hides its button.
        list.moveItem(shownInOrder.indexOf("Sleep"), 0);
        // The list is laid out again, so its children follow the new order before Diaper's row is
        // looked up.
        Host.layout(list);
        Host.tap(list.getChildAt(titles(list).indexOf("Diaper")).findViewById(R.id.item_img));
        Host.menu(order, R.id.ID_SAVE);
        host.waitFor(EvvoLin.class);

        // The expected list is derived from before, with Sleep moved to the front and Diaper
        // removed. For example, [Diaper, Formula, Sleep, Settings] becomes [Sleep, Formula,
        // Settings].
        List<String> expected = new ArrayList<>(before);
        expected.remove("Sleep");
        expected.add(0, "Sleep");
        expected.remove("Diaper");
        assertEquals(expected, buttonTitles(main));
    }

    private static List<String> buttonTitles(EvvoLin main) {
        List<String> titles = new ArrayList<>();
        for (View button : quickAddButtons(main)) {
            // The first text of each button is taken as its title.
            titles.add(Host.texts(button).get(0));
        }
        return titles;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the list's current children are read, with the first text of each row as its
            // title.
            titles.add(Host.texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }
}
