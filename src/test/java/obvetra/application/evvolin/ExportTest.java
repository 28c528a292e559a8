/*
 * Robolectric tests open DataExportActivity from the settings preference and export data. The
 * first test adds two quick records and waits until both carry server ids. It then picks daily
 * records, confirms the export and waits for the result dialog. It reads the CSV out of the zip
 * under Download/Export/ACTIVITY and shares that file through a chooser. The second test picks the
 * growth diary, which a new account has no data for, and expects a message while the month section
 * stays hidden.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data export from the settings: a month with records comes as a zip in Download/Export/<type>
 * holding them, ready to share; a kind of data the baby has none of says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportOfAMonthWithRecordsWritesAZipThatHoldsThemToShare() throws Exception {
        // Download lies in the external storage, as on a phone (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Noa");
        // The two records are of different types, so the month button reports 2 records and the
        // CSV must name both types.
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        Host.tap(RecordScreens.quickAddButton(main, "diaper"));
        // Both records reach the server (they get its ids) before the export asks it.
        ListView records = main.findViewById(R.id.IndexList);
        // The check fails on the first row whose local record has no activity id yet, and so waits
        // until every row has synced; rows with a negative item id are skipped.
        Host.waitUntil("the records on the server", () -> {
            for (int i = 0; i < records.getCount(); i++) {
                long rowId = records.getItemIdAtPosition(i);
                if (rowId >= 0 && TextUtils.isEmpty(ActivityRecordDatabaseHelper.getInstance(main).getEventData(rowId,
                        BabyListManager.getInstance().getCurrentBabyId()).getActivityId())) {
                    return false;
                }
            }
            return true;
        });

        DataExportActivity export = openExport(host, main);
        Host.tap(export.findViewById(R.id.btDailyRecord));
        Host.waitUntil("the months", () -> export.findViewById(R.id.lySelectDataMonth).getVisibility() == View.VISIBLE);
        // The label uses the default locale's short month name and the year, followed by the
        // record count.
        String month = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(new Date());
        assertEquals(month + " (2 records)", ((Button) export.findViewById(R.id.btSelectDataExportMonth)).getText().toString());

        Host.tap(export.findViewById(R.id.btExportData));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The wait ends only when a dialog other than the confirmation is the newest and is
        // showing; that dialog carries the result message.
        Host.waitUntil("the download", () -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String yyyyMM = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
        // The file name is built from the name given to Accounts.mainScreen and the current year
        // and month in US digits, under Export/ACTIVITY in the download folder.
        File file = new File(Util.getDownloadDir(), "Export/ACTIVITY/Activity_Noa_" + yyyyMM + ".zip");
        // The dialog text also serves as the failure message, so a mismatch shows what the app
        // reported.
        assertTrue(message(ShadowDialog.getLatestDialog()), message(ShadowDialog.getLatestDialog()).contains(file.getName()));
        // Only the first entry of the zip is read, and the two record types are then searched in
        // it as quoted CSV values.
        String csv = unzip(file);
        assertTrue(csv, csv.contains("\"dried_milk\""));
        assertTrue(csv, csv.contains("\"diaper\""));
        // The last file now stands on the screen, to be shared.
        assertEquals("Download/Export/ACTIVITY", ((TextView) export.findViewById(R.id.tvDownloadFolder)).getText().toString());
        assertEquals(file.getName(), ((TextView) export.findViewById(R.id.tvLastFilename)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        Host.tap(export.findViewById(R.id.btShareLastFile));
        // The share button starts a chooser, and the file's Uri travels in the send intent wrapped
        // inside it.
        Intent chooser = shadowOf(export.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = export.getContentResolver().openInputStream(shared)) {
            // The shared stream offers as many bytes as the file on disk holds.
            assertEquals(file.length(), in.available());
        }
    }

    @Test
    public void exportOfAKindWithNoDataSaysSo() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Ivo");
        DataExportActivity export = openExport(host, main);
        Host.tap(export.findViewById(R.id.btGrowthDiary));
        Host.waitUntil("the answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(export.getString(R.string.data_for_this_is_not_found), message(ShadowDialog.getLatestDialog()));
        // The month section stays hidden when there is no data to export.
        assertEquals(View.GONE, export.findViewById(R.id.lySelectDataMonth).getVisibility());
    }

    private static DataExportActivity openExport(Host host, EvvoLin main) {
        // The export screen opens from the export preference on the settings screen that
        // host.openSettings shows.
        Host.clickPreference(host.openSettings(main), R.string.pref_key_export_data);
        return host.waitFor(DataExportActivity.class);
    }

    private static String message(Dialog dialog) {
        // The message is read from the platform's standard message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the zip's first entry as UTF-8 text and fails if the zip is empty; the loop stops when
     * read returns -1 at the end of the entry.
     */
    private static String unzip(File file) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = zip.getNextEntry();
            assertTrue("the zip holds a file", entry != null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = zip.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
