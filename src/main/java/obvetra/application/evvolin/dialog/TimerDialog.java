/*
 * Reads the stored timer length in seconds from the "evvolin_pref" preferences and splits it into
 * hours and minutes on two NumberPickers, laid out side by side with a colon between them. The
 * AlertDialog is built once in the constructor, and show only displays it. This class never writes
 * the result back; what happens to the chosen time is up to the listener.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.LullabyActivity;
import obvetra.application.evvolin.R;

/**
 * Asks for the length of the lullaby's sleep timer in hours and minutes. It opens at the length
 * stored last and hands the chosen one to the listener on OK.
 */
public class TimerDialog {

    public interface TimerDialogListener {
        void onFinishTimerDialog(int hour, int minute);
    }

    private final AlertDialog mDialog;

    public TimerDialog(Activity activity, final TimerDialogListener listener) {
        // The value is in seconds; LullabyActivity.DEFAULT_TIMER_VALUE_IN_SEC is used when nothing
        // is stored.
        int timerValue = activity.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getInt(LullabyActivity.PREF_KEY_TIMER_VALUE, LullabyActivity.DEFAULT_TIMER_VALUE_IN_SEC);

        final NumberPicker npHour = new NumberPicker(activity);
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        // Whole hours only: for example, 5400 s gives 5400 / 3600 = 1.
        npHour.setValue(timerValue / 3600);

        final NumberPicker npMinute = new NumberPicker(activity);
        npMinute.setMinValue(0);
        npMinute.setMaxValue(59);
        // The remainder after whole hours, in minutes: 5400 % 3600 = 1800, and 1800 / 60 = 30, so
        // the dialog opens at 1:30; leftover seconds are dropped.
        npMinute.setValue(timerValue % 3600 / 60);

        TextView tvColon = new TextView(activity);
        tvColon.setText(":");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(npHour);
        layout.addView(tvColon);
        layout.addView(npMinute);

        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.lullaby_timer_title)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the raw hour and minute, not seconds; Cancel has a null
                        // listener, so only OK reports anything.
                        if (listener != null) {
                            listener.onFinishTimerDialog(npHour.getValue(), npMinute.getValue());
                        }
                    }
                })
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
