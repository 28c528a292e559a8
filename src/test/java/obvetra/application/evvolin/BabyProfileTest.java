/*
 * Exercises baby profiles end to end through the app's screens, each test building its account
 * through Accounts and then tapping through the main screen, the toolbar's baby list and the
 * settings' profile steps. The profile steps are fragments swapped inside ProfileActivity's
 * fragment area, so each step is reached with waitForFragment before its views are used. Results
 * are checked both on screen and through BabyListManager's current baby and list. The picture test
 * writes real and broken image files to the cache directory and hands them to the image picker
 * directly. After every test the phone is signed out so the next one starts fresh.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import evvolin.imagepicker.ImagePickerActivity;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.fragment.BabyProfileFragment;
import obvetra.application.evvolin.fragment.ConfirmBabyFragment;
import obvetra.application.evvolin.fragment.CreateBabyProfileFragment;
import obvetra.application.evvolin.fragment.EditBabyProfileFragment;
import obvetra.application.evvolin.fragment.InviteFragment;
import obvetra.application.evvolin.fragment.WasBornCheckFragment;

import static obvetra.application.evvolin.Accounts.waitForFragment;
import static obvetra.application.evvolin.Host.pickDate;
import static obvetra.application.evvolin.Host.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Baby profiles from the main screen: adding a baby on the way with the toolbar's switcher and
 * switching between the babies, editing a profile and removing a baby from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyProfileTest {

    /**
     * Clears the token and the local user and baby data after every test, so a leftover sign-in
     * cannot leak into the next test.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void theToolbarSwitcherAddsABabyOnTheWayAndSwitchesBetweenTheBabies() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Eun");
        // Kept by id so its row can be found again once the list has grown.
        String firstBaby = BabyListManager.getInstance().getCurrentBabyId();

        ListView list = openBabyList(main);
        assertEquals(3, list.getCount()); // the baby, refresh, add
        // Row 2 is the add row, the last of the three.
        clickRow(list, 2);
        ProfileActivity add = host.waitFor(ProfileActivity.class);
        // Declining the invite and then answering that the baby is not born yet leads to the form
        // without the birth fields.
        Host.tap(waitForFragment(add, InviteFragment.class).getView().findViewById(R.id.btNo));
        Host.tap(waitForFragment(add, WasBornCheckFragment.class).getView().findViewById(R.id.btNo));
        View form = waitForFragment(add, CreateBabyProfileFragment.class).getView();
        assertEquals(View.GONE, form.findViewById(R.id.layer_birth).getVisibility());
        ((EditText) form.findViewById(R.id.etBabyName)).setText("Sae");
        Host.tap(form.findViewById(R.id.btNext));
        // With only a name filled in, Next must not advance; waitForFragmentOrNull waits 200 ms
        // and then checks whether the confirmation step came up.
        assertFalse("no due date yet", waitForFragmentOrNull(add));
        // A due date 60 days ahead, so it lies in the future.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 60);
        Host.tap(form.findViewById(R.id.tvBeforeBirthday));
        pickDate(due);
        Host.press(form.findViewById(R.id.rDad));
        Host.tap(form.findViewById(R.id.btNext));
        Host.tap(waitForFragment(add, ConfirmBabyFragment.class).getView().findViewById(R.id.btYes));

        host.waitFor(EvvoLin.class);
        // A baby that has just been confirmed becomes the current one.
        BabyProfileResult sae = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult();
        assertEquals("Sae", sae.getName());
        assertFalse(sae.isWas_born());
        // The due date is kept as yyyyMMdd, the same format as Accounts.birthday.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(due.getTime()), sae.getDue_date());
        assertEquals("Sae", drawerBabyName(main));

        list = openBabyList(main);
        // Two babies plus the refresh and add rows.
        assertEquals(4, list.getCount());
        // The row is looked up by id because the order of the two babies in the list is not fixed.
        clickRow(list, rowOf(list, firstBaby));
        assertEquals(firstBaby, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Eun", drawerBabyName(main));
    }

    @Test
    public void theBabyProfileEditSavesTheNewName() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Jiho");
        // Starting from the main screen, openFromSettings goes through the drawer into the
        // settings.
        ProfileActivity profile = Accounts.openFromSettings(host, main, R.string.pref_key_set_baby_info);
        Host.tap(waitForFragment(profile, BabyProfileFragment.class).getView().findViewById(R.id.btEditBabyProfile));
        View edit = waitForFragment(profile, EditBabyProfileFragment.class).getView();
        EditText name = (EditText) edit.findViewById(R.id.etBabyName);
        // The edit form opens filled with the current name.
        assertEquals("Jiho", name.getText().toString());
        name.setText("Jiho Kim");
        Host.tap(edit.findViewById(R.id.btSave));

        View shown = waitForFragment(profile, BabyProfileFragment.class).getView();
        Host.waitUntil("the new name", () -> Host.texts(shown).contains("Jiho Kim"));
        assertEquals("Jiho Kim", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
        // The name is checked again after the list is refreshed, not only on the item held before
        // the refresh.
        BabyListManager.getInstance().refresh();
        assertEquals("Jiho Kim", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    @Test
    public void removingOneOfTwoBabiesLeavesTheOtherAsTheCurrentOne() {
        String email = Accounts.newEmail("removing");
        // Ian is 100 days old with a 3.4 kg birth weight; Oli is 10 days old, and the 0 kg means
        // no weight is stored.
        Accounts.createWithBaby(email, "Ian", 100);
        String second = Accounts.addBabyTo(email, Accounts.baby("Oli", Baby.SEX_TYPE_BOY, 10, 0));
        Host host = new Host();
        EvvoLin main = Accounts.signInFromStart(host, email);
        // The list loads after sign-in, so the test polls until both babies are in it.
        Host.waitUntil("both babies", () -> BabyListManager.getInstance().getBabyListItems().size() == 2);
        ListView list = openBabyList(main);
        // Oli is made current so that the removal in the settings applies to Oli.
        clickRow(list, rowOf(list, second));

        ProfileActivity profile = Accounts.openFromSettings(host, main, R.string.pref_key_set_baby_info);
        Host.tap(waitForFragment(profile, BabyProfileFragment.class).getView().findViewById(R.id.btDeleteBaby));
        Dialog typeName = ShadowDialog.getLatestDialog();
        ((EditText) typeName.findViewById(R.id.etDelete)).setText("Ol");
        Host.tap(typeName.findViewById(R.id.btOk));
        assertTrue("a wrong name keeps the dialog", typeName.isShowing());
        ((EditText) typeName.findViewById(R.id.etDelete)).setText("Oli");
        Host.tap(typeName.findViewById(R.id.btOk));
        // A further confirmation dialog follows the typed name.
        Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button));
        Dialog removed = waitForDialogWith(profile.getString(R.string.removed));
        Host.tap(removed.findViewById(R.id.btOk));

        // After the removal the app goes back to the settings; back then returns to the main
        // screen.
        host.waitFor(SettingsActivity.class);
        host.back();
        host.waitFor(EvvoLin.class);
        assertEquals(1, BabyListManager.getInstance().getBabyListItems().size());
        assertEquals("Ian", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
        assertEquals("Ian", drawerBabyName(main));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that holds no image doesn't decode
    public void aPickedPictureThatFailsToUploadLeavesTheBabysPictureOnTheServer() throws IOException {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Noa");
        ProfileActivity profile = Accounts.openFromSettings(host, main, R.string.pref_key_set_baby_info);
        View shown = waitForFragment(profile, BabyProfileFragment.class).getView();
        // Granted up front so that picking a file is not stopped by a permission request.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 64 by 48 picture in one solid colour, saved as a real PNG in the cache directory.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        File good = new File(profile.getCacheDir(), "noa.png");
        try (FileOutputStream out = new FileOutputStream(good)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(host, shown, good);
        Image[] before = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult().getImages();
        assertEquals(1, before.length);

        // The next pick is a file that holds no image, so its upload fails.
        File broken = new File(profile.getCacheDir(), "broken.jpg");
        // Plain text under an image name, which cannot be decoded as a picture.
        Files.write(broken.toPath(), "no picture here".getBytes());
        pickPicture(host, shown, broken);
        BabyListManager.getInstance().refresh();
        Image[] after = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult().getImages();
        // A null image list counts as zero, so the assertion reports a count instead of failing on
        // null.
        assertEquals("the pictures on the server", 1, after == null ? 0 : after.length);
        assertEquals(before[0].get_id(), after[0].get_id());
        // The failed upload must end with a dialog that shows FILE_READ_ERROR.
        waitForDialogWith("FILE_READ_ERROR");
    }

    /** The profile's picture, Photo, the first item (a new one), and the picker hands back the file. */
    private static void pickPicture(Host host, View shown, File picked) {
        Host.run(1000); // the picker opens at most once a second
        Host.tap(shown.findViewById(R.id.layout_picture));
        Host.chooseItem(0);
        host.waitFor(ImagePickerActivity.class).onResultSingleMode(picked.getAbsolutePath());
        host.waitFor(ProfileActivity.class);
        // The upload is over once the latest dialog is no longer a progress dialog that is still
        // showing.
        Host.waitUntil("the upload's end", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A tap on the toolbar's baby picture opens the baby list. */
    private static ListView openBabyList(EvvoLin main) {
        // The icon is tapped only when the list is not already present, so a list that is open is
        // reused as it is.
        ListView open = (ListView) main.findViewById(R.id.baby_change_list);
        if (open == null) {
            Host.tap(main.findViewById(R.id.babyIcon));
            open = (ListView) main.findViewById(R.id.baby_change_list);
        }
        return open;
    }

    private static void clickRow(ListView list, int position) {
        // A freshly built row view is passed as the clicked view; the 100 ms run lets the work
        // started by the click finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.run(100);
    }

    private static int rowOf(ListView list, String babyId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Null items are skipped, and every other item is read as a BabyListItem.
            if (item != null && babyId.equals(((obvetra.application.evvolin.model.BabyListItem) item).getBabyId())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + babyId);
    }

    private static String drawerBabyName(EvvoLin main) {
        return ((TextView) main.findViewById(R.id.tvBabyName)).getText().toString();
    }

    /** Whether the confirmation step came up (it must not while a field is missing). */
    private static boolean waitForFragmentOrNull(ProfileActivity profile) {
        // A short wait gives a step change started by Next the time to show before the fragment
        // area is checked.
        Host.run(200);
        return profile.getSupportFragmentManager().findFragmentById(R.id.fragment_area) instanceof ConfirmBabyFragment;
    }
}
