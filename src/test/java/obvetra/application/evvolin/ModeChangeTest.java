package obvetra.application.evvolin;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A device with records of the local-only version (baby_time.db): the first start opens the move
 * to the cloud, which signs in through the intro, imports and uploads the records, and ends on the
 * main screen in cloud mode. The only test of its class: it needs an install that never chose a
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeChangeTest {

    @Test
    public void legacyRecordsMoveToTheCloudAfterSigningIn() {
        Context context = RuntimeEnvironment.getApplication();
        EvvoLinDBOpenHelper legacy = EvvoLinDBOpenHelper.getInstance(context);
        assertTrue(legacy.addNewEvent(EvvoLinDBOpenHelper.KEY_DRY_MILK, null, false) > 0);
        assertTrue(legacy.addNewEvent(EvvoLinDBOpenHelper.KEY_DIAPER, EvvoLinDBOpenHelper.KEY_WASTE_TYPE_URINE, false) > 0);
        assertTrue(legacy.addNewEvent(EvvoLinDBOpenHelper.KEY_SLEEP, EvvoLinDBOpenHelper.KEY_SLEEP_TYPE_DAY, false) > 0);
        String email = Accounts.newEmail("oldtimer");
        Accounts.createWithBaby(email, "Seol", 200);

        Host host = new Host();
        host.startFromLauncher();
        ModeChangeActivity modeChange = host.waitFor(ModeChangeActivity.class);
        TextView title = (TextView) modeChange.findViewById(R.id.title);
        Host.tap(modeChange.findViewById(R.id.btnNext));

        host.waitFor(LoginIntroActivity.class);
        Accounts.signIn(Accounts.fromIntroToLoginScreen(host), email, Accounts.PASSWORD);

        assertTrue(host.waitFor(ModeChangeActivity.class) == modeChange);
        assertEquals(modeChange.getString(R.string.modechange_step_2_title), title.getText().toString());
        Host.tap(modeChange.findViewById(R.id.btnNext));
        Host.waitUntil("the move to finish", () -> modeChange.getString(R.string.modechange_step_finish_title).equals(title.getText().toString())
                || modeChange.getString(R.string.modechange_err_title).equals(title.getText().toString()));
        assertEquals(Host.texts(modeChange).toString(), modeChange.getString(R.string.modechange_step_finish_title), title.getText().toString());
        assertTrue(StatusCheckManager.isCloudModeEnabled());
        assertFalse(ModeChangeActivity.isDoing(context));
        Host.tap(modeChange.findViewById(R.id.btnNext));

        host.waitFor(EvvoLin.class);
        assertEquals("EvvoLin", host.toString());
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        assertEquals(Long.valueOf(3), Activity.getActivityCount().getData());
        // The three records are the baby's now, uploaded and none left to sync.
        ActivityRecordDatabaseHelper records = ActivityRecordDatabaseHelper.getInstance(context);
        long now = System.currentTimeMillis();
        assertEquals(3, records.getCursorAdaptor(babyId, now - 86400000L, now + 60000L).getCount());
        assertEquals(0, records.getCursorOfDirtyItems(babyId, 100).getCount());
    }
}
