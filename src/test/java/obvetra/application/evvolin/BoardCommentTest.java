/*
 * Drives the board's comment features through ThreadActivity. Each test first writes a thread with
 * BoardSteps.threadOf under another account, then opens the board as a new account and opens the
 * thread under Talk. Results arrive after server calls, so each tap is followed by Host.waitUntil
 * or waitForText, and the next step starts only once its text or dialog is shown. Results are
 * checked on screen, in toasts, and, for deletion and reports, in the collections returned by
 * Host.serverKept.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static obvetra.application.evvolin.BoardSteps.commentMenu;
import static obvetra.application.evvolin.BoardSteps.layoutAtWindowSize;
import static obvetra.application.evvolin.BoardSteps.openBoard;
import static obvetra.application.evvolin.BoardSteps.openBoardFrom;
import static obvetra.application.evvolin.BoardSteps.openThread;
import static obvetra.application.evvolin.BoardSteps.shownDialog;
import static obvetra.application.evvolin.BoardSteps.showTag;
import static obvetra.application.evvolin.BoardSteps.str;
import static obvetra.application.evvolin.BoardSteps.textView;
import static obvetra.application.evvolin.BoardSteps.threadOf;
import static obvetra.application.evvolin.BoardSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A thread's comments, replies, edits, deletion and reports on the community board, from the main
 * screen's drawer against the stand-in server. The threads are written in Talk by other accounts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardCommentTest {

    @Test
    public void aReplyToACommentShowsInTheReplyDialog() {
        // The nanoTime suffix makes the title unique, so openThread and waitForText, which match
        // exact text, find this test's thread and no earlier one.
        String title = "Bath time " + System.nanoTime();
        threadOf(Accounts.newEmail("writer"), "talk", title, "Warm or cool water?");

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Cy");
        showTag(board, "Talk");
        openThread(board, title);

        commentMenu(board, "Warm or cool water?", R.id.btReply);
        // shownDialog returns the newest dialog still showing; the reply dialog quotes the parent
        // comment it answers.
        Dialog reply = shownDialog();
        assertTrue(Host.texts(reply.getWindow().getDecorView()).contains("Warm or cool water?"));
        ((EditText) reply.findViewById(R.id.etReply)).setText("Just warm");
        Host.tap(reply.findViewById(R.id.btSend));
        // The dialog closing marks the send as finished; the reply is then awaited in the thread
        // itself.
        Host.waitUntil("the reply is sent", () -> !reply.isShowing());
        waitForText(board, "Just warm");

        commentMenu(board, "Warm or cool water?", R.id.btReply);
        // The reply dialog is opened again so it lists the parent comment together with the reply
        // just sent.
        View again = shownDialog().getWindow().getDecorView();
        // The dialog is laid out first so its list makes rows for the texts read below.
        layoutAtWindowSize(again);
        List<String> shown = Host.texts(again);
        // Host.texts follows view order, so the parent's index before the reply's means the parent
        // is shown first; the list's string is the failure message.
        assertTrue(shown.toString(), shown.indexOf("Warm or cool water?") < shown.indexOf("Just warm"));
        // The reply's writer is shown as "Parent of" followed by the baby name given to openBoard.
        assertTrue(shown.toString(), shown.contains("Parent of Cy"));
    }

    @Test
    public void editingAndDeletingACommentAndAThreadWork() {
        String email = Accounts.newEmail("owner");
        String title = "Stroller " + System.nanoTime();
        String threadId = threadOf(email, "talk", title);

        Host host = new Host();
        // Here the thread's own writer signs in through the screens, so the comment and thread
        // being edited and removed are theirs.
        ThreadActivity board = openBoardFrom(host, Accounts.signInFromStart(host, email));
        showTag(board, "Talk");
        ThreadDetailFragment detail = openThread(board, title);

        ((EditText) detail.getView().findViewById(R.id.etReply)).setText("Which one is light?");
        // The first comment is written in the thread's own write box, not in a dialog.
        Host.tap(detail.getView().findViewById(R.id.btSend));
        waitForText(board, "Which one is light?");

        commentMenu(board, "Which one is light?", R.id.btEdit);
        Dialog edit = shownDialog();
        ((EditText) edit.findViewById(R.id.etReply)).setText("Which one folds small?");
        Host.tap(edit.findViewById(R.id.btSend));
        waitForText(board, "Which one folds small?");
        // The toast is read only after the edited text shows, so it belongs to the edit.
        assertEquals(str(R.string.thread_comment_edit_completed), ShadowToast.getTextOfLatestToast());

        commentMenu(board, "Which one folds small?", R.id.btDelete);
        // Delete asks for confirmation; btOk_button confirms it.
        Host.tap(shownDialog().findViewById(R.id.btOk_button));
        // A deleted comment stays in the list, showing the deleted-status text where its content
        // was.
        waitForText(board, str(R.string.thread_comment_status_deleted));
        // Still counted, as the list still shows it.
        assertEquals("Comments 1", ((TextView) detail.getView().findViewById(R.id.cnt_comment)).getText().toString());

        // ID_EDIT in the thread's menu opens ThreadEditActivity, filled with the current title.
        Host.menu(detail, R.id.ID_EDIT);
        ThreadEditActivity editor = host.waitFor(ThreadEditActivity.class);
        EditText titleField = editor.findViewById(R.id.title);
        assertEquals(title, titleField.getText().toString());
        titleField.setText(title + " (light ones)");
        // ID_POST is in the menu of the editor's active fragment; posting returns to
        // ThreadActivity, whose detail then shows the new title.
        Host.menu(editor.getActiveFragment(), R.id.ID_POST);
        host.waitFor(ThreadActivity.class);
        waitForText(board, title + " (light ones)");
        assertEquals(str(R.string.thread_edit_completed), ShadowToast.getTextOfLatestToast());

        Host.menu(detail, R.id.ID_REMOVE);
        Host.tap(shownDialog().findViewById(R.id.btOk_button));
        // Removing the thread brings the list fragment back as the active one.
        Host.waitUntil("the list", () -> board.getActiveFragment() instanceof ThreadListFragment);
        assertEquals(str(R.string.thread_remove_completed), ShadowToast.getTextOfLatestToast());
        layoutAtWindowSize(board.getWindow().getDecorView());
        // The window is laid out first so the RecyclerView makes its rows; otherwise a missing
        // title would prove nothing.
        assertNull(textView(board.getActiveFragment().getView(), title + " (light ones)"));
        Map<String, JsonObject> threads = Host.serverKept("threads");
        // The server keeps the removed thread under its id with deleted set to true.
        assertTrue(threads.get(threadId).get("deleted").getAsBoolean());
    }

    @Test
    public void aReportReachesTheServer() {
        String title = "Buy my stuff " + System.nanoTime();
        String threadId = threadOf(Accounts.newEmail("seller"), "talk", title);

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Dee");
        showTag(board, "Talk");
        ThreadDetailFragment detail = openThread(board, title);

        // ID_REPORT_THREAD opens the report dialog for the whole thread.
        Host.menu(detail, R.id.ID_REPORT_THREAD);
        Dialog report = shownDialog();
        View send = report.findViewById(R.id.btSendReport);
        // Send starts disabled; pressing feedAds picks the Ads reason checked below.
        assertFalse("no reason picked yet", send.isEnabled());
        Host.press(report.findViewById(R.id.feedAds));
        ((EditText) report.findViewById(R.id.etcOpinion)).setText("Selling in every post");
        Host.tap(send);
        // The report_sent toast marks success, and the dialog has closed by then.
        Host.waitUntil("the report", () -> str(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isShowing());

        // The server's reports are copied into a list; the last one is the report this test just
        // sent.
        List<JsonObject> reports = new ArrayList<>(Host.<List<JsonObject>>serverKept("reports"));
        JsonObject sent = reports.get(reports.size() - 1);
        // The report names its kind, the thread's id, the reason picked and the typed note.
        assertEquals("thread", sent.get("report_type").getAsString());
        assertEquals(threadId, sent.get("target_id").getAsString());
        assertEquals("Ads", sent.get("reason_type").getAsString());
        assertEquals("Selling in every post", sent.get("reason_note").getAsString());
    }

    @Test
    public void moreThanTenCommentsOpenInTheFullListWhereOneIsAdded() {
        String title = "Colic " + System.nanoTime();
        // Twelve comments, two more than the ten the thread shows, so two go behind view more.
        String[] comments = new String[12];
        for (int i = 0; i < comments.length; i++) {
            // Comments are named Night 1 to Night 12 in the order they are written.
            comments[i] = "Night " + (i + 1);
        }
        threadOf(Accounts.newEmail("writer"), "talk", title, comments);

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Gus");
        showTag(board, "Talk");
        ThreadDetailFragment detail = openThread(board, title);
        // The thread shows its first ten comments; the rest are behind "view more", with no write box.
        waitForText(board, "Night 10");
        // The remaining count is the total minus the ten shown: 12 - 10 = 2.
        waitForText(board, str(R.string.thread_exist_remain_count, 2));
        assertNull(textView(detail.getView(), "Night 11"));
        // While comments remain hidden the thread has no write box, so the new comment is written
        // in the full list.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.layout_write).getVisibility());
        // The view more bar shows its label and the total, 12.
        assertEquals(Arrays.asList("Comments", "12"), Host.texts(detail.getView().findViewById(R.id.viewMore)));

        Host.tap(detail.getView().findViewById(R.id.viewMore));
        Host.waitUntil("the comments", () -> board.getActiveFragment() instanceof ThreadCommentListFragment);
        ThreadCommentListFragment list = (ThreadCommentListFragment) board.getActiveFragment();
        Toolbar toolbar = list.getView().findViewById(R.id.toolbar);
        // The full list's toolbar title carries the total, 12.
        Host.waitUntil("all comments", () -> str(R.string.thread_comment_list_title, 12).equals(String.valueOf(toolbar.getTitle())));

        // After pressing recent the test waits for Night 12, the last comment written.
        Host.press(list.getView().findViewById(R.id.recent));
        waitForText(board, "Night 12");
        ((EditText) list.getView().findViewById(R.id.etReply)).setText("Night 13");
        Host.tap(list.getView().findViewById(R.id.btSend));
        // The title moving to 13 shows the new comment was counted.
        Host.waitUntil("the new comment", () -> str(R.string.thread_comment_list_title, 13).equals(String.valueOf(toolbar.getTitle())));
        waitForText(board, "Night 13");

        host.back();
        Host.waitUntil("the thread", () -> board.getActiveFragment() == detail);
        // Back in the thread the remaining count follows the new total: 13 - 10 = 3.
        waitForText(board, str(R.string.thread_exist_remain_count, 3));
    }
}
