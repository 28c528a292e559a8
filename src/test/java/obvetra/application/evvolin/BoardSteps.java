package obvetra.application.evvolin;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Board;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.ui.ToggleButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps on the community board's screens for BoardTest and BoardCommentTest: the way in from the
 * main screen's drawer, the tag strip, rows, menus and dialogs, and threads written by other
 * accounts through the app's own Board calls.
 */
class BoardSteps {

    /**
     * A thread (and its comments, in order) written by a new account through the app's Board
     * calls; the app is signed out again afterwards. Returns the thread's id.
     */
    static String threadOf(String email, String tag, String title, String... comments) {
        signInAsNew(email);
        String id = post(tag, title);
        for (String comment : comments) {
            assertTrue(Board.uploadComment(id, comment).isOk());
        }
        Accounts.signOut();
        return id;
    }

    /** A new account with a baby, signed in through the app's Auth call (no screen). */
    static void signInAsNew(String email) {
        Accounts.createWithBaby(email, "Bo", 40);
        assertTrue(Auth.signInByEmail(email, Accounts.PASSWORD).isOk());
    }

    /** A thread of the signed-in account, through the app's Board call. */
    static String post(String tag, String title) {
        UploadThreadParams params = new UploadThreadParams();
        params.setTitle(title);
        params.setContent("Written about " + title);
        params.setTags(Arrays.asList(tag));
        params.setImages(new Image[0]);
        BackendResult<String> posted = Board.uploadThread(params);
        assertTrue(posted.isOk());
        return posted.getData();
    }

    /** A new account at the main screen, then the board from the drawer. */
    static ThreadActivity openBoard(Host host, String babyName) {
        return openBoardFrom(host, Accounts.mainScreen(host, babyName));
    }

    /** The drawer's board item, then the list once loaded (the first visit's notice closed). */
    static ThreadActivity openBoardFrom(Host host, EvvoLin main) {
        ThreadActivity board = host.openFromDrawer(main, R.id.thread, ThreadActivity.class);
        Host.waitUntil("the board's list", () -> board.findViewById(R.id.waitingLayouyt).getVisibility() != View.VISIBLE);
        Host.closeNotice();
        return board;
    }

    /** Taps the tag strip's button whose label starts so (unless it is the current one) and waits for its list. */
    static void showTag(ThreadActivity board, String label) {
        ViewGroup strip = board.findViewById(R.id.tagGroup);
        ToggleButton button = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            ToggleButton child = (ToggleButton) strip.getChildAt(i);
            if (child.getText().toString().startsWith(label)) {
                button = child;
            }
        }
        assertNotNull("a tag button " + label + " in " + Host.texts(strip), button);
        if (!button.isChecked()) {
            Host.press(button);
        }
        String name = label.replaceAll(" \\(\\d+\\)$", "");
        Host.waitUntil("the list of " + name, () -> name.equals(header(board)));
    }

    /** The list's header: the name of the tag it shows. */
    static String header(ThreadActivity board) {
        layoutAtWindowSize(board.getWindow().getDecorView());
        RecyclerView list = board.findViewById(R.id.recycler_thread);
        if (list == null || list.getChildCount() == 0) {
            return null;
        }
        TextView tag = list.getChildAt(0).findViewById(R.id.tag);
        return tag == null ? null : tag.getText().toString();
    }

    static ThreadDetailFragment openThread(ThreadActivity board, String title) {
        Host.tap(row(waitForText(board, title)));
        Host.waitUntil("the thread", () -> board.getActiveFragment() instanceof ThreadDetailFragment
                && textView(board.getActiveFragment().getView(), title) != null);
        return (ThreadDetailFragment) board.getActiveFragment();
    }

    /** Taps a comment row of the screen on top, then an item of the menu that opens on it. */
    static void commentMenu(ThreadActivity board, String comment, int item) {
        Host.tap(row(waitForText(board, comment)));
        View button = board.findViewById(item);
        assertNotNull("the comment menu", button);
        assertEquals(View.VISIBLE, button.getVisibility());
        Host.tap(button);
    }

    /** The dialog shown last that is still showing, or null. */
    static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Measure and layout at the window's size (480x800 before its first layout), so that
     * RecyclerViews and ListViews make their rows for what is shown.
     */
    static void layoutAtWindowSize(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Waits for the text on the board's screen on top. */
    static TextView waitForText(ThreadActivity board, String text) {
        TextView[] found = new TextView[1];
        Host.waitUntil("\"" + text + "\" on the screen", () -> {
            layoutAtWindowSize(board.getWindow().getDecorView());
            found[0] = textView(board.getActiveFragment().getView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    /** A shown TextView with exactly this text, or null. */
    static TextView textView(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = textView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The RecyclerView row that holds the view. */
    static View row(View view) {
        View row = view;
        for (ViewParent parent = row.getParent(); !(parent instanceof RecyclerView); parent = parent.getParent()) {
            assertNotNull("a list row", parent);
            row = (View) parent;
        }
        return row;
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
