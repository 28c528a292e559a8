/*
 * Builds and manages a time-picker dialog for the start or end of the night period, starting at
 * 22:00 or 06:00 depending on Type. setTitle, setTime and setListener store values that getDialog
 * reads only when it builds the dialog, so they must be called before it. OK ignores repeat taps
 * within a second, reports the picker's hour and minute to the listener, and closes the dialog.
 * getHour and getMin return the stored values, not what the user picked.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.ui.NightTimePicker;

public class NightTimeSettingDialog {

    public static final String TAG = "NightTimeSettingDialog";

    private static final int DEFAULT_NIGHT_START_TIME_HOUR = 22;
    private static final int DEFAULT_NIGHT_START_TIME_MIN = 0;
    private static final int DEFAULT_NIGHT_END_TIME_HOUR = 6;
    private static final int DEFAULT_NIGHT_END_TIME_MIN = 0;

    /**
     * Shared by every dialog this instance builds, so the one-second guard holds across rebuilds.
     */
    private long mLastClickTime = 0;

    private Context mContext;
    private Activity mActivity;
    private Type mType;
    private OnNightSleepTimeSelectListener mListener;

    private TextView mtvTitle;
    private NightTimePicker mTimePicker;
    private Dialog mDialog;
    private String mTitle;
    private int mHour;
    private int mMin;

    public enum Type {
        START_TIME, END_TIME
    }

    /**
     * The hour and minute default by type and can be replaced with setTime before getDialog.
     */
    public NightTimeSettingDialog(Activity activity, Type type) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mType = type;

        if (type == Type.START_TIME) {
            mHour = DEFAULT_NIGHT_START_TIME_HOUR;
            mMin = DEFAULT_NIGHT_START_TIME_MIN;
        } else if (type == Type.END_TIME) {
            mHour = DEFAULT_NIGHT_END_TIME_HOUR;
            mMin = DEFAULT_NIGHT_END_TIME_MIN;
        }
    }

    public void closeDialog() {
        // Does nothing when Util reports the activity is not alive, and dismisses only a dialog
        // that is showing.
        if (!Util.isActivityAlive(mActivity)) return;

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public Dialog getDialog() {
        // Each call creates a new Dialog and replaces mDialog, so closeDialog acts on the most
        // recent one; the caller must show it.
        mDialog = new Dialog(mActivity, R.style.ActivityDialog);
        mDialog.setContentView(R.layout.dialog_night_time_setting);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        mtvTitle = mDialog.findViewById(R.id.tvTitle);
        mtvTitle.setText(mTitle);

        mTimePicker = mDialog.findViewById(R.id.timePicker);

        // The 24-hour mode follows Util.is24Format for the application context.
        mTimePicker.setIs24HourView(Util.is24Format(mContext));
        mTimePicker.setCurrentHour(mHour);
        mTimePicker.setCurrentMinute(mMin);

        mDialog.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                // E.g. a tap at 5000 ms elapsed is stored, a tap at 5600 is ignored since 600 <
                // 1000, and a tap at 6100 passes.
                mLastClickTime = SystemClock.elapsedRealtime();

                if (mListener != null) {
                    // Sends the picker's values; mHour and mMin are not updated, and with no
                    // listener set the dialog just closes.
                    mListener.onTimeSelected(NightTimeSettingDialog.this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                }
                closeDialog();
            }
        });

        return mDialog;
    }

    /**
     * Returns the default or the value from setTime, not the picker's selection.
     */
    public int getHour() {
        return mHour;
    }

    public int getMin() {
        return mMin;
    }

    /**
     * The setters return this so calls can be chained before getDialog.
     */
    public NightTimeSettingDialog setListener(OnNightSleepTimeSelectListener listener) {
        mListener = listener;
        return this;
    }

    public NightTimeSettingDialog setTime(int hour, int min) {
        mHour = hour;
        mMin = min;
        return this;
    }

    public NightTimeSettingDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public interface OnNightSleepTimeSelectListener {
        void onTimeSelected(NightTimeSettingDialog dialog, int hour, int minute);
    }
}
