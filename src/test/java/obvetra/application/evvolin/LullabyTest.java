/*
 * Tests the lullaby player reached from the main screen's drawer, with Robolectric standing in for
 * the media system and the service. setUp registers every raw resource as ten minutes of playable
 * media and collects each MediaPlayer as it is created. It also makes LullabyService bindable.
 * After a play tap, a test must call startCommandIfStarted so the service runs its start command
 * before its state is read. The main looper is then advanced by fixed durations to drive the sleep
 * timer, the countdown text and, with fade-out on, the volume.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lullaby player from the drawer: a song plays through LullabyService, and the sleep timer
 * stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LullabyTest {
    /**
     * Every MediaPlayer made during the test, in creation order; filled by the create listener and
     * searched by playing().
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Controller for the LullabyService the tests read state from and run start commands on.
     */
    private ServiceController<LullabyService> mService;

    /**
     * Plays the system's part: the raw sounds are media of ten minutes, and binding to the
     * service reaches a created LullabyService.
     */
    @Before
    public void setUp() throws IllegalAccessException {
        // Each field of R.raw holds a resource id, turned into an android.resource URI. It is
        // given a 600000 ms duration and no preparation delay, so whichever song the service picks
        // can play and outlasts every timer used here.
        for (Field field : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + field.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // Recording each player as it is made lets the tests find the one the service started
        // without reaching into the service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mService = Host.bindableService(LullabyService.class);
    }

    @Test
    public void aSongPlaysAndTheSleepTimerStopsIt() {
        Host host = new Host();
        LullabyActivity lullaby = openLullaby(host, "Ari");

        Host.tap(lullaby.findViewById(R.id.ibPlay));
        // The tap only queues a start request; running it here is what lets the service begin
        // playback and go to the foreground.
        startCommandIfStarted();
        LullabyService service = mService.get();
        assertTrue(service.isPlaying());
        MediaPlayer player = playing();
        // The song is identified by its resource entry name, since either lullaby may be the one
        // playing.
        String song = app().getResources().getResourceEntryName(shadowOf(player).getSourceResId());
        assertTrue(song, song.startsWith("music_lullaby_"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull("playing keeps the service in the foreground", foreground);
        String title = foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.equals(app().getString(R.string.brahms_lullaby)) || title.equals(app().getString(R.string.mozart_lullaby)));
        assertTrue("playing starts the sleep timer", service.isTimerRunning());

        // The timer set to one minute.
        TextView time = lullaby.findViewById(R.id.tvTime);
        // One minute on the timer; after 30 seconds of main-looper time the clock must read
        // 0:00:30 while the song still plays.
        setTimer(lullaby, 0, 1);
        assertEquals(app().getString(R.string.format_time_digital_clock, 0, 1, 0), time.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app().getString(R.string.format_time_digital_clock, 0, 0, 30), time.getText().toString());
        assertTrue(player.isPlaying());

        // 31 more seconds makes 61, past the one-minute timer. By then the player is released
        // (END), the foreground is dropped and the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("the timer stopped the song", service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(service.isTimerRunning());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The play button must show the play icon again, created from that exact drawable
        // resource.
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(((ImageButton) lullaby.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withFadeOutTheLastMinuteGetsQuieterUntilTheTimerIsTurnedOff() {
        Host host = new Host();
        LullabyActivity lullaby = openLullaby(host, "Seol");

        shadowOf(lullaby).clickMenuItem(R.id.actionSettings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.cbFadeOut)).setChecked(true);
        // Confirming stores fade-out before playback starts; idling lets the dialog's click
        // handling finish.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Host.tap(lullaby.findViewById(R.id.ibPlay));
        startCommandIfStarted();
        MediaPlayer player = playing();
        setTimer(lullaby, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With fade-out the volume follows the share of the last minute still left: 30 of 60
        // seconds gives 0.5, and 0.02 allows for tick timing.
        assertEquals("half the last minute is left", 0.5f, shadowOf(player).getLeftVolume(), 0.02f);

        // Turning the timer off gives the full volume back; the song goes on.
        Host.tap(lullaby.findViewById(R.id.ibTimer));
        // Tapping the timer button while it runs turns it off, shown by this toast.
        assertEquals(app().getString(R.string.you_stopped_timer_and_auto_stop_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(mService.get().isTimerRunning());
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.0f);
        // A further 60 seconds, longer than the timer was set for, must pass with the song still
        // started, since auto-stop is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(mService.get().isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    private static LullabyActivity openLullaby(Host host, String babyName) {
        LullabyActivity lullaby = host.openFromDrawer(Accounts.mainScreen(host, babyName), R.id.baby_music_box, LullabyActivity.class);
        Host.run(100);
        // Runs after the activity has had time to show its first-visit note, so the note is closed
        // before any tap.
        closeNoteOnFirstVisit();
        return lullaby;
    }

    /** The sleep timer dialog, opened from the time, set to the given length. */
    private static void setTimer(LullabyActivity lullaby, int hours, int minutes) {
        // Tapping the time text opens the timer dialog, taken as the latest dialog.
        Host.tap(lullaby.findViewById(R.id.tvTime));
        AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The dialog's NumberPickers are gathered in view-tree order; the first is set as hours
        // and the second as minutes.
        collectPickers(timer.getWindow().getDecorView(), pickers);
        pickers.get(0).setValue(hours);
        pickers.get(1).setValue(minutes);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The note about the lullabies shows on the first visit. */
    private static void closeNoteOnFirstVisit() {
        Dialog note = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is closed; on later visits, or when the latest dialog was
        // already dismissed, nothing is clicked.
        if (note != null && note.isShowing()) {
            ((AlertDialog) note).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the system does with a started service: it runs its start command. */
    private void startCommandIfStarted() {
        // Takes at most one queued start request; with none queued, no start command runs.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null) {
            // Flags 0 and start id 1, as for the first start of the service.
            mService.withIntent(started).startCommand(0, 1);
        }
    }

    private MediaPlayer playing() {
        for (MediaPlayer player : mPlayers) {
            // Returns the first collected player in STARTED state, and fails with the number of
            // players made when none plays.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        throw new AssertionError("no player plays; players made: " + mPlayers.size());
    }

    /**
     * Depth-first walk. NumberPicker is checked before ViewGroup because a NumberPicker is itself
     * a ViewGroup, and its own children are not searched.
     */
    private static void collectPickers(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
