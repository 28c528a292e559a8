/*
 * Drives the board's list and editor through ThreadActivity, ThreadEditActivity, the image picker
 * and the crop screen. Threads are written either on screen or through BoardSteps under other
 * accounts. Each test opens the board as a new account from the main screen's drawer, switches
 * tags with showTag, and waits for texts with waitForText, because the lists fill after server
 * calls. The photo test also writes a PNG to the device's Pictures folder and registers
 * GalleryImages for the media store's authority, so the picker's query lists that file. Posts are
 * checked on screen and in the server's kept threads and images.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import evvolin.imagepicker.ImagePickerActivity;
import obvetra.application.evvolin.backend.api.Board;

import static obvetra.application.evvolin.BoardSteps.header;
import static obvetra.application.evvolin.BoardSteps.layoutAtWindowSize;
import static obvetra.application.evvolin.BoardSteps.openBoard;
import static obvetra.application.evvolin.BoardSteps.openThread;
import static obvetra.application.evvolin.BoardSteps.post;
import static obvetra.application.evvolin.BoardSteps.row;
import static obvetra.application.evvolin.BoardSteps.shownDialog;
import static obvetra.application.evvolin.BoardSteps.showTag;
import static obvetra.application.evvolin.BoardSteps.signInAsNew;
import static obvetra.application.evvolin.BoardSteps.str;
import static obvetra.application.evvolin.BoardSteps.textView;
import static obvetra.application.evvolin.BoardSteps.threadOf;
import static obvetra.application.evvolin.BoardSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community board's threads, from the main screen's drawer against the stand-in server:
 * posting with a tag and a photo, likes and comments from another account, a tag with no threads,
 * and the list's next page. The stand-in's tags are Talk (the default), Question and Tip; only
 * the empty-tag test relies on Tip having no threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {

    @Test
    public void aThreadWithATagAndAPhotoShowsUnderThatTagAndInMyThreads() throws IOException {
        Host host = new Host();
        ThreadActivity board = openBoard(host, "Ari");
        showTag(board, "Talk");

        // The editor is opened while Talk is the current tag, which the topic dialog then starts
        // from.
        Host.tap(board.findViewById(R.id.btActionNew));
        ThreadEditActivity edit = host.waitFor(ThreadEditActivity.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Nap lengths");
        ((EditText) edit.findViewById(R.id.content)).setText("How long do yours nap?");
        // The topic dialog starts with the current tag: Talk off, Question on.
        Host.tap(edit.findViewById(R.id.tags));
        Dialog tags = shownDialog();
        ListView tagList = tags.findViewById(R.id.listView);
        layoutAtWindowSize(tagList);
        // Rows exist only after the layout above; clicking row 0 turns Talk off and row 1 turns
        // Question on.
        tagList.performItemClick(tagList.getChildAt(0), 0, 0);
        tagList.performItemClick(tagList.getChildAt(1), 1, 1);
        Host.tap(tags.findViewById(R.id.btOk_button));
        // The tags field shows the chosen tag's label after OK.
        assertEquals("Question", ((TextView) edit.findViewById(R.id.tags)).getText().toString());

        // The empty photo slot opens the image picker: a photo of the device's gallery, picked
        // from its grid, goes through the crop screen.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photo("nap.png");
        // GalleryImages answers queries to the media store's authority, so the picker lists the
        // file just written.
        Robolectric.setupContentProvider(GalleryImages.class, MediaStore.AUTHORITY);
        Host.tap(edit.findViewById(R.id.imageView1));
        ImagePickerActivity picker = host.waitFor(ImagePickerActivity.class);
        GridView grid = picker.findViewById(R.id.grid);
        // The wait is for more than one grid item, and position 1, the photo, is the one clicked.
        Host.waitUntil("the gallery's photo in the grid", () -> grid.getAdapter().getCount() > 1);
        // performItemClick needs a view, so one is made from the adapter for position 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        UCropActivity crop = host.waitFor(UCropActivity.class);
        ArrayList<View> ok = new ArrayList<>();
        // The crop screen's confirm button is found by the platform's OK text.
        crop.getWindow().getDecorView().findViewsWithText(ok, crop.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        Host.tap(ok.get(0));
        // The editor on top is fetched again after cropping; its second image slot showing means
        // the photo was added to the first.
        edit = host.waitFor(ThreadEditActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.imageView2).getVisibility());

        Host.menu(edit.getActiveFragment(), R.id.ID_POST);
        ThreadActivity list = host.waitFor(ThreadActivity.class);
        assertEquals(str(R.string.thread_upload_completed), ShadowToast.getTextOfLatestToast());
        // The server holds the cropped photo with the thread.
        Map<String, JsonObject> threads = Host.serverKept("threads");
        Map<String, byte[]> images = Host.serverKept("images");
        // The posted thread is found by title among all kept threads; get() fails the test if none
        // matches.
        JsonObject posted = threads.values().stream().filter(t -> "Nap lengths".equals(t.get("title").getAsString())).findFirst().get();
        assertEquals(posted.toString(), 1, posted.getAsJsonArray("images").size());
        // The thread's only image id must be a key of the kept images, where the uploaded bytes
        // are held.
        assertNotNull(images.get(posted.getAsJsonArray("images").get(0).getAsJsonObject().get("_id").getAsString()));

        showTag(list, "Question");
        View row = row(waitForText(list, "Nap lengths"));
        // The row under Question shows its image area, since the thread carries a photo.
        assertEquals(View.VISIBLE, row.findViewById(R.id.lyImage).getVisibility());

        // ID_VIEW_MODE swaps the tag strip for the account's own lists; showTag then waits for the
        // header "thread", the label without its count.
        Host.menu(list.getActiveFragment(), R.id.ID_VIEW_MODE);
        showTag(list, "thread (1)");
        row = row(waitForText(list, "Nap lengths"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.lyImage).getVisibility());
    }

    @Test
    public void aSecondAccountLikesAndCommentsAndTheCountsFollow() {
        String title = "Teething " + System.nanoTime();
        // The unique title lets exact-text lookups find this thread only.
        threadOf(Accounts.newEmail("writer"), "talk", title);

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Bea");
        showTag(board, "Talk");
        ThreadDetailFragment detail = openThread(board, title);
        TextView likes = detail.getView().findViewById(R.id.like);
        TextView comments = detail.getView().findViewById(R.id.cnt_comment);
        assertEquals("Likes 0", likes.getText().toString());

        Host.tap(likes);
        Host.waitUntil("the like", () -> "Likes 1".equals(likes.getText().toString()));

        ((EditText) detail.getView().findViewById(R.id.etReply)).setText("Cold rings helped us");
        Host.tap(detail.getView().findViewById(R.id.btSend));
        Host.waitUntil("the comment", () -> "Comments 1".equals(comments.getText().toString()));
        waitForText(board, "Cold rings helped us");
        assertEquals(str(R.string.thread_comment_upload_completed), ShadowToast.getTextOfLatestToast());

        host.back();
        List<String> shown = Host.texts(row(waitForText(board, title)));
        // The row's last three texts are the like count, the Comments label and the comment count,
        // each now 1.
        assertEquals(Arrays.asList("1", "Comments", "1"), shown.subList(shown.size() - 3, shown.size()));

        // In this view the strip offers "like (1)" and "comment (1)", and each lists the thread
        // this account liked and commented on.
        Host.menu(board.getActiveFragment(), R.id.ID_VIEW_MODE);
        showTag(board, "like (1)");
        waitForText(board, title);
        showTag(board, "comment (1)");
        waitForText(board, title);
        // A second ID_VIEW_MODE returns the tag strip, so Talk can be shown again.
        Host.menu(board.getActiveFragment(), R.id.ID_VIEW_MODE);

        // A second tap on the like takes it back.
        showTag(board, "Talk");
        TextView likesAgain = openThread(board, title).getView().findViewById(R.id.like);
        // The like is still counted when the thread is opened again.
        assertEquals("Likes 1", likesAgain.getText().toString());
        Host.tap(likesAgain);
        Host.waitUntil("the unlike", () -> "Likes 0".equals(likesAgain.getText().toString()));
    }

    @Test
    public void aTagWithNoThreadsShowsTheEmptyView() {
        String title = "Hello " + System.nanoTime();
        // A Talk thread ensures Talk has something to show, so the empty view's absence there and
        // presence under Tip comes from the tag.
        threadOf(Accounts.newEmail("writer"), "talk", title);

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Eli");
        showTag(board, "Talk");
        waitForText(board, title);
        assertNull(board.findViewById(R.id.layout_not_exist));

        // The label carries Tip's count of 0; showTag waits for the header "Tip".
        showTag(board, "Tip (0)");
        assertNotNull(board.findViewById(R.id.layout_not_exist));
        // The Talk thread is absent from Tip's list.
        assertNull(textView(board.getActiveFragment().getView(), title));
    }

    @Test
    public void theListLoadsItsNextPageAtTheBottom() {
        signInAsNew(Accounts.newEmail("writer"));
        // 23 threads, Page 0 to Page 22, more than the first page holds, as the check that Page 0
        // is missing shows.
        for (int i = 0; i <= 22; i++) {
            post("question", "Page " + i);
        }
        Accounts.signOut();

        Host host = new Host();
        ThreadActivity board = openBoard(host, "Fin");
        showTag(board, "Question");
        RecyclerView list = board.findViewById(R.id.recycler_thread);
        // The header, then a page of threads, newest first.
        assertEquals(1 + Board.THREAD_LIST_SIZE, list.getAdapter().getItemCount());
        waitForText(board, "Page 22");
        // getAllList holds the loaded threads; Page 0, the oldest, is not among them yet.
        assertFalse(board.getAllList().stream().anyMatch(t -> t.getTitle().equals("Page 0")));

        // The list is scrolled to its end, and the wait lays out the window each time so the rows
        // at the bottom are bound and the next page is asked for.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.waitUntil("the next page", () -> {
            layoutAtWindowSize(board.getWindow().getDecorView());
            return list.getAdapter().getItemCount() > 1 + Board.THREAD_LIST_SIZE;
        });
        // A second scroll to the new end brings Page 0 into the rows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitForText(board, "Page 0");
    }

    /** A photo in the device's Pictures folder, where the gallery (GalleryImages) finds it. */
    private static void photo(String name) throws IOException {
        // A 64x48 bitmap in one colour, written as PNG at quality 100, gives the picker a real
        // image file to show and crop.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs's result is ignored; if the folder cannot be made, opening the stream below
        // throws.
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device's media store as far as the picker asks it: the images of the Pictures folder. */
    public static class GalleryImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the columns asked for, in their order.
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            // listFiles returns null for a missing folder, which gives an empty cursor.
            for (int i = 0; files != null && i < files.length; i++) {
                // Each file becomes one row; DATE_ADDED is in seconds, so lastModified's
                // milliseconds are divided by 1000 (for example 5000 becomes 5), and _ID numbers
                // rows from 1.
                Map<String, Object> row = Map.of(MediaStore.Images.Media.DATA, files[i].getAbsolutePath(),
                        MediaStore.Images.Media.DISPLAY_NAME, files[i].getName(),
                        MediaStore.Images.Media.DATE_ADDED, files[i].lastModified() / 1000,
                        MediaStore.Images.Media.MIME_TYPE, "image/png",
                        MediaStore.Images.Media.SIZE, files[i].length(), MediaStore.Images.Media._ID, i + 1);
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    // A requested column that is not in the map gets null.
                    builder.add(row.get(column));
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only serves queries; this and the write operations below return null or
            // 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
