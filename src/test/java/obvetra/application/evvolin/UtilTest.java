/*
 * Calls static helpers of Util, PatternHelper, BackendUtil and AlarmVaccine directly with the test
 * application context and asserts exact results. The cases cover parsing, e-mail checks, locale
 * fallback, message formatting, relative times, icon lookup and the clean-up done at sign-out.
 * Each test stands alone on Robolectric's fresh application. None of them opens a screen or
 * reaches the server.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.model.PatternHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of Util that other code rests on: numbers typed with either decimal separator, the
 * e-mail checks, the vaccine list of the country, the sync failure texts, how long ago a post was
 * written, the colour form of stored records, what a sign-out clears, and whether a birthday is
 * known before any baby is.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Robolectric makes a new application for each test, so preferences and alarms start empty.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void numbersTypedWithACommaOrAPointReadTheSame() {
        assertEquals(3.5f, Util.parseFloatByLocale("3,5"), 0f);
        assertEquals(3.5f, Util.parseFloatByLocale("3.5"), 0f);
        assertEquals(12f, Util.parseFloatByLocale(" 12 "), 0f);
        // Empty, null or non-numeric input gives 0 rather than an exception.
        assertEquals(0f, Util.parseFloatByLocale(""), 0f);
        assertEquals(0f, Util.parseFloatByLocale(null), 0f);
        assertEquals(0f, Util.parseFloatByLocale("kg"), 0f);
    }

    @Test
    public void emailChecks() {
        assertTrue(Util.isValidEmail("mom@mail.example"));
        // Spaces around the address are ignored.
        assertTrue(Util.isValidEmail(" mom@mail.example "));
        assertFalse(Util.isValidEmail("mom.mail.example"));
        assertFalse(Util.isValidEmail("mom@"));
        assertFalse(Util.isValidEmail(""));
        assertFalse(Util.isValidEmail(null));

        assertTrue(Util.isStrictlyValidEmail("first.last+baby@mail.example.co"));
        // The strict check also rejects two dots in a row, a leading dot, a domain label starting
        // with a hyphen, a one-letter last label and a domain without a dot.
        assertFalse(Util.isStrictlyValidEmail("first..last@mail.example"));
        assertFalse(Util.isStrictlyValidEmail(".first@mail.example"));
        assertFalse(Util.isStrictlyValidEmail("first@-mail.example"));
        assertFalse(Util.isStrictlyValidEmail("first@mail.e"));
        assertFalse(Util.isStrictlyValidEmail("first@mail"));
    }

    @Test
    public void theVaccineListFollowsTheCountry() {
        assertEquals("us", Util.getVaccineDefaultLocale(mContext));
        // Changes the configuration for the rest of this test; Korea gets its own list and Japan
        // falls back to "us".
        RuntimeEnvironment.setQualifiers("ko-rKR");
        assertEquals("kr", Util.getVaccineDefaultLocale(mContext));
        RuntimeEnvironment.setQualifiers("ja-rJP");
        assertEquals("us", Util.getVaccineDefaultLocale(mContext));
    }

    @Test
    public void syncFailureTexts() {
        // A known code adds an explanation line and the code in parentheses; an empty code leaves
        // only the base text.
        assertEquals("Failed to sync.\nYou don't have permission for this baby's records. (PERMISSION_ERROR)",
                Util.getStringFailedToSync(mContext, "PERMISSION_ERROR"));
        assertEquals("Failed to sync.", Util.getStringFailedToSync(mContext, ""));
        // The message is appended exactly as given, its leading space included.
        assertEquals("Failed to sync. (CODE_EXPIRED)", Util.getStringFailedToSyncWithMessage(mContext, " (CODE_EXPIRED)"));
    }

    @Test
    public void howLongAgoAPostWasWritten() {
        long now = System.currentTimeMillis();
        assertEquals("Just now", Util.getDateDifferFromUtcDate(mContext, now - 30000L, false));
        // Each age lies 1000 ms past a whole unit, e.g. 5 min + 1 s gives "5 min ago"; after eight
        // days only the date is shown.
        assertEquals("5 min ago", Util.getDateDifferFromUtcDate(mContext, now - 5 * 60000L - 1000L, false));
        assertEquals("3 h ago", Util.getDateDifferFromUtcDate(mContext, now - 3 * 3600000L - 1000L, false));
        assertEquals("2 days ago", Util.getDateDifferFromUtcDate(mContext, now - 2 * 86400000L - 1000L, false));
        long lastWeek = now - 8 * 86400000L;
        assertEquals(EvvoLinUtils.getDateOnlyString(lastWeek), Util.getDateDifferFromUtcDate(mContext, lastWeek, false));
    }

    @Test
    public void theColourOfAStoredDiaperRecordPicksItsPooIcon() {
        DailyRecordItem record = new DailyRecordItem();
        // The stored colour text selects ic_poo_3, and an empty colour falls back to ic_poo_0.
        record.setPooColor("6c7a1b");
        assertEquals(R.drawable.ic_poo_3, PatternHelper.getPooResId(mContext, record.getPooColor()));
        assertEquals(R.drawable.ic_poo_0, PatternHelper.getPooResId(mContext, ""));
    }

    @Test
    public void withNoBabyAndNoStoredDateNoBirthdayOrDueDateIsSet() {
        assertFalse(BackendUtil.isBirthdaySet());
        assertFalse(BackendUtil.isDueDateSet());
    }

    @Test
    public void aSignOutCancelsTheRemindersAndKeepsTheDeviceId() {
        String deviceId = Util.getDeviceUUID(mContext);
        // Schedules one reminder a day ahead, so there is something for the sign-out to cancel.
        AlarmVaccine.setAlarm(mContext, new VaccineAlarmItem("baby-1", "mmr", "MMR", 1, 2,
                System.currentTimeMillis() + 86400000L), false);
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The same two calls as at a sign-out, alarms first, then the stored preferences.
        Util.removeAllAlarm(mContext);
        Util.removeSharedPreferences(mContext);

        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The stored reminder list is gone, so no reminder can be set again from it.
        assertNull("nothing left to set again on the next start", AlarmVaccine.getAlarmListFromShared(mContext));
        // The device id survives the preference wipe.
        assertEquals(deviceId, Util.getDeviceUUID(mContext));
    }
}
