/*
 * Shows and edits the start time and date of a DailyRecordItem, plus a read-only end-time label,
 * as a compound LinearLayout. A constructor inflates the layout and wires the listeners; init then
 * binds the item, which every later click or callback reads and writes. Start-time changes from
 * the six step buttons or the picker dialog all go through setStartTime, which redraws the labels
 * and tells the OnStartTimeChanged listener. The end time is never edited here: tapping it only
 * asks OnRequestEndTimeChange, and new values arrive through setEndMillis or the
 * TimeChangedReceiver callbacks.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.DateTimePicker;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;

public class StartTimeView extends LinearLayout implements TimeChangedReceiver {

  /**
   * Receives the current start millis when the end-time area is tapped; the end time shown here
   * changes only when a value comes back through setEndMillis or onEndTimeChanged.
   */
  public interface OnRequestEndTimeChange
  {
    public void onRequestEndTimeChange(long startTime);
  }

  /**
   * Called from notifyChange, so it fires after setStartTime but not after onStartTimeChanged.
   */
  public interface OnStartTimeChanged {
    public void onChanged(long startTime);
  }


  private static final String TAG = "StartTimeView";

  private DailyRecordItem dailyRecordItem;

  private Context mContext;
  private TextView tvTime, tvAmPm, tvDate;
  private TextView tvEndTime, tvEndTimeAmPm;
  private ViewGroup lyNotSetEndTime;
  private ViewGroup lyEndTime;

  private OnRequestEndTimeChange mOnRequestEndTimeChange;
  private OnStartTimeChanged mOnStartTimeChanged;

  /**
   * Read once in initView and used for every label of this view; the picker dialog reads the
   * setting again each time it opens.
   */
  private boolean mIs24Format = false;
  /**
   * Reset to false by every init and set true only by an onEndTimeChanged of TYPE_END_TIME; it
   * decides whether the end-time label or the not-set layout is visible.
   */
  private boolean isEndTimeActivated = false;

  /**
   * Unlike the date and end-time listeners, this one has no one-second guard.
   */
  private final OnClickListener onChangeStartTime = new OnClickListener() {
    @Override
    public void onClick(View v) {
      showStartTimeInputDialog(getStartTime());
    }
  };

  /**
   * Shared by the date and end-time listeners: a tap on either within 1000 ms of the last accepted
   * tap on either is dropped, e.g. a date tap at 5000 ms followed by an end-time tap at 5600 ms
   * does nothing.
   */
  private long mLastClickTime = 0;

  private final OnClickListener onChangeStartDate = new OnClickListener() {
    @Override public void onClick(View v) {

      if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
        return;
      }

      mLastClickTime = SystemClock.elapsedRealtime();

      showStartTimeInputDialog(getStartTime(), false);
    }
  };


  private final OnClickListener onChangeEndTime = new OnClickListener() {
    @Override public void onClick(View v) {

      if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
        return;
      }

      mLastClickTime = SystemClock.elapsedRealtime();


      if (mOnRequestEndTimeChange != null) {
        mOnRequestEndTimeChange.onRequestEndTimeChange(getStartTime());

      }
    }
  };

  private final OnClickListener onStartTimeMinusLarge = new OnClickListener() {
    @Override
    public void onClick(View v) {

      adjustStartTime(-60);

    }
  };
  private final OnClickListener onStartTimeMinusMedium = new OnClickListener() {
    @Override
    public void onClick(View v) {

      adjustStartTime(-10);

    }
  };
  private final OnClickListener onStartTimeMinusSmall = new OnClickListener() {
    @Override
    public void onClick(View v) {

      adjustStartTime(-1);


    }
  };
  private final OnClickListener onStartTimePlusSmall = new OnClickListener() {
    @Override
    public void onClick(View v) {

      adjustStartTime(1);


    }
  };
  private final OnClickListener onStartTimePlusMedium = new OnClickListener() {
    @Override
    public void onClick(View v) {

      adjustStartTime(10);



    }
  };
  private final OnClickListener onStartTimePlusLarge = new OnClickListener() {
    @Override
    public void onClick(View v) {


      adjustStartTime(60);


    }
  };

  /**
   * Converts minutes to milliseconds from the current start, e.g. -60 gives -3,600,000 ms, so
   * repeated taps add up; going through setStartTime redraws the labels and tells the listener.
   */
  private void adjustStartTime(long minutes){
    long newMillis = dailyRecordItem.getMillis() + (minutes * (long) 60 * 1000);



    setStartTime(newMillis);

  }

  public long getEndTime() {
    return dailyRecordItem.getEndMillis();
  }

  public long getStartTime() {
    return dailyRecordItem.getMillis();

  }

  private void showStartTimeInputDialog(long startTime) {
    showStartTimeInputDialog(startTime, true);
  }
  /**
   * Cancel leaves the item untouched; only OK writes the picked value back through setStartTime,
   * in both time mode and date mode.
   */
  private void showStartTimeInputDialog(long startTime, boolean includeTime) {
    final Dialog dialog = new Dialog(mContext,R.style.customDialogThemeWithBackgroundTransparent);
    dialog.setContentView(R.layout.dialog_datetime_picker);

    TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
    tvTitle.setText(R.string.edit_start_time);

    boolean is24Format = Util.is24Format(mContext);

    final DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.dateTimePicker);
    dateTimePicker.setTimeInMillis(startTime);

    // mode 2 edits the time, mode 3 edits the date
    if (includeTime) {
      dateTimePicker.initMode(2);
    } else {
      dateTimePicker.initMode(3);
    }
    dateTimePicker.setIs24HourView(is24Format);

    dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });

    dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dateTimePicker.clearFocus();
        long inputStartMillis = dateTimePicker.getTimeInMillis();
        setStartTime(inputStartMillis);
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Inflating with attachToRoot true puts the children inside this layout, so the findViewById
   * calls below find them; this must run before init, because the update methods write to these
   * views.
   */
  private void initView(Context context) {
    mContext = context;

    mIs24Format = Util.is24Format(context);
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.daily_item_editor_start_time, this, true);

    tvTime = (TextView) findViewById(R.id.tvTime);
    tvTime.setOnClickListener(onChangeStartTime);

    tvAmPm = (TextView) findViewById(R.id.tvAmPm);
    tvAmPm.setOnClickListener(onChangeStartTime);
    // The AM/PM label is removed from layout entirely in 24-hour mode rather than only blanked.
    tvAmPm.setVisibility(mIs24Format ? GONE : VISIBLE);
    tvDate = (TextView) findViewById(R.id.tvDate);
    tvDate.setOnClickListener(onChangeStartDate);

    lyNotSetEndTime = (ViewGroup) findViewById(R.id.lyNotSetEndTime);
    lyEndTime = (ViewGroup) findViewById(R.id.lyEndTime);

    lyNotSetEndTime.setOnClickListener(onChangeEndTime);
    lyEndTime.setOnClickListener(onChangeEndTime);

    tvEndTime = (TextView) findViewById(R.id.tvEndTime);
    tvEndTimeAmPm = (TextView) findViewById(R.id.tvEndTimeAmPm);

    Button btStartTimeMinusLarge = (Button) findViewById(R.id.btStartTimeMinusLarge);
    Button btStartTimeMinusMedium = (Button) findViewById(R.id.btStartTimeMinusMedium);
    Button btStartTimeMinusSmall = (Button) findViewById(R.id.btStartTimeMinusSmall);
    Button btStartTimePlusSmall = (Button) findViewById(R.id.btStartTimePlusSmall);
    Button btStartTimePlusMedium = (Button) findViewById(R.id.btStartTimePlusMedium);
    Button btStartTimePlusLarge = (Button) findViewById(R.id.btStartTimePlusLarge);

    btStartTimeMinusLarge.setOnClickListener(onStartTimeMinusLarge);
    btStartTimeMinusMedium.setOnClickListener(onStartTimeMinusMedium);
    btStartTimeMinusSmall.setOnClickListener(onStartTimeMinusSmall);
    btStartTimePlusSmall.setOnClickListener(onStartTimePlusSmall);
    btStartTimePlusMedium.setOnClickListener(onStartTimePlusMedium);
    btStartTimePlusLarge.setOnClickListener(onStartTimePlusLarge);


  }

  /**
   * Prefixes the time with "~ " and blanks the AM/PM text in 24-hour mode, so no marker from an
   * earlier render stays behind.
   */
  private void updateEndTimeTextView(Calendar cal, TextView tvTime, TextView tvAmPm) {
    tvTime.setText(String.format("~ %s", EvvoLinUtils.getTimeDigitalClockString(mContext, cal, mIs24Format)));
    if (!mIs24Format) {
      tvAmPm.setText(EvvoLinUtils.getTimeAmPm(mContext, cal));
    } else {
      tvAmPm.setText("");
    }
  }

  private void updateUIEndTime() {
    Calendar cal = Calendar.getInstance();
    // Calendar.getInstance uses the default time zone and locale, so the label shows local
    // wall-clock time.
    cal.setTimeInMillis(dailyRecordItem.getEndMillis());

    if (isEndTimeActivated) {
      lyNotSetEndTime.setVisibility(GONE);
      lyEndTime.setVisibility(VISIBLE);

      // fall back to the start time when no valid end time is set
      if (dailyRecordItem.getEndMillis() <= 0 || dailyRecordItem.getEndMillis() <= dailyRecordItem.getMillis()) {
        cal.setTimeInMillis(dailyRecordItem.getMillis());
      }

      // With a start of 09:00 and an end of 08:30 or 0, the fallback above makes this label read
      // "~ 09:00".
      updateEndTimeTextView(cal, tvEndTime, tvEndTimeAmPm);
    } else {
      lyNotSetEndTime.setVisibility(VISIBLE);
      lyEndTime.setVisibility(GONE);
    }
  }


  private void updateUIStartTime() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(dailyRecordItem.getMillis());

    tvTime.setText(EvvoLinUtils.getTimeDigitalClockString(mContext, cal, mIs24Format));
    if (!mIs24Format) {
      tvAmPm.setText(EvvoLinUtils.getTimeAmPm(mContext, cal));
    } else {
      tvAmPm.setText("");
    }

    tvDate.setText(EvvoLinUtils.getDayString(mContext, cal.getTimeInMillis()));

  }

  /**
   * Holds the caller's item itself, so every later setter changes that object; call this before
   * any tap or receiver callback, since they all read dailyRecordItem.
   */
  public void init(DailyRecordItem dailyRecordItem) {
    this.dailyRecordItem = dailyRecordItem;

    // Every bind starts with the end time shown as not set, even if the item already has end
    // millis.
    isEndTimeActivated = false;

    updateUIStartTime();
    updateUIEndTime();
  }

  public boolean isEndTimeActivated() {
    return isEndTimeActivated;
  }

  public void notifyChange() {
    if (mOnStartTimeChanged != null) {
      mOnStartTimeChanged.onChanged(dailyRecordItem.getMillis());
    }
  }

  @Override
  public void onEndTimeChanged(int timeChangedType, long levelChangedDetail) {
    if (timeChangedType == TimeChangedHelper.TYPE_END_TIME) {
      isEndTimeActivated = true;
    }
    // The end millis is stored for any type; only activation depends on TYPE_END_TIME.
    dailyRecordItem.setEndMillis(levelChangedDetail);

    updateUIEndTime();
  }

  @Override
  public void onSpentTimeChanged(int timeChangedType, int levelChangedDetail) {
    dailyRecordItem.setSpentTime(levelChangedDetail);
    updateUIEndTime();
  }

  @Override
  public void onSpentTimeChanged(int level1ChangedDetail, String level2ChangedDetail, int level3ChangedDetail, int level4ChangedDetail) {
    dailyRecordItem.setPosition(level2ChangedDetail);
    dailyRecordItem.setSpentTime(level3ChangedDetail);
    dailyRecordItem.setSpentTime2(level4ChangedDetail);

    updateUIEndTime();

  }

  @Override
  public void onStartTimeChanged(int timeChangedType, long timeChangedDetail) {
    // Changes tagged TYPE_START_TIME are ignored; others overwrite the start and redraw but skip
    // notifyChange, so the OnStartTimeChanged listener is not called.
    if (timeChangedType != TimeChangedHelper.TYPE_START_TIME) {
      dailyRecordItem.setMillis(timeChangedDetail);
      updateUIStartTime();
    }
  }

  /**
   * Does not set isEndTimeActivated, so while it is false the new value is stored but stays hidden
   * behind the not-set layout.
   */
  public void setEndMillis(long endMillis) {
    dailyRecordItem.setEndMillis(endMillis);
    updateUIEndTime();
  }

  public void setOnRequestEndTimeChange(OnRequestEndTimeChange mOnRequestEndTimeChange) {
    this.mOnRequestEndTimeChange = mOnRequestEndTimeChange;
  }

  public void setOnStartTimeChanged(OnStartTimeChanged mOnStartTimeChanged) {
    this.mOnStartTimeChanged = mOnStartTimeChanged;
  }

  /**
   * The order matters: store first, so both the redraw and the listener read the new start millis.
   */
  public void setStartTime(long startTime) {
    dailyRecordItem.setMillis(startTime);
    updateUIStartTime();
    notifyChange();
  }



  /**
   * All three constructors end in initView, so the view is wired however it is created.
   */
  public StartTimeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public StartTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  public StartTimeView(Context context) {
    super(context);
    initView(context);
  }


}
