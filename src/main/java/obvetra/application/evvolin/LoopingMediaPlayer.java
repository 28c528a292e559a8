/*
 * Loops one raw audio resource without a gap by chaining two MediaPlayer instances with
 * setNextMediaPlayer on API 16 and above, falling back to setLooping on older releases. play
 * builds the pair, and onCompletion releases the player that just finished, recreates it and
 * queues it behind the other, so the two alternate. A read-write lock guards the player fields,
 * volume and playing flag across these calls.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LoopingMediaPlayer implements LullabyService.LullabyPlayer, MediaPlayer.OnCompletionListener {

    private Context mContext;
    private int mResId;
    /**
     * Kept across play calls, so a new resource starts at the last volume set while playing;
     * starts at full volume 1.0.
     */
    private float mVolume;

    private MediaPlayer mPlayer1;
    private MediaPlayer mPlayer2;

    private boolean mIsPlaying;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    public LoopingMediaPlayer(Context context) {
        mContext = context;
        mVolume = 1.0f;
    }

    @SuppressWarnings("deprecation")
    private void initPlayerLocked(MediaPlayer mp) {

        mp.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        // Every player gets this instance as completion listener, which is what drives the swap in
        // onCompletion.
        mp.setOnCompletionListener(this);
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCompletion(MediaPlayer mp) {
        rwl.writeLock().lock();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Example: player 1 ends and player 2 starts on its own; player 1 is then rebuilt and
            // set as player 2's next, and the following completion swaps the roles.
            if (mp == mPlayer1) {
                mPlayer1.release();
                mPlayer1 = MediaPlayer.create(mContext, mResId);
                mPlayer1.setVolume(mVolume, mVolume);
                initPlayerLocked(mPlayer1);
                mPlayer2.setNextMediaPlayer(mPlayer1);
            } else {
                mPlayer2.release();
                mPlayer2 = MediaPlayer.create(mContext, mResId);
                mPlayer2.setVolume(mVolume, mVolume);
                initPlayerLocked(mPlayer2);
                mPlayer1.setNextMediaPlayer(mPlayer2);
            }
        }
        rwl.writeLock().unlock();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void play(int resId) {
        // Releases any earlier pair before taking the lock here, since stop takes the write lock
        // itself.
        stop();

        rwl.writeLock().lock();
        mResId = resId;
        mPlayer1 = MediaPlayer.create(mContext, mResId);
        mPlayer1.setVolume(mVolume, mVolume);
        mPlayer1.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayer2 = MediaPlayer.create(mContext, mResId);
            mPlayer2.setVolume(mVolume, mVolume);
            mPlayer1.setNextMediaPlayer(mPlayer2);
            initPlayerLocked(mPlayer2);
        } else {
            mPlayer1.setLooping(true);
        }
        initPlayerLocked(mPlayer1);
        mIsPlaying = true;
        rwl.writeLock().unlock();
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void setVolume(float volume) {
        rwl.readLock().lock();

        // A change made while stopped is ignored and does not update mVolume.
        if (mIsPlaying) {
            mVolume = volume;

            if (mPlayer1 != null) {
                mPlayer1.setVolume(mVolume, mVolume);
            }
            if (mPlayer2 != null) {
                mPlayer2.setVolume(mVolume, mVolume);
            }
        }
        rwl.readLock().unlock();
    }

    @Override
    public void stop() {
        rwl.writeLock().lock();
        if (mPlayer1 != null) {
            mPlayer1.stop();
            mPlayer1.release();
            mPlayer1 = null;
        }
        if (mPlayer2 != null) {
            mPlayer2.stop();
            mPlayer2.release();
            mPlayer2 = null;
        }
        mIsPlaying = false;
        rwl.writeLock().unlock();
    }
}
