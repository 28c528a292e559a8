/*
 * Builds an editing dialog for one vaccine entry. getDialog works on a copy of the item, binds the
 * layout's views and draws them through updateUI. Tapping a status icon writes the new status into
 * the copy and redraws. The time row, shown only for "shot" and "alarm", opens a date-time picker
 * whose result goes into mSetTimeMillis. OK folds status, time and memo into the copy, closes, and
 * hands the copy to OnFinishListener; Cancel only closes. getDialog must run before updateUI,
 * updateTime or closeDialog, since they use the views it looks up.
 */
package obvetra.application.evvolin.dialog.vaccine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.DateTimePicker;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.ui.SettingLayout;
import obvetra.application.evvolin.ui.vaccine.VaccineIconView;

public class VaccineStatusChangeDialog {
	public static final String TAG = "vaccinedialog";
	//Last click time
	private long mLastClickTime = 0;
	
	/**
	 * View id of the selected status icon. getSelectedVaccineStatus turns it into a status string,
	 * and updateUI sets it back from the item's status.
	 */
	private int mCurrentVaccineIconId;
	/**
	 * Base date for the default time: updateTime adds the item's period start to it.
	 */
	private long mBirthMillis;
	private boolean mIs24Format = false;
	/**
	 * The four status icons added in getDialog. Selection is matched by view id, so the order of
	 * this list does not matter.
	 */
	private ArrayList<VaccineIconView> mVcList = new ArrayList<VaccineIconView>();
	private SettingLayout msTime;
	/**
	 * Time shown in the time row. A value of 0 or less means no time is chosen yet, and updateTime
	 * then computes a default.
	 */
	private long mSetTimeMillis;
	/**
	 * Working copy edited by this dialog and passed to OnFinishListener on OK.
	 */
	private VaccineListItem mItem;
	private TextView mtvType;
	private TextView mtvVaccineName;
	private TextView mtvGroupName;
	private EditText metMemo;
	private Context mContext;
	private Activity mActivity;
	InputMethodManager imm;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mCurrentVaccineIconId = v.getId();
			// The status is written to the item before updateUI, because updateUI derives the
			// selected icon and the time row from the item's status.
			mItem.setStatus(getSelectedVaccineStatus());
			updateUI();
		}
	};
	private Dialog mDialog;
	private SettingLayout.OnSettingClickListener mSettingTimeClickListener = new SettingLayout.OnSettingClickListener() {

		@Override
		public void onClick(View v) {
			// The picker opens at the time the row currently shows.
			showSetTimeDialog(mSetTimeMillis);
		}
	};
	
	/**
	 * Constructor
	 * 
	 * @param activity Activity
	 */
	public VaccineStatusChangeDialog(Activity activity) {
		this.mActivity = activity;
		// The application context is used for strings and system services. The activity is kept
		// for dialogs, toasts and the alive check.
		mContext = activity.getApplicationContext();
		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mIs24Format = Util.is24Format(mContext);
	}

	private void showSetTimeDialog(long lSetTimeMillis) {
		final DateTimePicker fDateTimePicker = new DateTimePicker(mActivity);
		fDateTimePicker.setTimeInMillis(lSetTimeMillis);
		fDateTimePicker.initMode(5);
		fDateTimePicker.setIs24HourView(Util.is24Format(mContext));
		int lPadding = (int)Util.dpToPx(mActivity, 8);
		fDateTimePicker.setPadding(lPadding, lPadding, lPadding, lPadding);

		// The title follows the status; any other status gives an empty title. The picker is
		// reached only from the time row, which is visible only for "shot" or "alarm".
		new AlertDialog.Builder(mActivity)
		.setTitle("shot".equals(mItem.getStatus()) ? mContext.getString(R.string.vaccine_shot_dialog_title) : "alarm".equals(mItem.getStatus()) ? mContext.getString(R.string.vaccine_alarm_dialog_title) : "")
		.setView(fDateTimePicker)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.cancel();
            }
        })
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	fDateTimePicker.clearFocus();
				long lTimeInMillis = fDateTimePicker.getTimeInMillis();
				mSetTimeMillis = lTimeInMillis;
				// The picked time is stored only in the field that matches the current status. OK
				// later clears the other field.
				if("shot".equals(mItem.getStatus())) {
					mItem.setShot_millis(mSetTimeMillis);
				} else if("alarm".equals(mItem.getStatus())) {
					mItem.setAlarm_millis(mSetTimeMillis);
				}
            	updateTime();
            	dialog.dismiss();

            }
        }).show();
	}
	
	private void updateUI() {
		mtvGroupName.setText(mItem.getGroup_name());
		mtvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(mContext, mItem.getVaccine_name(), 
				mItem.getIndex(), mItem.getTotal_index()));
		
		mtvType.setText(VaccineListItemHelper.getTypeString(mContext, mItem.getType()));
		
		String lMemo = mItem.getMemo();
		String lStatus = mItem.getStatus();
		
		// An empty memo leaves the text box as it is, so text already typed there stays.
		if(!TextUtils.isEmpty(lMemo)) {
			metMemo.setText(lMemo);
		}
		
		// A null or unknown status maps to the "none" icon.
		mCurrentVaccineIconId = getSelectedVaccineViewId(lStatus);
		
		VaccineIconView lVc;
		for(Iterator<VaccineIconView> it = mVcList.iterator(); it.hasNext();) {
			lVc = it.next();
			if(mCurrentVaccineIconId == lVc.getId()) {
				lVc.setSelected(true);
			} else {
				lVc.setSelected(false);
			}
		}
		
		// For "shot" and "alarm", the row is seeded from that status's stored time. For other
		// statuses the row is hidden and mSetTimeMillis keeps its last value.
		if("shot".equals(lStatus)) {
			msTime.setVisibility(View.VISIBLE);
			mSetTimeMillis = mItem.getShot_millis();
		} else if("alarm".equals(lStatus)) {
			msTime.setVisibility(View.VISIBLE);
			mSetTimeMillis = mItem.getAlarm_millis();
		} else {
			msTime.setVisibility(View.GONE);
		}
		updateTime();
	}
	
	/**
	 * close dialog
	 */
	public void closeDialog() {
		// Returns without touching any window once the activity is no longer alive.
		if(!Util.isActivityAlive(mActivity)) {
			return;
		}
		
		imm.hideSoftInputFromWindow(metMemo.getWindowToken(), 0);		//Close the software keyboard
		
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}	

	/**
	 * Finish listener
	 */
	public interface OnFinishListener {
		public void onFinished(Dialog dialog, VaccineListItem item);
	}
	
	
	/**
	 * Get date string from timestamp
	 * @param nDate timestamp
	 * @return date string
	 */
	public String getDateString(long nDate) {
		// A timestamp at the exact start of its day shows the date only. Any other time adds the
		// clock time, in 24-hour form when the device uses it. For example, a midnight value shows
		// the date without a time.
		if(EvvoLinUtils.getStartMillisFromDayMillis(nDate) == nDate) {
			return EvvoLinUtils.getDateStringWithWeekDay(nDate);
		} else {
			return EvvoLinUtils.getDateTimeStringWithWeekDay(nDate, mIs24Format);
		}
	}	
	
	public Dialog getDialog(final VaccineListItem item, final long birthMillis, 
			final OnFinishListener onFinishListener) {
		// Only the copy is edited, so the caller's object is changed here only when cloning fails.
		setVaccineListItem(item);
		setBirthMillis(birthMillis);
		
		mDialog = new Dialog(mActivity, R.style.customDialogTheme);
		mDialog.setContentView(R.layout.dialog_vaccine_status);
		// Touching outside does not close this dialog; only Cancel or OK does.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mtvGroupName = (TextView)mDialog.findViewById(R.id.tvGroupName);
		mtvVaccineName = (TextView)mDialog.findViewById(R.id.tvVaccineName);
		mtvType = (TextView)mDialog.findViewById(R.id.tvType);
		
		mVcList.add((VaccineIconView)mDialog.findViewById(R.id.viNone));
		mVcList.add((VaccineIconView)mDialog.findViewById(R.id.viNot));
		mVcList.add((VaccineIconView)mDialog.findViewById(R.id.viAlarm));
		mVcList.add((VaccineIconView)mDialog.findViewById(R.id.viShot));
		//Vaccine icon button event
		for(Iterator<VaccineIconView> it = mVcList.iterator(); it.hasNext();) {
			it.next().setOnClickListener(mOnClickListener);
		}

		msTime = (SettingLayout)mDialog.findViewById(R.id.sDate);
		msTime.setOnSettingClickListener(mSettingTimeClickListener);
		
		metMemo = (EditText)mDialog.findViewById(R.id.etMemo);
		
		//Cancel button
        Button btCancel = (Button)mDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeDialog();
			}
			
		});
        
        //Ok button
        Button btOk = (Button)mDialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Get the selected vaccine status
				mItem.setStatus(getSelectedVaccineStatus());
				
				// Only one time is kept. "shot" keeps the shot time and zeroes the alarm, "alarm"
				// does the reverse, and "none" or "skip" zero both.
				if("shot".equals(mItem.getStatus())) {
					mItem.setShot_millis(mSetTimeMillis);
					mItem.setAlarm_millis(0);
				} else if("alarm".equals(mItem.getStatus())) {
					//Alarm time must be set after current time
					if(System.currentTimeMillis() > mSetTimeMillis) {
						Util.showToast(mActivity, mContext.getString(R.string.fail_alarm_time_before));
						return;
					} else {
						mItem.setAlarm_millis(mSetTimeMillis);
						mItem.setShot_millis(0);
					}
				} else {
					mItem.setShot_millis(0);
					mItem.setAlarm_millis(0);
				}
				
				//Memo
				if(!TextUtils.isEmpty(metMemo.getText())) {
					mItem.setMemo(metMemo.getText().toString());
				} else {
					mItem.setMemo(null);
				}
				
				//Close dialog
				closeDialog();
				//Call onFinish
				if(onFinishListener != null) {
					onFinishListener.onFinished(mDialog, mItem);
				}
				
			}
        	
        });

        // Runs last because it reads every view bound above.
        updateUI();		//update UI view.
		return mDialog;
	}
	
	/**
	 * Get the selected vaccine status
	 * @return vaccine status
	 */
	public String getSelectedVaccineStatus() {
		//Get checked button
		switch(mCurrentVaccineIconId) {
			case R.id.viAlarm:
				return "alarm";
			case R.id.viNot:
				return "skip";
			case R.id.viShot:
				return "shot";
			case R.id.viNone:
			default:
				return "none";
		}
	}
	
	/**
	 * Get selected vaccine ImageView Id
	 * @param status
	 * @return R.id.XXX
	 */
	public int getSelectedVaccineViewId(String status) {
		if("skip".equals(status)) {
			return R.id.viNot;
		} else if("alarm".equals(status)) {
			return R.id.viAlarm;
		} else if("shot".equals(status)) {
			return R.id.viShot;
		} else {
			return R.id.viNone;
		}
	}

	public void setBirthMillis(long birthday) {
		this.mBirthMillis = birthday;
	}

	public void setVaccineListItem(VaccineListItem item) {
		try {
			// Falls back to the caller's own object if cloning throws.
			this.mItem = item.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			this.mItem = item;
		}
		
		// Redraws only while the dialog is showing; before getDialog the views do not exist yet.
		if(mDialog != null && mDialog.isShowing()) {
			updateUI();
		}
	}
	
	public void updateTime() {
		if(msTime.getVisibility() == View.VISIBLE) {
			// Default time: the birth time plus the item's period start in its unit, moved to the
			// start of that day. For "alarm", a default already in the past is replaced by now.
			// For example, a birth on Jan 1 with a period start of 2 months gives Mar 1 at 00:00.
			if(mSetTimeMillis <= 0) {
				//init
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(mBirthMillis);
				if(mItem.getPeriod_start() > 0 && !TextUtils.isEmpty(mItem.getPeriod_start_unit())) {
					c.add(VaccineListItem.getCalendarUnit(mItem.getPeriod_start_unit()), mItem.getPeriod_start());
				}
				mSetTimeMillis = EvvoLinUtils.getStartOfDay(c);
				
				if("alarm".equals(mItem.getStatus())) {
					long lCurrentTime = System.currentTimeMillis();
					if(lCurrentTime > mSetTimeMillis) {
						mSetTimeMillis = lCurrentTime;
					}
				}
			}
			msTime.setSettingText(getDateString(mSetTimeMillis));
			
			// The check mark reflects whether the item already stores a time, not mSetTimeMillis,
			// so a computed default shows unchecked.
			if(mItem.getShot_millis() > 0 || mItem.getAlarm_millis() > 0) {
				msTime.setChecked(true);
			} else {
				msTime.setChecked(false);
			}
			
		} else {
			// A hidden row has its text cleared.
			msTime.setSettingText("");
		}
	}

}
