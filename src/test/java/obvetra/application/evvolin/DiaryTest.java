/*
 * Robolectric tests drive the growth diary through its screens, signing in with
 * Accounts.mainScreen, opening GrowthDiaryActivity from the drawer and reaching GrowthEdit through
 * its add button. The first test follows one entry through save, edit and delete, and checks the
 * list and the server after each step. The other two tests check a photo-only entry shared in full
 * and the weight calculator dialog. pickPhotos hands GrowthEdit a picker result made of PNG files
 * that png writes. onlyEntryOnTheServer requires exactly one record for the baby and returns it.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import evvolin.imagepicker.ImagePicker;
import evvolin.imagepicker.ImagePickerActivity;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The growth diary: an entry with photos, written, synced, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryTest {

    /**
     * The record and image ids read after the first save are later compared with those after the
     * edit, so an edit that created a new record would fail here.
     */
    @Test
    public void anEntryWithTwoPhotosIsSavedSyncedEditedAndDeleted() throws IOException {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Dana");
        // Read once after sign-in, so every later server query uses the baby that was current when
        // the diary opened.
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        GrowthDiaryActivity diary = host.openFromDrawer(main, R.id.nav_diary, GrowthDiaryActivity.class);
        ListView list = diary.findViewById(R.id.lvGrowthDiary);

        Host.tap(diary.findViewById(R.id.btAddGrowthDiary));
        GrowthEdit edit = host.waitFor(GrowthEdit.class);
        // An entry with nothing in it is not saved.
        Host.tap(edit.findViewById(R.id.btSave));
        // The refused save leaves a toast and keeps GrowthEdit open; the assertion on isFinishing
        // makes sure the screen did not close without saving.
        assertEquals(edit.getString(R.string.thread_edit_fail_missing_content), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.etWeight)).setText("10.2");
        ((EditText) edit.findViewById(R.id.etGrowth)).setText("First smile");
        // Two colours make two separate files, so the server must keep two images and not one.
        pickPhotos(edit, png(edit, "red.png", Color.RED), png(edit, "blue.png", Color.BLUE));
        Host.picture(edit, "target/diary-edit.png");
        Host.tap(edit.findViewById(R.id.btSave));
        host.waitFor(GrowthDiaryActivity.class);
        // The list fills only after the save completes, so the test polls; a count of exactly 1
        // also catches a save that runs twice.
        Host.waitUntil("the entry in the list", () -> list.getCount() == 1 && Host.texts(list).contains("First smile"));
        DiaryRecordResult saved = onlyEntryOnTheServer(babyId);
        assertEquals("First smile", saved.getDesc());
        assertEquals(10.2f, saved.getGrowth().getWeightValue(), 0.001f);
        // The test entered only the number 10.2, so the stored unit is whatever the form uses by
        // default, which is pounds here.
        assertEquals("lb", saved.getGrowth().getWeightUnit());
        assertEquals(2, saved.getImages().length);
        // Different ids show that the two photos were uploaded as two separate images.
        assertNotEquals(saved.getImages()[0].get_id(), saved.getImages()[1].get_id());

        // Edited from the list: the text changes, the two photos stay.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The click starts GrowthEdit, and settle lets it come up before waitFor looks for it.
        host.settle();
        GrowthEdit change = host.waitFor(GrowthEdit.class);
        // The edit form opens filled with the saved weight.
        assertEquals("10.2", ((EditText) change.findViewById(R.id.etWeight)).getText().toString());
        ((EditText) change.findViewById(R.id.etGrowth)).setText("First smile and a laugh");
        Host.tap(change.findViewById(R.id.btSave));
        host.waitFor(GrowthDiaryActivity.class);
        Host.waitUntil("the edited entry in the list", () -> Host.texts(list).contains("First smile and a laugh"));
        Host.picture(diary, "target/diary-list.png");
        DiaryRecordResult edited = onlyEntryOnTheServer(babyId);
        // The same id means the edit updated the existing record rather than adding a second one.
        assertEquals(saved.get_id(), edited.get_id());
        assertEquals("First smile and a laugh", edited.getDesc());
        assertEquals(2, edited.getImages().length);

        // Deleted with a long tap: the menu's delete, then the confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // getLatestDialog returns only the newest dialog, so the menu has to be read before the
        // confirmation replaces it.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        Host.waitUntil("the list without the entry", () -> list.getCount() == 0);
        // This is the same query that onlyEntryOnTheServer uses, and now it must find nothing.
        assertEquals(0, Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults().length);
    }

    @Test
    public void anEntryOfAPhotoAloneIsSharedInFull() throws IOException {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Lia");
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        GrowthDiaryActivity diary = host.openFromDrawer(main, R.id.nav_diary, GrowthDiaryActivity.class);
        Host.tap(diary.findViewById(R.id.btAddGrowthDiary));
        GrowthEdit edit = host.waitFor(GrowthEdit.class);
        // A photo with no weight or text is enough content to save, unlike the empty entry refused
        // in the first test.
        pickPhotos(edit, png(edit, "green.png", Color.GREEN));
        // Shared in full (the first choice), the sharing note accepted.
        Host.tap(edit.findViewById(R.id.slShared).findViewById(R.id.tvSetting));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing a scope brings up a second dialog, and its positive button accepts the note.
        Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Host.tap(edit.findViewById(R.id.btSave));
        host.waitFor(GrowthDiaryActivity.class);
        DiaryRecordResult saved = onlyEntryOnTheServer(babyId);
        // Choosing the first option stores the scope as "public".
        assertEquals("public", saved.getShared_scope());
        assertEquals(1, saved.getImages().length);
    }

    @Test
    public void theWeightCalculatorGivesNoBabyWeightFromTheCombinedWeightAlone() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ena");
        GrowthDiaryActivity diary = host.openFromDrawer(main, R.id.nav_diary, GrowthDiaryActivity.class);
        Host.tap(diary.findViewById(R.id.btAddGrowthDiary));
        GrowthEdit edit = host.waitFor(GrowthEdit.class);
        Host.tap(edit.findViewById(R.id.ivWeightCalculator));
        Dialog calculator = ShadowDialog.getLatestDialog();
        ((EditText) calculator.findViewById(R.id.etBothWeight)).setText("150");
        Host.tap(calculator.findViewById(R.id.btOk));
        // With 150 as the combined weight and the other field left empty, the calculator writes
        // "0" into the entry's weight field.
        assertEquals("0", ((EditText) edit.findViewById(R.id.etWeight)).getText().toString());
    }

    /**
     * The assertion fails if the entry never reached the server or was stored twice.
     */
    private static DiaryRecordResult onlyEntryOnTheServer(String babyId) {
        DiaryRecordListResult entries = Diary.getDiaryRecord(babyId, 10, null).getData();
        assertEquals(1, entries.getDiaryRecordResults().length);
        return entries.getDiaryRecordResults()[0];
    }

    /**
     * Taps the add tile; the picker it asks for needs MediaStore's gallery, so its result (the
     * chosen files, request 200) is handed back as the picker hands it.
     */
    private static void pickPhotos(GrowthEdit edit, File... files) {
        // The person allowed the app to read photos before.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView images = edit.findViewById(R.id.imagesRecycler);
        // The add tile is the last child of the image list, after any photos already picked.
        Host.tap(images.getChildAt(images.getChildCount() - 1).findViewById(R.id.iv));
        // Robolectric records the picker launch instead of starting it, so the request can be
        // checked and answered here.
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(ImagePicker.REQUEST_GET_IMAGE_PICKER, picker.requestCode);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        // The result goes to GrowthEdit with RESULT_OK and the absolute paths under the picker's
        // result key, as if the picker had returned them.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), paths));
        // This lets the app finish handling the picked files before the caller goes on.
        Host.run(100);
    }

    private static File png(Activity activity, String name, int color) throws IOException {
        // Every file is a small 40 by 30 image filled with one colour; the test needs only valid
        // PNG data, not its content.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getFilesDir(), name);
        // The stream is closed before the path is handed over, so the picker result points to a
        // complete file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
