/*
 * Robolectric tests drive the quick note through its dialog and the main screen's
 * records_quick_note view. Each test reads the dialog from ShadowDialog right after the menu item
 * or tap that opens it. save fills the note field, taps save and waits until the dialog closes, so
 * the view can be checked straight after. One test covers creating, editing and deleting a note.
 * The other shows that the dialog's show-on-main button hides and restores the view while the text
 * is kept.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static obvetra.application.evvolin.RecordScreens.*;
import static org.junit.Assert.*;

/** The quick note: written from the main screen's menu, shown above the day's list, edited, hidden and deleted. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteTest {
    @Test
    public void aQuickNoteIsCreatedEditedAndDeleted() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ari");
        TextView shown = main.findViewById(R.id.records_quick_note);
        // With no note, the view takes no space on the main screen.
        assertEquals(View.GONE, shown.getVisibility());

        Host.menu(main, R.id.records_menu_quick_note);
        save(ShadowDialog.getLatestDialog(), "Vitamin D at breakfast");
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Vitamin D at breakfast", shown.getText().toString());

        // Tapping the shown note reopens the dialog with the current text in it.
        Host.tap(shown);
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("Vitamin D at breakfast", ((EditText) note.findViewById(R.id.etNote)).getText().toString());
        save(note, "Vitamin D at lunch");
        assertEquals("Vitamin D at lunch", shown.getText().toString());

        // Delete empties the note, and saving the empty note deletes it.
        Host.tap(shown);
        Dialog delete = ShadowDialog.getLatestDialog();
        // Delete asks for confirmation first. After OK, the field is empty but the dialog stays
        // open.
        Host.tap(delete.findViewById(R.id.btDelete));
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button));
        assertEquals("", ((EditText) delete.findViewById(R.id.etNote)).getText().toString());
        Host.tap(delete.findViewById(R.id.btSave));
        // Both conditions are awaited: the dialog closing and the main screen's view being gone.
        Host.waitUntil("the note to go", () -> !delete.isShowing() && shown.getVisibility() == View.GONE);

        // A new note starts empty again, with the writing tip.
        Host.menu(main, R.id.records_menu_quick_note);
        // After a delete, the field holds the default tip text rather than being blank.
        assertEquals(main.getString(R.string.tr_quickNote_defaultTipText),
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNote)).getText().toString());
    }

    @Test
    public void aNoteHiddenFromTheMainScreenStaysInTheDialog() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Bo");
        TextView shown = main.findViewById(R.id.records_quick_note);
        Host.menu(main, R.id.records_menu_quick_note);
        save(ShadowDialog.getLatestDialog(), "Doctor on Friday");
        Host.tap(shown);
        Dialog note = ShadowDialog.getLatestDialog();
        // The first tap on btViewOnMain hides the note from the main screen. The tap after
        // reopening shows it again with the same text.
        Host.tap(note.findViewById(R.id.btViewOnMain));
        assertEquals(View.GONE, shown.getVisibility());
        // btBack closes the dialog without any save.
        Host.tap(note.findViewById(R.id.btBack));
        assertFalse(note.isShowing());

        Host.menu(main, R.id.records_menu_quick_note);
        note = ShadowDialog.getLatestDialog();
        assertEquals("Doctor on Friday", ((EditText) note.findViewById(R.id.etNote)).getText().toString());
        Host.tap(note.findViewById(R.id.btViewOnMain));
        assertEquals("Doctor on Friday", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
    }

    private static void save(Dialog note, String text) {
        ((EditText) note.findViewById(R.id.etNote)).setText(text);
        Host.tap(note.findViewById(R.id.btSave));
        Host.waitUntil("the note to be saved", () -> !note.isShowing());
    }
}
