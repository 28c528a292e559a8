/*
 * Two accounts take turns in one Robolectric run. The sharer writes a growth-diary entry through
 * the screens, shares it in full and signs out. The viewer then signs in, finds the entry in the
 * public feed on the right day of age, reports it and blocks the baby. Each dialog is read from
 * ShadowDialog right after the tap that opens it, so the steps must keep their order. loaded waits
 * on whichever dialog is latest. itemMenu finds a feed row by its text and clicks a popup menu
 * item by its label.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Public growth diaries: an entry shared by one account, in another account's feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicDiaryTest {

    @Test
    public void anEntrySharedByAnotherAccountShowsInTheFeedAndCanBeReportedAndBlocked() {
        Host.aboutNoon();
        String viewer = Accounts.newEmail("viewer");
        // Ivo is 35 days old, and the feed first opens at that age. The later assertions depend on
        // this, so changing 35 changes which day the feed shows first.
        Accounts.createWithBaby(viewer, "Ivo", 35);

        // The other account writes an entry and shares it in full.
        Host sharer = new Host();
        // The sharing account and its baby Sunny come from Accounts.mainScreen. The entry is
        // started from the diary screen's add button.
        Host.tap(sharer.openFromDrawer(Accounts.mainScreen(sharer, "Sunny"), R.id.nav_diary, GrowthDiaryActivity.class)
                .findViewById(R.id.btAddGrowthDiary));
        GrowthEdit edit = sharer.waitFor(GrowthEdit.class);
        ((EditText) edit.findViewById(R.id.etWeight)).setText("9.5");
        ((EditText) edit.findViewById(R.id.etGrowth)).setText("Sunny rolls over");
        // The sharing setting opens a scope list, and its first item is chosen. A policy dialog
        // must then be accepted before the setting takes effect.
        Host.tap(edit.findViewById(R.id.slShared).findViewById(R.id.tvSetting));
        AlertDialog scope = (AlertDialog) ShadowDialog.getLatestDialog();
        scope.getListView().performItemClick(null, 0, 0);
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(policy.getButton(DialogInterface.BUTTON_POSITIVE));
        Host.tap(edit.findViewById(R.id.btSave));
        GrowthDiaryActivity list = sharer.waitFor(GrowthDiaryActivity.class);
        // The shared_full label appears in the sharer's list once the entry is saved. Waiting for
        // it before signing out keeps the viewer from searching too early.
        Host.waitUntil("the shared entry", () -> Host.texts(list).contains(list.getString(R.string.shared_full)));
        Accounts.signOut();

        Host host = new Host();
        // The viewer signs in from the start screen, then opens the feed from the drawer's public
        // diaries item.
        GrowthShared feed = host.openFromDrawer(Accounts.signInFromStart(host, viewer), R.id.public_diaries, GrowthShared.class);
        RecyclerView entries = feed.findViewById(R.id.svGrowthData);
        // The feed opens at Ivo's day of age, 35; Sunny's entry shows at Sunny's, 30 (the birth day being day 0).
        loaded();
        // At day 35, the entry about 30-day-old Sunny is not listed.
        assertFalse(Host.texts(entries).contains("Sunny rolls over"));
        ((EditText) feed.findViewById(R.id.etDays)).setText("30");
        Host.tap(feed.findViewById(R.id.btReload));
        loaded();
        Host.picture(feed, "target/public-feed.png");
        assertTrue(Host.texts(entries).containsAll(Arrays.asList("Sunny rolls over", "Sunny", feed.getString(R.string.n_days, 30))));

        // Reported: a reason, then send.
        itemMenu(entries, "Sunny rolls over", feed.getString(R.string.menu_item_report));
        Dialog report = ShadowDialog.getLatestDialog();
        // The feedAds reason is pressed before sending. The sent report is confirmed only by the
        // latest toast's text.
        Host.press(report.findViewById(R.id.feedAds));
        Host.tap(report.findViewById(R.id.btSendReport));
        Host.waitUntil("the report is sent", () -> feed.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Blocked: the baby's entries leave the feed.
        itemMenu(entries, "Sunny rolls over", feed.getString(R.string.tr_community_blockBaby_alertTitle));
        // Blocking shows two dialogs in turn: a confirmation, then a completion message. Each one
        // is closed with its btOk_button.
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button));
        Host.waitUntil("the block is confirmed", () -> Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(feed.getString(R.string.tr_community_blockBaby_alertComplete)));
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button));
        // The feed still holds day 30 here, so the entry's absence after the reload comes from the
        // block.
        Host.tap(feed.findViewById(R.id.btReload));
        loaded();
        assertFalse(Host.texts(entries).contains("Sunny rolls over"));
    }

    /** Waits until the feed's loading dialog closes. */
    private static void loaded() {
        // The latest dialog is captured at call time. This must therefore be called right after
        // the action that shows the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        Host.waitUntil("the feed", () -> !loading.isShowing());
    }

    /** Taps the menu button of the feed entry with the text, then the menu's item. */
    private static void itemMenu(RecyclerView entries, String text, String item) {
        View row = null;
        // Only the RecyclerView's current children are searched. If several rows hold the text,
        // the last one wins.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (Host.texts(entries.getChildAt(i)).contains(text)) {
                row = entries.getChildAt(i);
            }
        }
        // The searched text serves as the assertion message, so a failure names the missing entry.
        assertNotNull(text, row);
        Host.tap(row.findViewById(R.id.ibGrowthItemMenu));
        // The item menu is a PopupWindow, taken from the application shadow's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = Host.find(popup.getContentView(), ListView.class);
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are matched by their string form against the label.
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                menu.performItemClick(null, i, adapter.getItemId(i));
                Host.run(100);
                return;
            }
        }
        // This is reached only when no menu item's string matches the label.
        throw new AssertionError("no menu item " + item);
    }
}
