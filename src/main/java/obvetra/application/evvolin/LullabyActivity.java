/*
 * Plays bundled lullaby music and white-noise tracks through a bound LullabyService, with a sleep
 * timer and playback settings. onCreate builds three parallel track lists by scanning raw
 * resources, wires the buttons and binds the service. onServiceConnected registers a timer
 * callback, restores the play state and track index, pushes the saved settings to the service and
 * adds the LullabyFragment that shows the list. Buttons and fragment callbacks move mCurrSongIdx,
 * call the service and save the index. Timer ticks from the service are posted to a handler that
 * updates the clock and buttons.
 */
package obvetra.application.evvolin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.dialog.TimerDialog;

public class LullabyActivity extends BaseActivity
		implements LullabyFragment.OnListSelectedCallback, TimerDialog.TimerDialogListener, LullabyFragment.SettingsDialog.SettingsDialogListener
{
	private final static String TAG = "LullabyActivity";
    /**
     * Message codes for MessageHandler: MSG_SET_TIMER_UI carries the remaining seconds in arg1,
     * and MSG_SET_TIME_OVER has no payload.
     */
    private static final int MSG_SET_TIMER_UI = 0;
    private static final int MSG_SET_TIME_OVER = 1;
    /**
     * Null until onServiceConnected runs; the click listeners return early while it is null.
     */
    private LullabyService mService;
    /**
     * Starts as the result of bindService and is cleared on disconnect; onDestroy unbinds only
     * while it is true.
     */
    private boolean mIsBound = false;
    private ImageButton ibPlay, ibTimerOnOff;
    private TextView tvTime;

    private Toolbar mToolbar;

    /**
     * The handler holds the activity only weakly, so queued timer messages do not keep a closed
     * screen alive.
     */
    private Handler mHandler = new MessageHandler(this);
    
    public static final boolean DEFAULT_AUTO_PLAY = true;
    public static final String PREF_KEY_AUTO_PLAY = "lullaby_auto_play";
    public static final boolean DEFAULT_AUTO_TIMER = true;
    public static final String PREF_KEY_AUTO_TIMER = "lullaby_auto_timer";
    private static final String PREF_KEY_LAST_PLAYED_SONG_ID = "PrefKeyLastPlayedSongId";
    
    public static final String PREF_KEY_FADE_OUT = "lullaby_fade_out";
    public static final String PREF_KEY_RINGTONE_OFF = "lullaby_ringtone_off";
    public static final String PREF_KEY_RINGTONE_ON_WHEN_FINISHED = "lullaby_ringtone_on_when_finished";
    public static final String PREF_KEY_TIMER_VALUE = "lullaby_timer_value";
    /**
     * Stored in seconds; resetTimerValue would show this default as 1:00:00 in the clock format.
     */
    public static final int DEFAULT_TIMER_VALUE_IN_SEC = 3600;  // 1 hour

    /**
     * A name with this prefix never starts with RAW_LULLABY_PREFIX and the reverse is also true,
     * so the two scans in getSongList never pick the same resource twice.
     */
    static final String RAW_LULLABY_MUSIC_PREFIX = "music_lullaby_";
    static final String RAW_LULLABY_PREFIX = "lullaby_";
    static final int SONG_TYPE_MUSIC = 1;
    static final int SONG_TYPE_WHITE_NOISE = 2;
    
	/**
	 * Maps a resource name with its prefix removed to a title string; names not listed fall back
	 * to their underscores turned into spaces.
	 */
	private static final Map<String, Integer> SONG_LIST_PRESET;
    static 
    {
    	SONG_LIST_PRESET = new HashMap<String, Integer>();
    	SONG_LIST_PRESET.put("brahms_lullaby_music", R.string.brahms_lullaby);
    	SONG_LIST_PRESET.put("mozart_lullaby_music", R.string.mozart_lullaby);

    	SONG_LIST_PRESET.put("hair_dryer", R.string.hair_dryer);
    	SONG_LIST_PRESET.put("rain", R.string.rain);
    	SONG_LIST_PRESET.put("rain_in_a_car", R.string.rain_in_a_car);
    	SONG_LIST_PRESET.put("shower", R.string.shower);
    	SONG_LIST_PRESET.put("stream", R.string.stream);
    	SONG_LIST_PRESET.put("vacuum", R.string.vacuum);
    	SONG_LIST_PRESET.put("waterfall", R.string.waterfall);
    }
	/**
	 * mSongResList, mSongTitleList and mSongTypeList are filled together, so one index names the
	 * same track in all three; mCurrSongIdx indexes them.
	 */
	private ArrayList<Integer> mSongResList;
    private ArrayList<String> mSongTitleList;
    private ArrayList<Integer> mSongTypeList;
    private int mCurrSongIdx;
    
    private int getLastPlayedSongId() {
    	// Every preference in this screen uses the "evvolin_pref" file.
    	return getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_LAST_PLAYED_SONG_ID, 0);
    }
    
    /**
     * For example "rain" gives the rain title string, while an unlisted "ocean_waves" gives "ocean
     * waves"; if lookup throws, the error is logged and "Unknown" is returned.
     */
    private String getSongTitleByFilename(String filename) { 	
    	String res = "Unknown";
    	
    	try {
	    	if (SONG_LIST_PRESET.containsKey(filename))
	    		res = getString(SONG_LIST_PRESET.get(filename));
	    	else
	    		res = filename.replace("_", " ");
    	} catch (Exception e) {
    		Log.e(TAG, Log.getStackTraceString(e));
    	}
    	
    	return res;
    }
    
    /**
     * Drops the seconds part of the stored value and shows hours and minutes with zero seconds;
     * for example 5400 gives hour 1, leaves 1800, gives min 30 and shows 1:30:00 in the clock
     * format.
     */
    private void resetTimerValue() {
    	TextView tvTime = (TextView) findViewById(R.id.tvTime);
    	
    	int timerValue = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_TIMER_VALUE, DEFAULT_TIMER_VALUE_IN_SEC);
    	int hour = timerValue / 3600;	timerValue -= (hour * 3600);
    	int min = timerValue / 60;
		tvTime.setText(getString(R.string.format_time_digital_clock, hour, min, 0));
    }
    
    private void saveLastPlayedSongId(int id) {
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putInt(PREF_KEY_LAST_PLAYED_SONG_ID, id).apply();
    }
    
    /**
     * Needs a bound service and the fragment in its container. Plays the current track, saves its
     * index, and starts the auto timer when that setting is on and no countdown is running. When
     * showConfig is true, it also shows a toast with the current settings.
     */
    private void startPlay(boolean showConfig) {
    	startServiceIfNeeded();
    	LullabyFragment fragment = (LullabyFragment)getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
    	// An index of -1 falls back to the first track.
    	if (mCurrSongIdx == -1)
    		mCurrSongIdx = 0;
    	String currSongTitle = mSongTitleList.get(mCurrSongIdx);
    	int currSongRes = mSongResList.get(mCurrSongIdx);
    	int currSongType = mSongTypeList.get(mCurrSongIdx);
    	// The service plays first, so the fragment is then given the position the service reports
    	// rather than the local index.
    	mService.play(currSongTitle, currSongRes, mCurrSongIdx, currSongType);
    	saveLastPlayedSongId(mCurrSongIdx);
    	fragment.play(mService.getCurrPosition());
    	
    	// read settings for the status message
    	boolean fadeOut = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_FADE_OUT, false);
    	boolean ringtoneOff = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_RINGTONE_OFF, false);
    	boolean ringtoneOnWhenFinished = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, false);
    	
    	// start timer
    	boolean isTimerAuto = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_AUTO_TIMER, DEFAULT_AUTO_TIMER);
    	// A countdown already running is left alone and not restarted by pressing play.
    	if (isTimerAuto && mService.isTimerRunning() == false) {						
    		int timerValue = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_TIMER_VALUE, DEFAULT_TIMER_VALUE_IN_SEC);
    		mService.startTimer(timerValue);
    	}	  			    			
    	
    	// show configuration status to user
    	if (showConfig) {
	    	String status = "[" + getString(R.string.current_config_status) + "]";
			status += "\n";
			status += fadeOut ? "-" + getString(R.string.reduce_volume_in_steps) : "-" + getString(R.string.keep_volume);			
			status += "\n";
			// When ringtones are blocked, this opens a parenthesis that the branch below fills
			// with the when-finished choice and closes.
			status += ringtoneOff ? "-" + getString(R.string.block_ringtone_etc) + "\n (" : "-" + getString(R.string.do_not_block_ringtone_etc);
			if (ringtoneOff) {				
				if (ringtoneOnWhenFinished) {
					status += getString(R.string.trun_on_ringtone_when_finished);
				} else {
					status += getString(R.string.do_not_turn_on_ringtone_when_finished);
				}				
				status += ")";
			}
			
			Util.showToast(this, status);
    	}
		
		ibPlay.setImageResource(R.drawable.ic_pause_white_36dp);
    }
    
    /**
     * Starting the service, and not only binding it, keeps playback alive after this activity
     * unbinds. The check short-circuits, so isPlaying is not called when no service is running. On
     * Android O and later a started foreground service must call startForeground soon.
     */
    private void startServiceIfNeeded() {
    	if (isServiceRunning() == false || mService.isPlaying() == false) {
			// start service    
			Intent intent = new Intent(this, LullabyService.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}							
		}
    }
    
	/**
	 * Reads every field of R.raw by reflection. A first pass collects music tracks and a second
	 * collects white noise, so all music entries come before any white-noise entry. Order within
	 * each group follows getFields.
	 */
	public void getSongList() {
		Field[] fields=R.raw.class.getFields();
		mSongTitleList = new ArrayList<String>();
        mSongResList = new ArrayList<Integer>();
        mSongTypeList = new ArrayList<Integer>();
        
		for(Field field : fields) {
			String fieldName = field.getName(); 			
			if (fieldName.length() > RAW_LULLABY_MUSIC_PREFIX.length() 
					&& fieldName.substring(0, RAW_LULLABY_MUSIC_PREFIX.length()).equals(RAW_LULLABY_MUSIC_PREFIX)) {
				mSongTypeList.add(SONG_TYPE_MUSIC);
				String title = getSongTitleByFilename(fieldName.substring(RAW_LULLABY_MUSIC_PREFIX.length()));
	        	mSongTitleList.add(title);
	        	
	        	try {
	        		// The fields are static, so the object argument to getInt is ignored and the
	        		// resource id is read.
	        		int s = field.getInt(field);
	        		mSongResList.add(s);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}				
			}				
		}
		
		for(Field field : fields)
		{
			String fieldName = field.getName(); 			
			if (fieldName.length() > RAW_LULLABY_PREFIX.length() 
					&& fieldName.substring(0, RAW_LULLABY_PREFIX.length()).equals(RAW_LULLABY_PREFIX))
			{
				mSongTypeList.add(SONG_TYPE_WHITE_NOISE);
				String title = getSongTitleByFilename(fieldName.substring(RAW_LULLABY_PREFIX.length()));
	        	mSongTitleList.add(title);
	        	
	        	try {
	        		int s = field.getInt(field);
	        		mSongResList.add(s);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}				
			}				
		}
		
		// Restores the saved index, which is 0 when none has been saved.
		mCurrSongIdx = getLastPlayedSongId();
	}

	/**
	 * Matches running services by class name against LullabyService.
	 */
	public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LullabyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
	/**
	 * When a countdown is running, this stops it and resets the clock to the saved value. The
	 * toast appears only while music is still playing, because playback then goes on without an
	 * automatic stop. Otherwise it opens the timer dialog, whose result comes back in
	 * onFinishTimerDialog.
	 */
	View.OnClickListener onTimerOnOff = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			if (mService == null)
				return;
			if (mService.isTimerRunning()) {
				ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
				resetTimerValue();
				mService.stopTimer();
				if (mService.isPlaying())
					Util.showToast(LullabyActivity.this, getString(R.string.you_stopped_timer_and_auto_stop_disabled));
			}
			else {
				new TimerDialog(LullabyActivity.this, LullabyActivity.this).show();
			}
		}
	};	

	View.OnClickListener onTime = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			new TimerDialog(LullabyActivity.this, LullabyActivity.this).show();
		}
	};	
	
	/**
	 * Handles prev, next and play/pause. Prev and next wrap around the list, play the new track
	 * and save its index. The play button icon, which defaults to the play arrow, is set once
	 * after the switch.
	 */
	View.OnClickListener onControl = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {			
			if (mService == null)
				return;
			int drawable = R.drawable.ic_play_arrow_white_36dp;	
			LullabyFragment fragment = (LullabyFragment)getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
			switch (v.getId()) {
			case R.id.ibPrev:				
				// Wraps backwards; for example with 9 tracks, index 0 becomes -1 and then 8.
				mCurrSongIdx = mCurrSongIdx - 1;
				if (mCurrSongIdx < 0) 
					mCurrSongIdx = mSongTitleList.size() - 1;
				
				String currSongTitle = mSongTitleList.get(mCurrSongIdx);
				int currSongRes = mSongResList.get(mCurrSongIdx);
				int currSongType = mSongTypeList.get(mCurrSongIdx);
				mService.play(currSongTitle, currSongRes, mCurrSongIdx, currSongType);
				saveLastPlayedSongId(mCurrSongIdx);
				fragment.prev();
				drawable = R.drawable.ic_pause_white_36dp;
				break;
			case R.id.ibNext:
				// A negative index is first treated as 0, so next from -1 lands on the second
				// track. With 9 tracks, index 8 becomes 9 and wraps to 0.
				if (mCurrSongIdx < 0)
					mCurrSongIdx = 0; 												
				mCurrSongIdx = mCurrSongIdx + 1;
				if (mCurrSongIdx >= mSongTitleList.size()) 
					mCurrSongIdx = 0;
				
				currSongTitle = mSongTitleList.get(mCurrSongIdx);
				currSongRes = mSongResList.get(mCurrSongIdx);
				currSongType = mSongTypeList.get(mCurrSongIdx);
				mService.play(currSongTitle, currSongRes, mCurrSongIdx, currSongType);
				saveLastPlayedSongId(mCurrSongIdx);
				fragment.next();
				drawable = R.drawable.ic_pause_white_36dp;
				break;
			case R.id.ibPlay:
				if (mService.isPlaying()) {
					drawable = R.drawable.ic_play_arrow_white_36dp;
					mService.pause();
					fragment.pause();
				} else {
					drawable = R.drawable.ic_pause_white_36dp;
					startPlay(true);
				}
				break;
			} // end switch

			ibPlay.setImageResource(drawable);
		}
	};
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	LullabyService.LullabyBinder binder = (LullabyService.LullabyBinder) service;
            mService = binder.getService();
            mService.registerCallback(mCallback);
            mIsBound = true;
            
            int drawable = R.drawable.ic_play_arrow_white_36dp;
            if (mService.isPlaying()) {
            	drawable = R.drawable.ic_pause_white_36dp;
            	// While playing, the service's position wins over the saved index, so the screen
            	// matches the track actually playing.
            	mCurrSongIdx = mService.getCurrPosition();
            } else {
            	mCurrSongIdx = getLastPlayedSongId();
            }
            ibPlay.setImageResource(drawable);
            
            // With no countdown the saved value is shown at once. With a running countdown the
            // controls stay hidden until the first setTimerUI tick makes them visible in
            // changeTimerUI.
            if (mService.isTimerRunning() == false) {
            	ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
            	resetTimerValue();
            	
            	ibTimerOnOff.setVisibility(View.VISIBLE);
            	tvTime.setVisibility(View.VISIBLE);
            }
                      
            // update settings             
            boolean fadeOut = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_FADE_OUT, false);
        	boolean ringtoneOff = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_RINGTONE_OFF, false);	
        	boolean ringtoneOnWhenFinished = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, false);
            mService.setFadeOut(fadeOut);
            mService.setRingtoneOnOff(ringtoneOff, ringtoneOnWhenFinished);
            
            // add fragment
        	boolean isDestroyed = false;
        	// isDestroyed exists only from API 17; older versions fall back to isFinishing.
        	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDestroyed = LullabyActivity.this.isDestroyed();
            } else {
                isDestroyed = LullabyActivity.this.isFinishing();
            }
        	if (!isDestroyed)
        	{
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                LullabyFragment lullabyDirectPlayFragment = new LullabyFragment();            
                Bundle bnd = new Bundle();
                // The fragment receives the title list, the current index and the state as the
                // string "play" or "pause".
                bnd.putStringArrayList("song_list", mSongTitleList);
                bnd.putInt("playing_song_idx", mCurrSongIdx);
                bnd.putString("playing_state", mService.isPlaying() ? "play" : "pause");
                lullabyDirectPlayFragment.setArguments(bnd);                        
                fragmentTransaction.replace(R.id.lullaby_frgament_container, lullabyDirectPlayFragment);         
                // The bind can complete after the activity state was saved, where a plain commit
                // would throw IllegalStateException.
                fragmentTransaction.commitAllowingStateLoss();
        	}
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mIsBound = false;
        }
    };   
    
    // Forwards timer updates from the service to the UI thread
    LullabyService.ICallback mCallback = new LullabyService.ICallback() {
		@Override
		public void setTimerUI(int currValue) {
			Message message = new Message();
			message.what = MSG_SET_TIMER_UI;
			// arg1 holds the remaining seconds, which changeTimerUI formats.
			message.arg1 = currValue;
			mHandler.sendMessage(message);
		}
		
		@Override
		public void timeOver() {
			mHandler.sendEmptyMessage(MSG_SET_TIME_OVER);			
		}
	};
	
    /**
     * Every branch reads the weak reference and returns if the activity is gone or no longer alive
     * before touching views.
     */
    private static class MessageHandler extends Handler
    {
    	private final WeakReference<LullabyActivity> mActivity;

        MessageHandler(LullabyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        
        @Override
        public void handleMessage(android.os.Message msg)
    	{
        	switch (msg.what)
        	{
        	case MSG_SET_TIMER_UI:        		
        		changeTimerUI(msg.arg1);
        		break;
        	// When the countdown ends, the fragment is paused if present and both buttons return
        	// to their idle icons.
        	case MSG_SET_TIME_OVER:
        		LullabyActivity activity = mActivity.get();
        		if (!Util.isActivityAlive(activity))
    	            return;
        		
        		LullabyFragment fragment = (LullabyFragment)activity.getSupportFragmentManager().findFragmentById(R.id.lullaby_frgament_container);
        		if (fragment != null)
        			fragment.pause();
        		activity.ibPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            	activity.ibTimerOnOff.setImageResource(R.drawable.ic_timer_white_36dp);
        		break;
        	}        	
    	}    	

		private void changeTimerUI(int currValue) {
        	LullabyActivity activity = mActivity.get();
        	if (!Util.isActivityAlive(activity))
	            return;
        	
			// The timer-off icon marks a running countdown; pressing the button then stops it.
			activity.ibTimerOnOff.setImageResource(R.drawable.ic_timer_off_white_36dp);
			activity.tvTime.setText(getTimeText(activity.getApplicationContext(), currValue));
        	
        	activity.ibTimerOnOff.setVisibility(View.VISIBLE);
        	activity.tvTime.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Splits seconds into hours, minutes and seconds; for example 3725 gives 1 hour, 62 - 60 =
		 * 2 minutes and 3725 - 3600 - 120 = 5 seconds.
		 */
		private String getTimeText(Context ctx, int currValue)
		{
			final long totalTime= currValue;
	        long hours= TimeUnit.SECONDS.toHours(totalTime);
	        long minutes= TimeUnit.SECONDS.toMinutes(totalTime)-TimeUnit.HOURS.toMinutes(hours);
	        long seconds= TimeUnit.SECONDS.toSeconds(totalTime)-TimeUnit.HOURS.toSeconds(hours)-TimeUnit.MINUTES.toSeconds(minutes);
	            
	        return ctx.getString(R.string.format_time_digital_clock, hours, minutes, seconds);
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.lullaby_activity);        
        setAdsContainer(R.id.ads);
                
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		
		// Runs before bindService, because onServiceConnected hands mSongTitleList to the
		// fragment.
		getSongList();
		
		ibTimerOnOff = (ImageButton) findViewById(R.id.ibTimer);
		ibTimerOnOff.setOnClickListener(onTimerOnOff);
		// The timer button and clock stay hidden until the service connection decides what they
		// show.
		ibTimerOnOff.setVisibility(View.INVISIBLE);
		
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvTime.setOnClickListener(onTime);
		resetTimerValue();		
		tvTime.setVisibility(View.INVISIBLE);

		findViewById(R.id.ibPrev).setOnClickListener(onControl);
		findViewById(R.id.ibNext).setOnClickListener(onControl);
		
		ibPlay = (ImageButton) findViewById(R.id.ibPlay);
		ibPlay.setOnClickListener(onControl);
		
		// when ringtones are blocked and the "ringtone on when finished" option was never saved, default it to on
		SharedPreferences pref = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		if (pref.getBoolean(PREF_KEY_RINGTONE_OFF, false) && !pref.contains(PREF_KEY_RINGTONE_ON_WHEN_FINISHED)) {
			pref.edit().putBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, true).apply();
		}
		
		// bind service
		Intent intent = new Intent(this, LullabyService.class);
		// mIsBound records whether binding started, so onDestroy knows whether to unbind.
		mIsBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    } // end onCreate

    @Override
    protected void onDestroy()
    {
    	if (mIsBound)
    		unbindService(serviceConnection);
    	// Unbinding does not stop the service if it was started by startServiceIfNeeded, so
    	// playback can continue.
    	super.onDestroy();
    }
    
    /**
     * Saves all five settings; only the last write uses commit, which writes synchronously.
     * Fade-out and ringtone settings go to the service at once. The auto-play and auto-timer
     * values are only stored and later read by startPlay and onFinishTimerDialog.
     */
    @Override
    public void onFinishSettingsDialog(final boolean fadeOut, final boolean ringtoneOff, final boolean ringtoneOnWhenFinished, boolean autoPlay, boolean autoTimer)
    {
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_FADE_OUT, fadeOut).apply();
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_RINGTONE_OFF, ringtoneOff).apply();
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_RINGTONE_ON_WHEN_FINISHED, ringtoneOnWhenFinished).apply();
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_AUTO_PLAY, autoPlay).apply();
    	getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_AUTO_TIMER, autoTimer).commit();
        mService.setFadeOut(fadeOut);
        mService.setRingtoneOnOff(ringtoneOff, ringtoneOnWhenFinished);
    }

	@Override
	public void onFinishTimerDialog(int hour, int minute) {
		// Any running countdown is stopped before the new one starts.
		if (mService.isTimerRunning())
			mService.stopTimer();
		
		String timeText = getString(R.string.format_time_digital_clock, hour, minute, 0);
		tvTime.setText(timeText);
		ibTimerOnOff.setImageResource(R.drawable.ic_timer_off_white_36dp);
		
		// For example 1 hour 30 minutes gives 5400 seconds, saved so later auto timers and
		// resetTimerValue reuse it.
		int totalValue = hour * 60 * 60 + minute * 60;
		getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putInt(PREF_KEY_TIMER_VALUE, totalValue).commit();
		mService.startTimer(totalValue);

		// auto play when timer on
		boolean isPlayAuto = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_AUTO_PLAY, DEFAULT_AUTO_PLAY);
    	// Because the timer was just started, startPlay sees it running and does not start a
    	// second one.
    	if (isPlayAuto && mService.isPlaying() == false)
    		startPlay(true);
	}
    

    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		
		mToolbar.setTitle(getString(R.string.baby_music_box));// Title
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onStop() {		
		// A countdown with nothing playing is cancelled when the screen leaves view, while a
		// countdown during playback keeps running.
		if (mService != null && mService.isTimerRunning() && !mService.isPlaying())
			mService.stopTimer();
        super.onStop();
    }
	
    @Override
    protected int getCurrentNavItemID() {
    	return R.id.baby_music_box;
    }
	
	/**
	 * Called by the fragment; it pauses the service and shows the play arrow again.
	 */
	@Override
	public void pause() {
		mService.pause();		
		ibPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
	}
	
	@Override
	public void playSongIdx(int idx) {
		mCurrSongIdx = idx;
		startPlay(false);
	}
}
