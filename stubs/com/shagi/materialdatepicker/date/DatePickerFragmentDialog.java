/*
 * Stand-in for the material date picker's DatePickerFragmentDialog
 * (com.shagi.materialdatepicker.date), written for this project: the library isn't served. Only the
 * members the app calls. It wraps the platform's DatePickerDialog; months are 0-based.
 */
package com.shagi.materialdatepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragmentDialog extends DialogFragment {
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_MIN_DATE = "min_date";
    private static final String KEY_MAX_DATE = "max_date";
    private static final String KEY_THEME_DARK = "theme_dark";

    public interface OnDateSetListener {
        void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    // Not kept across re-creation, as the caller's listener can't be.
    private OnDateSetListener mListener;

    public static DatePickerFragmentDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
        dialog.mListener = listener;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    public void setMinDate(Calendar calendar) {
        requireArguments().putLong(KEY_MIN_DATE, calendar.getTimeInMillis());
    }

    public void setMaxDate(Calendar calendar) {
        requireArguments().putLong(KEY_MAX_DATE, calendar.getTimeInMillis());
    }

    public void setThemeDark(boolean themeDark) {
        requireArguments().putBoolean(KEY_THEME_DARK, themeDark);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int theme = args.getBoolean(KEY_THEME_DARK) ? android.R.style.Theme_Material_Dialog_Alert : 0;
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), theme, (picker, year, month, dayOfMonth) -> {
            if (mListener != null) {
                mListener.onDateSet(DatePickerFragmentDialog.this, year, month, dayOfMonth);
            }
        }, args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
        if (args.containsKey(KEY_MIN_DATE)) {
            dialog.getDatePicker().setMinDate(args.getLong(KEY_MIN_DATE));
        }
        if (args.containsKey(KEY_MAX_DATE)) {
            dialog.getDatePicker().setMaxDate(args.getLong(KEY_MAX_DATE));
        }
        return dialog;
    }
}
