/*
 * Collects a growth entry (weight, height, head size and a date) in a full-screen Dialog built in
 * the constructor, and sends it through ActivityRecordSyncManager as a day count since the baby's
 * birth. setBabyId loads the birth date that updateUI and runSync count days from, and the Builder
 * calls it before setListener. The Done button hides the keyboard, debounces taps, checks the
 * weight, clamps all three values and starts the sync; the listener gets the result and the dialog
 * closes only on success. A date panel, toggled by the date row, edits selectedCalendar and will
 * not close on a date more than 15 days back.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

public class GrowthInputDialog {

    /**
     * Minimum gap between accepted Done taps, in elapsed-realtime milliseconds.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    /**
     * Starting at 0 lets the first tap through once more than a second has passed since boot.
     */
    private long mLastClickTime = 0;

    private Activity activity;
    final Context mContext;

    private SettingLayout tDate;
    private SettingLayout etWeight;
    private SettingLayout etHeight;
    private SettingLayout etHead;
    /**
     * birthCalendar is filled by setBabyId; selectedCalendar starts at the current time and then
     * follows the date picker.
     */
    private Calendar birthCalendar;
    private Calendar selectedCalendar;

    private String babyId;

    private InputMethodManager imm;

    private ViewGroup datePickerLayout;
    private TextView selectedDate;
    private DatePicker datePicker;
    private Button btSaveDate;

    private final Dialog mDialog;

    OnGrowthInputListener listener;

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GrowthInputDialog.this.dismiss();
            if (GrowthInputDialog.this.listener != null) {
                listener.onCancelClickListener(GrowthInputDialog.this, view);
            }
        }
    };

    public GrowthInputDialog(Activity activity) {
        this.activity = activity;

        mContext = activity.getApplicationContext();

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        birthCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();

        // Not cancelable, so the back key does not close it; only the cancel button or a
        // successful save does.
        mDialog = new Dialog(activity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_growth_input);
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // initView also starts the date picker at selectedCalendar, which is still the current
        // time at this point.
        initView(mDialog.findViewById(R.id.dialog_layout));

        // The window attributes are copied and widened to full size so the transparent-background
        // layout covers the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;

        mDialog.getWindow().setAttributes(lp);
    }


    private boolean checkInput() {
        // Weight is the only required field, and only an empty string fails; height and head may
        // be left blank.
        if (this.etWeight.getEditString() != null && this.etWeight.getEditString().length() <= 0) {
            Util.showToast(activity, mContext.getString(R.string.fail_not_input_weight), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private GrowthData getGrowthData() {
        // The upper limits come from integer resources and are applied to values in the currently
        // shown unit.
        int maxWeight = mContext.getResources().getInteger(R.integer.max_weight);
        int maxHeight = mContext.getResources().getInteger(R.integer.max_height);
        int maxHead = mContext.getResources().getInteger(R.integer.max_head);

        float etHeightValue;
        // An empty field counts as 0.
        if (etHeight.getEditString().equals("")) {
            etHeight.setEditString("");
            etHeightValue = 0;
        } else {
            etHeightValue = Util.parseFloatByLocale(etHeight.getEditString());
        }

        // Clamps to the range from 0 to the resource maximum: with a maximum of 120, an entry of
        // 150 is stored as 120 and −3 as 0.
        if (etHeightValue < 0) {
            etHeightValue = 0;
        } else if (etHeightValue > maxHeight) {
            etHeightValue = maxHeight;
        }

        float etWeightValue;
        if (etWeight.getEditString().equals("")) {
            etWeight.setEditString("");
            etWeightValue = 0;
        } else {
            etWeightValue = Util.parseFloatByLocale(etWeight.getEditString());
        }

        if (etWeightValue < 0) {
            etWeightValue = 0;
        } else if (etWeightValue > maxWeight) {
            etWeightValue = maxWeight;
        }

        float etHeadValue;
        if (etHead.getEditString().equals("")) {
            etHead.setEditString("");
            etHeadValue = 0;
        } else {
            etHeadValue = Util.parseFloatByLocale(etHead.getEditString());
        }

        if (etHeadValue < 0) {
            etHeadValue = 0;
        } else if (etHeadValue > maxHead) {
            etHeadValue = maxHead;
        }

        GrowthData growthData = new GrowthData();
        // Each value is paired with the system unit current at save time, and head and height
        // share the length unit.
        growthData.setHead(new GrowthData.ValueWithUnit(etHeadValue, UnitUtils.getSystemLengthUnit(mContext)));
        growthData.setHeight(new GrowthData.ValueWithUnit(etHeightValue, UnitUtils.getSystemLengthUnit(mContext)));
        growthData.setWeight(new GrowthData.ValueWithUnit(etWeightValue, UnitUtils.getSystemWeightUnit(mContext)));

        return growthData;
    }

    private void initView(View view) {
        TextView infoText = (TextView) view.findViewById(R.id.infoText);
        infoText.setText(Html.fromHtml(mContext.getString(R.string.growth_input_bottom)));

        tDate = (SettingLayout) view.findViewById(R.id.sDate);

        tDate.setOnSettingClickListener(new SettingLayout.OnSettingClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility decides the direction: a hidden panel slides up, and a visible one
                // slides down.
                if (datePickerLayout.getVisibility() == View.GONE) {
                    slideUp(datePickerLayout);
                } else {
                    slideDown(datePickerLayout);
                }
            }
        });

        etWeight = (SettingLayout) view.findViewById(R.id.sWeight);
        etHeight = (SettingLayout) view.findViewById(R.id.sHeight);
        etHead = (SettingLayout) view.findViewById(R.id.sHead);

        // Shows the unit label next to each input.
        etWeight.setSettingText(UnitUtils.getWeightUnit(mContext));
        etHeight.setSettingText(UnitUtils.getLengthUnit(mContext));
        etHead.setSettingText(UnitUtils.getLengthUnit(mContext));

        Button btDone = (Button) view.findViewById(R.id.btDone);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden even when the tap is then ignored by the debounce.
                imm.hideSoftInputFromWindow(etWeight.getWindowToken(), 0);
                // Taps within 1000 ms of the last accepted one are dropped: after an accepted tap
                // at 5000 ms, a tap at 5600 ms returns here.
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }

                // The time is recorded before validation, so a tap that fails the weight check
                // also starts a new one-second window.
                mLastClickTime = SystemClock.elapsedRealtime();

                if (!GrowthInputDialog.this.checkInput()) {
                    return;
                }

                runSync(getGrowthData());
            }
        });

        ImageButton btCancel = (ImageButton) view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(cancelListener);

        datePickerLayout = (ViewGroup) view.findViewById(R.id.datePickerLayout);
        btSaveDate = (Button) view.findViewById(R.id.btSaveDate);
        selectedDate = (TextView) view.findViewById(R.id.selectedDate);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        // Each picker change is copied into selectedCalendar and the labels are refreshed through
        // updateUI.
        datePicker.init(selectedCalendar.get(Calendar.YEAR),
                selectedCalendar.get(Calendar.MONTH),
                selectedCalendar.get(Calendar.DATE),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        selectedCalendar.set(Calendar.YEAR, year);
                        selectedCalendar.set(Calendar.MONTH, monthOfYear);
                        selectedCalendar.set(Calendar.DATE, dayOfMonth);

                        updateUI();
                    }
                });

        // Dates after the current moment cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());

        View.OnClickListener onDateSelectedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cutoff is 15 days before now, passed through EvvoLinUtils.getStartOfDay; if
                // today is the 20th, picking the 4th shows the toast and the panel stays open.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -15);
                EvvoLinUtils.getStartOfDay(calendar);

                long oldMillis = calendar.getTimeInMillis();
                if (selectedCalendar.getTimeInMillis() < oldMillis) {
                    Util.showToast(activity,
                            mContext.getString(R.string.fail_older_day, 15));
                    return;
                }

                slideDown(datePickerLayout);
            }
        };

        // Tapping the panel background confirms the date in the same way as the save button.
        datePickerLayout.setOnClickListener(onDateSelectedListener);
        btSaveDate.setOnClickListener(onDateSelectedListener);

        // Starts hidden, so the first tap on the date row takes the slide-up branch.
        datePickerLayout.setVisibility(View.GONE);
    }

    private void runSync(GrowthData growthData) {
        // Days from birth to the selected date; the same number is shown in the success toast.
        int dday = (int) EvvoLinUtils.getDaysBetween(
                birthCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis());

        ActivityRecordSyncManager.getInstance()
                .runCreateGrowthTask(activity, babyId, dday, growthData, new ActivityRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                        // The listener is told the outcome before dismissal, both on success and
                        // on failure.
                        if (GrowthInputDialog.this.listener != null) {
                            listener.onGrowthInputFinishListener(GrowthInputDialog.this, syncResult.isOK());
                        }
                        if (syncResult.isOK()) {
                            dismiss();
                            String text =
                                    mContext.getString(R.string.group_input_growth_done_toast, dday);
                            Util.showToast(activity, text);
                        } else {
                            Util.showToast(activity, mContext.getString(R.string.fail_send));
                        }
                    }
                });
    }

    // 접기 애니메이션
    public void slideDown(final View v) {
        Animation slide_down = AnimationUtils.loadAnimation(mContext, R.anim.bottom_down);
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel stays VISIBLE until the animation ends, so a date-row tap during the
                // slide still takes the slide-down branch.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(slide_down);
    }

    // 펼치기 애니메이션
    public void slideUp(View v) {
        Animation slide_up = AnimationUtils.loadAnimation(mContext, R.anim.bottom_up);
        v.startAnimation(slide_up);
        // Made visible at once so the slide-up animation can be seen.
        v.setVisibility(View.VISIBLE);
    }

    public void updateUI() {
        // Recomputed from both calendars; setBabyId and every picker change call this.
        int dday = (int) EvvoLinUtils.getDaysBetween(
                birthCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis());

        String selectedDdayText =
                EvvoLinUtils.getDDayString(dday);
        String ddayText = EvvoLinUtils.getDayStringShort(mContext,
                selectedCalendar.getTimeInMillis());

        selectedDate.setText(selectedDdayText);
        // The date row shows the short date followed by the D-day text in parentheses.
        tDate.setSettingText(
                ddayText + " (" + selectedDdayText + ")");
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public GrowthInputDialog setBabyId(String babyId) {
        this.babyId = babyId;

        // The baby's birth time in the current timezone becomes the start point for every day
        // count.
        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(babyId);
        birthCalendar.setTimeInMillis(babyListItem.getBabyProfileResult().getBirthMillisInCurrentTimezone());

        updateUI();
        return this;
    }

    public GrowthInputDialog setListener(OnGrowthInputListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public interface OnGrowthInputListener {

        void onCancelClickListener(GrowthInputDialog regularCheckDialog, View v);

        void onGrowthInputFinishListener(GrowthInputDialog growthInputDialog, boolean result);
    }

    public static class Builder {
        private final Activity activity;
        private GrowthInputDialog dialog;
        private OnGrowthInputListener listener;
        private String babyId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The baby id is applied before the listener, and both come from the values set on the
         * builder.
         */
        public GrowthInputDialog build() {
            return new GrowthInputDialog(activity)
                    .setBabyId(babyId)
                    .setListener(listener);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public GrowthInputDialog getDialog() {
            return dialog;
        }

        public Builder setBabyId(String babyId) {
            this.babyId = babyId;

            return this;
        }

        public Builder setListener(OnGrowthInputListener listener) {
            this.listener = listener;

            return this;
        }

        public void show() {
            // Each call builds a new dialog and replaces the stored reference before showing it.
            dialog = build();
            dialog.show();
        }
    }
}
