/*
 * Plays one sound resource on an endless loop through a SoundPool that each play call builds
 * afresh, holding at most one stream. Loading runs asynchronously, and playback starts only in
 * onLoadComplete. A read-write lock guards the pool reference: play and stop create or release it
 * under the write lock, while onLoadComplete and setVolume use the read lock and check for null,
 * so a stop that comes before loading finishes leaves nothing to start. Volume changes are
 * remembered and reused on the next load when the callback asks for it.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Plays a sound resource in an endless loop through SoundPool.
 */
public class SoundPoolPlayer implements SoundPool.OnLoadCompleteListener, LullabyService.LullabyPlayer {

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private Context mContext;
    private SoundPool mSoundPool;
    private int mSoundId;
    private int mStreamId;
    private LullabyService.CallbackForSoundPoolPlayer mCallback;
    private boolean mIsPlaying;
    private float mVolume;

    private static final String TAG = "SoundPoolPlayer";

    public SoundPoolPlayer(Context context,  LullabyService.CallbackForSoundPoolPlayer callback) {
        mContext = context;
        mCallback = callback;
        mVolume = 1.0f;     //default to 1.0
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The last volume set is reused only when needToKeepVolume returns true. Otherwise
        // playback starts at full volume and the remembered value is reset to 1.0.
        float volume = 1.0f;
        if (mCallback.needToKeepVolume()) {
            volume = this.mVolume;
            Log.d(TAG, "needToKeepVolume: " + volume);
        }
        else {
            volume = 1.0f;
            this.mVolume = 1.0f;
        }

        rwl.readLock().lock();
        if (mSoundPool != null) {
            int loop = -1;  // loop forever
            // A loop count of -1 repeats the sound until it is stopped. The stream id is kept so
            // that setVolume and stop can address this stream.
            mStreamId = mSoundPool.play(sampleId, volume, volume, 1, loop, 1.0f);
            mIsPlaying = true;
        }
        rwl.readLock().unlock();
    }

    @Override
    public void play(int playResourceId) {
        rwl.writeLock().lock();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
        }
        else
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, /*srcQuality*/0);

        mSoundPool.setOnLoadCompleteListener(this);
        mSoundId = mSoundPool.load(mContext, playResourceId, 1);
        // The player counts as playing as soon as loading begins, before onLoadComplete has
        // started any sound.
        mIsPlaying = true;
        rwl.writeLock().unlock();
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void setVolume(float volume) {
            Log.d(TAG, "setVolume:" + volume);

            rwl.readLock().lock();
            // When no pool exists, the volume is neither applied nor remembered, so it does not
            // carry over to a later play.
            if (mSoundPool != null) {
                mVolume = volume;
                mSoundPool.setVolume(mStreamId, volume, volume);
            }
            rwl.readLock().unlock();
    }

    public void stop() {
        rwl.writeLock().lock();
        if (mSoundPool != null) {
            // The stream is stopped first, then the sample is unloaded and the pool released. The
            // pool is set to null last, so later calls see that nothing is playing.
            mSoundPool.stop(mStreamId);
            mSoundPool.unload(mSoundId);
            mSoundPool.release();

            mSoundPool = null;
            mIsPlaying = false;
        }
        rwl.writeLock().unlock();
    }
}
