package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;

/**
 * Picks the widget's font step, one radio row per step from 1 (smallest) to 5 (largest), as
 * SettingsUtil.makeWidgetFontSize reads them. OK reports the checked step; cancel reports nothing.
 */
public class WidgetFontSizeSettingDialog {
    public static final String TAG = "WidgetFontSizeSettingDialog";

    private static final int MIN_STEP = 1;
    private static final int MAX_STEP = 5;

    private final Activity mActivity;
    private final OnFinishListener mListener;
    private int mSelectedStep;

    public interface OnFinishListener {
        /**
         * selectedRadioIndex is the chosen step, 1 to 5, the value that is stored.
         */
        void onFinished(WidgetFontSizeSettingDialog dialog, int selectedRadioIndex);
    }

    /**
     * A step outside 1 to 5 (e.g. none stored yet) checks no row.
     */
    public WidgetFontSizeSettingDialog(Activity activity, int step, OnFinishListener listener) {
        mActivity = activity;
        mSelectedStep = step;
        mListener = listener;
    }

    public void show() {
        String[] items = new String[MAX_STEP - MIN_STEP + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = mActivity.getString(R.string.font_size_level, MIN_STEP + i);
        }
        int checkedItem = (mSelectedStep >= MIN_STEP && mSelectedStep <= MAX_STEP) ? mSelectedStep - MIN_STEP : -1;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.pref_item_widget_font_size_step)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedStep = MIN_STEP + which;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null && mSelectedStep >= MIN_STEP && mSelectedStep <= MAX_STEP) {
                            mListener.onFinished(WidgetFontSizeSettingDialog.this, mSelectedStep);
                        }
                    }
                })
                .show();
    }
}
