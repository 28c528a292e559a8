package obvetra.application.evvolin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Plays the lullabies and white noise for LullabyActivity, which binds it and starts it when
 * playback begins. While a sound plays the service is in the foreground with a notification on
 * the lullaby channel. It runs the sleep timer, which stops playback when it ends, lowering the
 * volume over the last minute when fade-out is set, and it can mute the ringer while playing.
 */
public class LullabyService extends Service {
    private static final String TAG = "LullabyService";
    private static final int NOTIFICATION_ID = 40104;
    /**
     * With fade-out set, the volume falls step by step over this many last seconds of the timer.
     */
    private static final int FADE_OUT_SEC = 60;

    /**
     * One sound source. Music plays through LoopingMediaPlayer and white noise through
     * SoundPoolPlayer; both loop until stopped.
     */
    public interface LullabyPlayer {
        boolean isPlaying();
        void play(int resId);
        void release();
        void setVolume(float volume);
        void stop();
    }

    /**
     * Asked by SoundPoolPlayer once a sound has loaded: true keeps the volume set last instead of
     * starting at full volume.
     */
    public interface CallbackForSoundPoolPlayer {
        boolean needToKeepVolume();
    }

    /**
     * Timer updates for the bound screen. Both are called on the main thread.
     */
    public interface ICallback {
        void setTimerUI(int currValue);
        void timeOver();
    }

    public class LullabyBinder extends Binder {
        public LullabyService getService() {
            return LullabyService.this;
        }
    }

    private final IBinder mBinder = new LullabyBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LullabyPlayer mMusicPlayer;
    private LullabyPlayer mWhiteNoisePlayer;
    private LullabyPlayer mPlayer;
    private ICallback mCallback;

    private String mTitle;
    private int mCurrPosition = -1;

    private boolean mFadeOut;
    private boolean mRingtoneOff;
    private boolean mRingtoneOnWhenFinished;
    /**
     * The ringer mode from before this service muted it, or -1 while it is not muted.
     */
    private int mRingerModeBeforeMute = -1;

    private boolean mTimerRunning;
    private int mRemainSec;

    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            mRemainSec--;
            if (mRemainSec <= 0) {
                mTimerRunning = false;
                pause();
                if (mCallback != null) {
                    mCallback.timeOver();
                }
                return;
            }
            if (mFadeOut && mRemainSec < FADE_OUT_SEC && isPlaying()) {
                mPlayer.setVolume((float) mRemainSec / FADE_OUT_SEC);
            }
            if (mCallback != null) {
                mCallback.setTimerUI(mRemainSec);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicPlayer = new LoopingMediaPlayer(this);
        mWhiteNoisePlayer = new SoundPoolPlayer(this, new CallbackForSoundPoolPlayer() {
            @Override
            public boolean needToKeepVolume() {
                return LullabyService.this.needToKeepVolume();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService() must enter the foreground even when
        // playback has already stopped again.
        startForeground(NOTIFICATION_ID, makeNotification());
        if (!isPlaying()) {
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTimer();
        mMusicPlayer.release();
        mWhiteNoisePlayer.release();
        restoreRingtone(mRingtoneOnWhenFinished);
        super.onDestroy();
    }

    private Notification makeNotification() {
        Intent intent = new Intent(this, LullabyActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NotificationHelper.getLullabyChannelId())
                .setSmallIcon(R.drawable.ic_evvolin_notification)
                .setContentTitle(mTitle)
                .setContentText(getString(R.string.baby_music_box))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * Plays the song at list index idx, replacing the one playing. type is
     * LullabyActivity.SONG_TYPE_MUSIC or SONG_TYPE_WHITE_NOISE.
     */
    public void play(String title, int resId, int idx, int type) {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mPlayer = (type == LullabyActivity.SONG_TYPE_MUSIC) ? mMusicPlayer : mWhiteNoisePlayer;
        mTitle = title;
        mCurrPosition = idx;
        mPlayer.play(resId);
        // A fade-out in progress goes on with the new song; otherwise it plays at full volume.
        if (!needToKeepVolume()) {
            mPlayer.setVolume(1.0f);
        }
        if (mRingtoneOff) {
            muteRingtone();
        }
        startForeground(NOTIFICATION_ID, makeNotification());
    }

    /**
     * Stops playback and leaves the foreground. The service ends once the screen unbinds.
     */
    public void pause() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        restoreRingtone(mRingtoneOnWhenFinished);
        stopForeground(true);
        stopSelf();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * The list index of the song played last, or -1 before the first.
     */
    public int getCurrPosition() {
        return mCurrPosition;
    }

    /**
     * Counts down from sec, reporting each second; at zero playback stops.
     */
    public void startTimer(int sec) {
        stopTimer();
        mRemainSec = sec;
        mTimerRunning = true;
        if (mCallback != null) {
            mCallback.setTimerUI(mRemainSec);
        }
        mHandler.postDelayed(mTimerTick, 1000);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mTimerTick);
        // A fade-out that had begun is undone, since nothing will stop the sound now.
        if (mTimerRunning && mFadeOut && isPlaying()) {
            mPlayer.setVolume(1.0f);
        }
        mTimerRunning = false;
    }

    public boolean isTimerRunning() {
        return mTimerRunning;
    }

    public void setFadeOut(boolean fadeOut) {
        mFadeOut = fadeOut;
    }

    /**
     * off mutes the ringer while a sound plays; onWhenFinished gives it back when playback ends.
     */
    public void setRingtoneOnOff(boolean off, boolean onWhenFinished) {
        mRingtoneOff = off;
        mRingtoneOnWhenFinished = onWhenFinished;
        if (isPlaying()) {
            if (off) {
                muteRingtone();
            } else {
                restoreRingtone(true);
            }
        }
    }

    public void registerCallback(ICallback callback) {
        mCallback = callback;
    }

    /**
     * True while a fade-out is under way, so a song changed then goes on at the lowered volume.
     */
    private boolean needToKeepVolume() {
        return mFadeOut && mTimerRunning && mRemainSec < FADE_OUT_SEC;
    }

    private void muteRingtone() {
        if (mRingerModeBeforeMute >= 0) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mRingerModeBeforeMute = audioManager.getRingerMode();
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (SecurityException e) {
            // From Android N, silent mode needs Do Not Disturb access; vibrate mode does not.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    private void restoreRingtone(boolean turnOn) {
        if (mRingerModeBeforeMute < 0) {
            return;
        }
        if (turnOn) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            try {
                audioManager.setRingerMode(mRingerModeBeforeMute);
            } catch (SecurityException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        mRingerModeBeforeMute = -1;
    }
}
