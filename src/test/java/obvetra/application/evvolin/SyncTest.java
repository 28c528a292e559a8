/*
 * Checks that records saved on one sign-in reach another sign-in of the same account through the
 * server. `onAnotherDevice` signs out through the settings screens, asserts that no local records
 * are left for the baby, and signs in again. The test then compares the new screen's rows with the
 * rows captured before the sign-out. Because the sign-out empties the local records, each test
 * waits with waitUntilUploaded before switching, so anything left unsent cannot hide in the
 * comparison. Other tests seed records straight on the server with `recordOnServer`, or wrap
 * actions in Host.whileServerIsOutOfReach and Host.whileServerWaits to check failures and slow
 * replies.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

import static obvetra.application.evvolin.RecordScreens.*;
import static org.junit.Assert.*;

/**
 * Records go up to the stand-in server and come down on another device of the same account. The
 * other device is this app after its own sign-out, which empties the local records, and a new
 * sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void recordsTheirEditsAndDeletesReachAnotherDevice() {
        Host host = new Host();
        String email = Accounts.newEmail("parent");
        EvvoLin main = Accounts.mainScreen(host, email, "Ari", 30);
        Host.tap(quickAddButton(main, "diaper"));
        Host.tap(quickAddButton(main, "hospital"));
        // Row 0 holds the record added last, here the hospital visit, which is why the checkup
        // option applies.
        EvvoLinEditActivity editor = openRow(host, main, 0);
        Host.tap(editor.findViewById(R.id.rbCheckup));
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        Host.tap(quickAddButton(main, "dried_milk"));
        editor = openRow(host, main, 0);
        ((EditText) editor.findViewById(R.id.records_edit_dried_milk_amount).findViewById(R.id.etAmount)).setText("4");
        ((EditText) editor.findViewById(R.id.etMemo)).setText("new bottle");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // Each row is captured as its list of shown texts; the other sign-in must show the same
        // rows with the same texts in the same order.
        List<List<String>> saved = rows(main);
        assertEquals(3, saved.size());
        Host.menu(main, R.id.records_menu_quick_note);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.etNote)).setText("Doctor on Friday");
        Host.tap(note.findViewById(R.id.btSave));
        // The note dialog closes once the note is saved.
        Host.waitUntil("the note to be saved", () -> !note.isShowing());
        // Everything must be on the server before the sign-out empties the local records.
        waitUntilUploaded(main);

        EvvoLin second = onAnotherDevice(host, main, email);
        Host.waitUntil("the records to come down", () -> rows(second).equals(saved));
        TextView quickNote = second.findViewById(R.id.records_quick_note);
        Host.waitUntil("the quick note to come down", () -> "Doctor on Friday".equals(quickNote.getText().toString()));
        // Only the prefixes are checked, since each summary line ends with a time.
        assertTrue(lastEvents(second).get(0), lastEvents(second).get(0).startsWith("Diaper | Pee | "));
        assertTrue(lastEvents(second).get(1), lastEvents(second).get(1).startsWith("Last two feedings | Formula | "));

        // There the feed is edited and the diaper deleted.
        editor = openRow(host, second, 0);
        ((EditText) editor.findViewById(R.id.records_edit_dried_milk_amount).findViewById(R.id.etAmount)).setText("5");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // Row 2 is the diaper, the first record added, below the feed and the hospital visit.
        editor = openRow(host, second, 2);
        Host.tap(editor.findViewById(R.id.btDelete));
        // The delete asks for confirmation; the positive button confirms it.
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        host.waitFor(EvvoLin.class);
        List<List<String>> changed = rows(second);
        assertEquals(2, changed.size());
        // The 5 typed into the amount field is shown as "5.0fl oz".
        assertTrue(changed.get(0).toString(), changed.get(0).contains("5.0fl oz"));
        waitUntilUploaded(second);

        // A third sign-in checks that both the edit and the delete made on the second one went up.
        EvvoLin third = onAnotherDevice(host, second, email);
        Host.waitUntil("the changes to come down", () -> rows(third).equals(changed));
    }

    @Test
    public void aRecordSavedWhileTheServerIsOutOfReachGoesUpWithTheNextSync() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Bo");
        Host.whileServerIsOutOfReach(() -> {
            Host.tap(quickAddButton(main, "diaper"));
            // Lets 1000 ms pass before the manual sync, which must then fail and show its failure
            // dialog.
            Host.run(1000);
            Host.menu(main, R.id.records_menu_sync);
            Host.waitUntil("the failure to show", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).startsWith("Failed to sync."));
            assertEquals(1, rows(main).size());
            // The record is still marked dirty with 1, so it stays queued for upload.
            assertEquals(1, record(main, 0).getDirty());
        });
        // The failure dialog is an androidx AlertDialog; it is closed only after the block, once
        // the server can be reached again.
        Host.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        syncFromMainScreen(main);
        // After the successful sync the record carries an activity id given by the server.
        assertFalse(record(main, 0).getActivityId().isEmpty());
    }

    @Test
    public void olderRecordsFetchedForOneBabyLeaveTheOtherBabysOlderDaysToBeFetched() {
        Host.aboutNoon();
        // Twins with more records than a sync brings: 50 diapers four days ago, a bath six days ago.
        String email = Accounts.newEmail("twins");
        Accounts.signUp(email, "Parent of twins");
        // Each twin gets 50 diapers, one minute apart from 10:00 four days ago (the last at i =
        // 49, 10:49), and one bath at 10:00 six days ago.
        for (String name : new String[]{"Ari", "Bo"}) {
            String babyId = Accounts.addBaby(Accounts.baby(name, Baby.SEX_TYPE_BOY, 30, 3.4f));
            for (int i = 0; i < 50; i++) {
                recordOnServer(babyId, ActivityRecord.TYPE_DIAPER, daysAgoAtTen(4) + i * 60000L);
            }
            recordOnServer(babyId, ActivityRecord.TYPE_BATH, daysAgoAtTen(6));
        }
        // Signing out and in again makes the app fetch everything from the server.
        Accounts.signOut();
        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        // Which twin is current after the sign-in is not fixed, so the other one is derived from
        // it.
        String first = BabyListManager.getInstance().getCurrentBabyListItem().getBabyName();
        String second = first.equals("Ari") ? "Bo" : "Ari";
        Host.waitUntil("the first sync", () -> ActivityRecordSyncManager.getInstance()
                .getFirstSyncDone(BabyListManager.getInstance().getCurrentBabyId()));
        // The second twin is selected and synced by hand before the day is moved back.
        Accounts.selectBaby(main, second);
        Host.menu(main, R.id.records_menu_sync);
        Host.waitUntil("the sync", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Three days back the second baby's older records are asked for; before they come, the
        // first baby is picked.
        Host.whileServerWaits(() -> {
            for (int day = 0; day < 3; day++) {
                Host.tap(main.findViewById(R.id.ibPrevDay));
            }
            Accounts.selectBaby(main, first);
        });
        waitUntilOlderRecordsLoaded(main);

        // Six days back the first baby's bath is fetched.
        for (int day = 0; day < 6; day++) {
            Host.tap(main.findViewById(R.id.ibPrevDay));
        }
        waitUntilOlderRecordsLoaded(main);
        List<List<String>> bath = rows(main);
        // Exactly one row, the bath, shows that the first twin's older days were still fetched
        // after the second twin's request was cut short.
        assertTrue(bath.toString(), bath.size() == 1 && bath.get(0).contains("Bath"));
    }

    /** A record the family added on another phone. */
    private static void recordOnServer(String babyId, String type, long millis) {
        ActivityRecord record = new ActivityRecord();
        record.setType(type);
        record.setBaby_oid(babyId);
        record.setTemp_id(UUID.randomUUID().toString());
        // The server takes seconds as a double, e.g. 1500 ms gives 1.5.
        record.setStarted_at(millis / 1000.0);
        record.setEnded_at(millis / 1000.0);
        if (ActivityRecord.TYPE_DIAPER.equals(type)) {
            record.setOption(new OptionDiaper());
        }
        // The test stops here if the server refuses the record.
        assertTrue(obvetra.application.evvolin.backend.api.Activity.createActivityRecord(record).isOk());
    }

    /** 10:00 of the day the given number of days before today. */
    private static long daysAgoAtTen(int days) {
        // Local time; adding to the day of the year also crosses a month or year boundary.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Waits until the record list no longer shows that it fetches older records. */
    private static void waitUntilOlderRecordsLoaded(EvvoLin main) {
        ListView list = main.findViewById(R.id.IndexList);
        // The list footer is shown while older records are being fetched.
        Host.waitUntil("the older records", () -> list.findViewById(R.id.layoutFooterLoading).getVisibility() != View.VISIBLE);
    }

    /**
     * Signs out through the account settings (drawer, settings, my account, sign out), which
     * empties the local records, and signs in again from the screen the app then shows.
     */
    private static EvvoLin onAnotherDevice(Host host, EvvoLin main, String email) {
        // Taken before the sign-out, for the emptiness check once it is done.
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        SettingsActivity settings = host.openSettings(main);
        RecyclerView preferences = Host.preferences(settings).getListView();
        // Lays the preference list out so its rows exist as child views before they are searched.
        Host.layout(preferences);
        // Taps each row whose texts include "My account".
        for (int i = 0; i < preferences.getChildCount(); i++) {
            if (Host.texts(preferences.getChildAt(i)).contains("My account")) {
                Host.tap(preferences.getChildAt(i));
            }
        }
        ProfileActivity account = host.waitFor(ProfileActivity.class);
        Host.tap(account.findViewById(R.id.btLogout));
        Dialog ask = ShadowDialog.getLatestDialog();
        Host.tap(ask.findViewById(R.id.btOk));
        // The wait ends on a newer dialog than the confirmation, one that shows and has an OK
        // button: the signed-out notice.
        Host.waitUntil("the signed-out notice", () -> ShadowDialog.getLatestDialog() != ask
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btOk) != null);
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk));
        // Settles on each check; the app may land on either the intro or the login screen.
        Host.waitUntil("the sign-in", () -> {
            host.settle();
            return host.top() instanceof LoginIntroActivity || host.top() instanceof LoginActivity;
        });
        // The cursor over the records stored for the baby must hold none, so the next sign-in can
        // only get them from the server.
        Cursor left = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getCursorAdaptor(babyId, 0, 0).getCursor();
        assertEquals(0, left.getCount());
        left.close();

        Accounts.signIn(Accounts.fromIntroToLoginScreen(host), email, Accounts.PASSWORD);
        return host.waitFor(EvvoLin.class);
    }
}
