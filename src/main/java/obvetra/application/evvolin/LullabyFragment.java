/*
 * Shows the lullaby titles as a scrolling list, marks the current song and whether it is playing,
 * and passes row taps to the host activity through OnListSelectedCallback. The current index and
 * play/pause state come from the fragment arguments in onCreate. The adapter reads them on every
 * bind, and the host keeps them in step by calling play, pause, next and prev, each of which
 * refreshes the list. The options menu opens a settings dialog, which loads five booleans from the
 * "evvolin_pref" preferences and hands the checked values to the activity, and a notice dialog
 * that opens by itself only the first time.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class LullabyFragment extends Fragment {
    private static final String TAG = "LullabyFragment";

    /**
     * Flag in the "evvolin_pref" file that records that the notice dialog has already opened once.
     */
    private static final String PREF_KEY_LULLABY_ATTENTION_SHOWED = "lullaby_attention_showed";

    /**
     * Argument keys read in onCreate: a string ArrayList of titles, an int index and a state
     * string compared against TYPE_STATE_PLAY.
     */
    public static final String ARGS_SONG_LIST = "song_list";
    public static final String ARGS_PLAYING_SONG_IDX = "playing_song_idx";
    public static final String ARGS_PLAYING_STATE = "playing_state";

    public static final String TYPE_STATE_PLAY = "play";
    public static final String TYPE_STATE_PAUSE = "pause";

    /**
     * Host activity, cast in onAttach. Row clicks call it after the fragment has updated its own
     * state.
     */
    OnListSelectedCallback mCallback;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private View mRootView;
    private ArrayList<String> mSongList;

    /**
     * Position in mSongList that is highlighted. onCreate clamps it to at least 0, and next/prev
     * wrap it within the list size.
     */
    private int mCurrSongIdx;
    /**
     * Holds only TYPE_STATE_PLAY or TYPE_STATE_PAUSE. onCreate always sets it, which keeps the
     * equals calls in the click handler and onBindViewHolder from seeing null.
     */
    private String mCurrState;

    /**
     * Builds an AlertDialog of five checkboxes preset from stored preferences. It does not write
     * preferences; OK only reports the checked values to the listener.
     */
    public static class SettingsDialog {
        private final AlertDialog mDialog;
        final Context mContext;

        private CheckBox cbFadeOut;
        private CheckBox cbAutoPlay;
        private CheckBox cbAutoTimer;
        private CheckBox cbTurnOffRingTone;
        private CheckBox cbTurnOnRingToneWhenFinished;

        public interface SettingsDialogListener {
            void onFinishSettingsDialog(boolean fadeOut, boolean ringOff, boolean ringOnWhenFinished, boolean autoPlay, boolean autoTimer);
        }

        /**
         * getView() runs as the setView argument, so every checkbox field is assigned before
         * create() and before the change listener is registered. Because the stored states are
         * applied before registration, loading them does not trigger the ring-off handler, and the
         * saved "ring on when finished" value is not overwritten.
         */
        public SettingsDialog(Context context, @StringRes int titleId, final SettingsDialogListener listener) {
            mContext = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(titleId)
                    .setView(getView())
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Values are read when OK is clicked, so they reflect any toggling the
                            // user did. A null listener simply drops them.
                            boolean fadeOut = cbFadeOut.isChecked();
                            boolean turnOffRingTone = cbTurnOffRingTone.isChecked();
                            boolean autoPlay = cbAutoPlay.isChecked();
                            boolean autoTimer = cbAutoTimer.isChecked();
                            boolean turnonRingWhenFinished = cbTurnOnRingToneWhenFinished.isChecked();

                            if (listener != null) {
                                listener.onFinishSettingsDialog(fadeOut, turnOffRingTone, turnonRingWhenFinished, autoPlay, autoTimer);
                            }
                            dialog.dismiss();
                        }
                    });
            mDialog = builder.create();
            cbTurnOffRingTone.setOnCheckedChangeListener(onTurnOffCheckedChangeListener);
        }

        /**
         * Makes "turn ringtone on when finished" depend on "turn ringtone off". Checking the
         * latter enables and checks it, and unchecking clears and disables it, so OK can report
         * ringOnWhenFinished as true only together with ringOff.
         */
        CompoundButton.OnCheckedChangeListener onTurnOffCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == cbTurnOffRingTone.getId()) {

                    if (isChecked) {
                        cbTurnOnRingToneWhenFinished.setEnabled(true);
                        cbTurnOnRingToneWhenFinished.setChecked(true);
                    } else {
                        cbTurnOnRingToneWhenFinished.setChecked(false);
                        cbTurnOnRingToneWhenFinished.setEnabled(false);
                    }
                }
            }
        };

        /**
         * Inflates the dialog layout, binds the five checkbox fields the constructor and listener
         * rely on, and presets them from preferences.
         */
        private View getView() {
            View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dialog_lullaby_settings, null);

            cbFadeOut = (CheckBox) view.findViewById(R.id.cbFadeOut);
            cbTurnOffRingTone = (CheckBox) view.findViewById(R.id.cbTurnOffRingTone);
            cbTurnOnRingToneWhenFinished = (CheckBox) view.findViewById(R.id.cbTurnOnRingtoneWhenFinished);
            cbAutoPlay = (CheckBox) view.findViewById(R.id.cbAutoPlayOnTimerSet);
            cbAutoTimer = (CheckBox) view.findViewById(R.id.cbAutoTimerOnPlay);

            // All settings live in the "evvolin_pref" file. Fade-out and both ringtone options
            // default to false, and auto play and auto timer default to true.
            boolean fadeOut = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("lullaby_fade_out", false);
            boolean ringOff = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("lullaby_ringtone_off", false);
            boolean ringOnWhenFinished = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("lullaby_ringtone_on_when_finished", false);
            boolean autoPlay = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("lullaby_auto_play", true);
            boolean autoTimer = mContext.getSharedPreferences("evvolin_pref", Activity.MODE_PRIVATE).getBoolean("lullaby_auto_timer", true);

            // Applies the same dependency as the change listener: the stored ring-on value is
            // shown only when ring-off is stored as true. Otherwise the box starts unchecked and
            // disabled.
            if (ringOff) {
                cbTurnOnRingToneWhenFinished.setEnabled(true);
                cbTurnOnRingToneWhenFinished.setChecked(ringOnWhenFinished);
            } else {
                cbTurnOnRingToneWhenFinished.setChecked(false);
                cbTurnOnRingToneWhenFinished.setEnabled(false);
            }

            cbFadeOut.setChecked(fadeOut);
            cbTurnOffRingTone.setChecked(ringOff);
            cbAutoPlay.setChecked(autoPlay);
            cbAutoTimer.setChecked(autoTimer);
            return view;
        }

        /**
         * A new dialog is built per menu tap, so each showing reloads the stored values.
         */
        public void show() { mDialog.show(); }
    }

    /**
     * Public no-argument constructor, which the Fragment framework needs to recreate the fragment.
     * State comes in through arguments instead.
     */
    public LullabyFragment() {

    }

    /**
     * Implemented by the host activity. playSongIdx receives the tapped row's position, and pause
     * is called when the tapped row is the song already playing.
     */
    interface OnListSelectedCallback {
        public void playSongIdx(int idx);
        public void pause();
    }

    /**
     * Joins three string resources, choosing the dark-theme variants when Util.isDarkTheme reports
     * a dark theme, and renders the result as HTML in a one-button dialog.
     */
    private void showAttentionDialog() {
        String msgStr;
        if (Util.isDarkTheme(getContext())) {
            msgStr = getString(R.string.lullaby_attention_msg1_darktheme)
                    + getString(R.string.lullaby_attention_msg2_darktheme)
                    + getString(R.string.lullaby_attention_msg3_darktheme);
        } else {
            msgStr = getString(R.string.lullaby_attention_msg1)
                    + getString(R.string.lullaby_attention_msg2)
                    + getString(R.string.lullaby_attention_msg3);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.note_for_lullaby))
                .setMessage(Html.fromHtml(msgStr))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the notice only while the flag is unset, then stores true with apply(), which writes
     * asynchronously. Because it runs from onCreate, every fragment creation checks the flag, but
     * only the first one shows the dialog.
     */
    private void showAttentionOnce() {
        SharedPreferences prefs = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        boolean showedAttentionDialog = prefs.getBoolean(PREF_KEY_LULLABY_ATTENTION_SHOWED, false);
        if (!showedAttentionDialog) {
            showAttentionDialog();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_KEY_LULLABY_ATTENTION_SHOWED, true);
            editor.apply();
        }
    }

    /**
     * One row per title. Highlighting reads the enclosing fragment's mCurrSongIdx and mCurrState,
     * so it changes only after a notifyDataSetChanged call.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private String[] mDataSet;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ViewGroup mLyHeaderView;
            private TextView mHeaderView;
            private TextView mTitleView;

            private ImageButton mPlayButton;
            private ImageView mCurrentPointer;

            public ViewHolder(View view) {
                super(view);

                // Shared by the title and the play button. Example: with row 2 current and
                // playing, tapping row 2 pauses it. Tapping row 4, or row 2 while it is paused,
                // calls play on that row and asks the host to play it.
                View.OnClickListener o = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCurrSongIdx == getPosition() && mCurrState.equals(TYPE_STATE_PLAY)) {
                            pause();
                            mCallback.pause();
                        } else {
                            play(getPosition());
                            mCallback.playSongIdx(getPosition());
                            mCurrSongIdx = getPosition();
                        }
                    }
                };
                mLyHeaderView = (ViewGroup) view.findViewById(R.id.lyHeaderView);
                mHeaderView = (TextView) view.findViewById(R.id.tvPlaylist);
                mTitleView = (TextView) view.findViewById(R.id.tvSongTitle);
                mTitleView.setOnClickListener(o);

                mPlayButton = (ImageButton) view.findViewById(R.id.ibSongPlay);
                mPlayButton.setOnClickListener(o);

                mCurrentPointer = (ImageView) view.findViewById(R.id.ivCurrentPointer);
            }

            public TextView getHeaderView() {
                return mHeaderView;
            }
            public ViewGroup getHeaderLayout() {
                return mLyHeaderView;
            }
            public TextView getTitleView() {
                return mTitleView;
            }
            public ImageButton getPlayButton() {
                return mPlayButton;
            }
            public ImageView getCurrentPointer() {return mCurrentPointer; }
        }

        public MyAdapter(String[] dataSet) {
            mDataSet = dataSet;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lullaby_song_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // set header area
            if (position == 0) {
                holder.getHeaderLayout().setVisibility(View.VISIBLE);
            } else {
                holder.getHeaderLayout().setVisibility(View.GONE);
            }

            // Only the displayed text is upper-cased; the stored titles are unchanged.
            holder.getTitleView().setText(mDataSet[position].toUpperCase());

            ImageButton ibPlay = holder.getPlayButton();
            ImageView currentPointer = holder.getCurrentPointer();

            // The pointer marks the current song whether it is playing or paused.
            if (position == mCurrSongIdx) {
                currentPointer.setVisibility(View.VISIBLE);
            } else {
                currentPointer.setVisibility(View.GONE);
            }

            Drawable d;
            // Only the current song in the play state gets the blue pause icon and blue title.
            // Every other row, including a paused current song, shows a grey play icon.
            if (position == mCurrSongIdx && mCurrState.equals(TYPE_STATE_PLAY)) {
                d = Util.getTintedDrawable(getResources(), R.drawable.ic_pause_circle_filled_black_24dp, R.color.primaryBlue);
                holder.getTitleView().setTextColor(getResources().getColor(R.color.primaryBlue));
            } else {
                d = Util.getTintedDrawable(getResources(), R.drawable.ic_play_circle_filled_black_24dp, R.color.md_grey_600);
                holder.getTitleView().setTextColor(getResources().getColor(R.color.text_body_dark));
            }
            ibPlay.setImageDrawable(d);
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }
    }

    /**
     * Fails fast at attach time if the activity cannot receive row taps.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            mCallback = (OnListSelectedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing index reads as 0 and a negative one is clamped to 0. Any state other than
        // "play", including a missing one, becomes pause.
        if (getArguments() != null) {
            mSongList = getArguments().getStringArrayList(ARGS_SONG_LIST);

            int tmpIdx = getArguments().getInt(ARGS_PLAYING_SONG_IDX);
            if (tmpIdx < 0) {
                mCurrSongIdx = 0;
            } else {
                mCurrSongIdx = tmpIdx;
            }

            String tmpState = getArguments().getString(ARGS_PLAYING_STATE);
            if (TYPE_STATE_PLAY.equals(tmpState)) {
                mCurrState = TYPE_STATE_PLAY;
            } else {
                mCurrState = TYPE_STATE_PAUSE;
            }
        } else {
            // Without arguments the list is empty and nothing is playing.
            mSongList = new ArrayList<String>();
            mCurrSongIdx = 0;
            mCurrState = TYPE_STATE_PAUSE;
        }

        showAttentionOnce();

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.lullaby_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.actionSettings) {
            // The activity is cast to SettingsDialogListener here, so a host that does not
            // implement it throws ClassCastException when Settings is tapped.
            new SettingsDialog(getActivity(), R.string.lullaby_settings, (SettingsDialog.SettingsDialogListener)getActivity()).show();
        } else if (itemId == R.id.actionAttention) {
            showAttentionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.lullaby_fragment, container, false);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.rvSongList);
        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter receives a new array built from mSongList, so it shows the list as it was
        // when the view was created. next and prev still wrap using mSongList.size().
        mAdapter = new MyAdapter(mSongList.toArray(new String[mSongList.size()]));
        mRecyclerView.setAdapter(mAdapter);
        // Brings the current song into view when the list first appears.
        mRecyclerView.smoothScrollToPosition(mCurrSongIdx);

        return mRootView;
    }

    /**
     * The state is set after the refresh request, but rows rebind on a later layout pass, so they
     * still see the pause state.
     */
    public void pause() {
        mAdapter.notifyDataSetChanged();
        mCurrState = TYPE_STATE_PAUSE;
    }

    /**
     * Switches the highlight to idx, marks it playing and refreshes every row, because the
     * previous song's row must also lose its highlight.
     */
    public void play(int idx) {
        if (idx != mCurrSongIdx) {
            mCurrSongIdx = idx;
        }
        mAdapter.notifyDataSetChanged();
        mCurrState = TYPE_STATE_PLAY;
    }

    /**
     * Moves forward with wrap-around: with three songs, index 2 goes to 3 and then to 0. The new
     * song is always marked playing, and the list jumps to it without animation.
     */
    public void next() {
        ++mCurrSongIdx;
        if (mCurrSongIdx >= mSongList.size()) {
            mCurrSongIdx = 0;
        }
        mAdapter.notifyDataSetChanged();
        mCurrState = TYPE_STATE_PLAY;
        mRecyclerView.scrollToPosition(mCurrSongIdx);
    }

    /**
     * Moves back with wrap-around: with three songs, index 0 goes to -1 and then to 2. The new
     * song is marked playing, and the list jumps to it.
     */
    public void prev() {
        --mCurrSongIdx;
        if (mCurrSongIdx < 0) {
            mCurrSongIdx = mSongList.size() - 1;
        }
        mAdapter.notifyDataSetChanged();
        mCurrState = TYPE_STATE_PLAY;
        mRecyclerView.scrollToPosition(mCurrSongIdx);
    }
}
