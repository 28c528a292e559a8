/*
 * Shows one vaccine entry read-only, in a dialog that closes on an outside touch or the close
 * button. getDialog stores the item as given, along with the birth time and the listener, binds
 * the views and fills them with updateUI. The edit icon, the status text and the unsynced marker
 * all call onEdit with this dialog and the item. setVaccineListItem redraws a showing dialog, so a
 * caller can push the edited item back into it.
 */
package obvetra.application.evvolin.dialog.vaccine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

public class VaccineStatusViewDialog {
	public static final String TAG = "vaccineStatusDialog";
	
	/**
	 * Set from getDialog or setOnViewClickListener. While null, edit taps do nothing.
	 */
	private OnViewClickListener onItemClickListener;
	private long mBirthMillis;
	
	private VaccineListItem mItem;
	private TextView mtvType;
	private TextView mtvVaccineName;
	private TextView mtvGroupName;
	private TextView mtvStatus;
	private TextView mtvShot;
	private TextView mtvRecommend;
	private TextView mtvMemo;
	private ImageView mivDirty;
	private Context mCtx;
	private Activity mActivity;
	private Dialog mDialog;
	private boolean mIs24Format;
	
	private View.OnClickListener mCloseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closeDialog();
		}
		
	};
	
	/**
	 * Shared by the edit icon, the status text and the unsynced marker.
	 */
	private View.OnClickListener mEditClickListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(onItemClickListener != null) {
				onItemClickListener.onEdit(VaccineStatusViewDialog.this, mItem);
			}
		}
	};
	
	/**
	 * Constructor
	 * 
	 * @param activity Activity
	 */
	public VaccineStatusViewDialog(Activity activity) {
		this.mActivity = activity;
		mCtx = activity.getApplicationContext();
		mIs24Format = Util.is24Format(mCtx);
	}

	
	/**
	 * Dialog click listener
	 */
	public interface OnViewClickListener {
		public void onEdit(VaccineStatusViewDialog dialog, VaccineListItem item);
	}
	
	/**
	 * close dialog
	 */
	public void closeDialog() {
		// Skips dismissing once the activity is no longer alive.
		if(!Util.isActivityAlive(mActivity)) {
			return;
		}
		
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}		
	
	public Dialog getDialog(final VaccineListItem item, final long birthMillis,
			final OnViewClickListener onViewClickListener) {
		setVaccineListItem(item);
		setBirthMillis(birthMillis);
		setOnViewClickListener(onViewClickListener);
		
		mDialog = new Dialog(mActivity, R.style.customDialogTheme);
		mDialog.setContentView(R.layout.dialog_vaccine_status_view);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		// Close button
		mDialog.findViewById(R.id.close).setOnClickListener(mCloseClickListener);
		
		//Edit button
		mDialog.findViewById(R.id.ibEdit).setOnClickListener(mEditClickListener);
		
		// The marker shows while the item is not synced, and tapping it also starts editing.
		mivDirty = (ImageView)mDialog.findViewById(R.id.ivDirty);
		mivDirty.setOnClickListener(mEditClickListener);
		
		mtvGroupName = (TextView)mDialog.findViewById(R.id.tvGroupName);
		mtvVaccineName = (TextView)mDialog.findViewById(R.id.tvVaccineName);
		mtvType = (TextView)mDialog.findViewById(R.id.tvType);
		mtvStatus = (TextView)mDialog.findViewById(R.id.tvStatus);
		mtvStatus.setOnClickListener(mEditClickListener);
		
		mtvShot = (TextView)mDialog.findViewById(R.id.tvShot);
		mtvRecommend = (TextView)mDialog.findViewById(R.id.tvRecommend);
		mtvMemo = (TextView)mDialog.findViewById(R.id.tvMemo);
		
		updateUI();		//update UI view.
		
		return mDialog;
	}	
	
	private boolean isVisibleMemo(String memo) {
    	// Hides the memo row for a null or empty memo.
    	return !TextUtils.isEmpty(memo);
    }
    
    private boolean isVisibleShotInfo(String status) {
    	// The time line appears only for "shot" and "alarm".
    	return "shot".equals(status) || "alarm".equals(status);
    }
    
    public String getMemoString(Context ctx, String memo) {
    	// A null memo prints as the label alone.
    	return ctx.getString(R.string.vaccine_memo) + " " + (memo == null ? "" :memo);
    }
    
    public String getRecommendString(Context ctx, long birthMillis, VaccineListItem item) {
    	return ctx.getString(R.string.vaccine_recommend) + " " + 
    	VaccineListItemHelper.getRecommendDurationString(ctx, birthMillis, item);
    }
    
    public Spanned getShotTimeSpannedString(Context ctx, VaccineListItem item) {
    	String html = "";
    	// A shot at the exact start of its day shows its date only; otherwise it shows date and
    	// time. A stored time of 0 leaves just the label.
    	if("shot".equals(item.getStatus())) {
    		//Shot timestamp
    		if(item.getShot_millis() > 0) {
    			long lTimeInMillis = item.getShot_millis();
    			html = "<b><font color=\"#3a549f\">" + (lTimeInMillis == EvvoLinUtils.getStartMillisFromDayMillis(lTimeInMillis) ? 
    				EvvoLinUtils.getDateStringWithWeekDay(lTimeInMillis) : 
    			EvvoLinUtils.getDateTimeStringWithWeekDay(lTimeInMillis, mIs24Format)) + "</font></b>";
    		}
    		// The label is added even when no shot time is stored.
    		html = ctx.getString(R.string.vaccine_shot) + " " + html;
    	} else if("alarm".equals(item.getStatus())) {
    		//Alarm timestamp
    		if(item.getAlarm_millis() > 0) {
    			// An alarm always shows date and time, in a different colour from a shot.
    			html = "<b><font color=\"#f2b500\">" + EvvoLinUtils.getDateTimeStringWithWeekDay(item.getAlarm_millis(), 
    					mIs24Format) + "</font></b>";
    		}
    		html = ctx.getString(R.string.vaccine_alarm) + " " + html;
    	}
    	
    	// Any other status yields an empty string, but updateUI hides the row then.
    	return Html.fromHtml(html);
    }
    
    public void setBirthMillis(long birthday) {
		this.mBirthMillis = birthday;
	}

	public void setVaccineListItem(VaccineListItem item) {
		// Kept by reference, so later changes to the caller's object appear on the next redraw.
		this.mItem = item;
		if(mDialog != null && mDialog.isShowing()) {
			updateUI();
		}
	}

	public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
		this.onItemClickListener = onViewClickListener;
	}
	
	public void updateUI() {
		mtvGroupName.setText(mItem.getGroup_name());
		mtvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(mCtx, mItem.getVaccine_name(), 
				mItem.getIndex(), mItem.getTotal_index()));
		mtvType.setText(VaccineListItemHelper.getTypeString(mCtx, mItem.getType()));
		// The alarm time is passed along with the status to build the status text.
		mtvStatus.setText(VaccineListItemHelper.getStatusString(mCtx, mItem.getStatus(), mItem.getAlarm_millis()));
		mtvStatus.setTextColor(VaccineListItemHelper.getStatusColor(mCtx, mItem.getStatus()));
		
		if(isVisibleShotInfo(mItem.getStatus())) {
			mtvShot.setVisibility(View.VISIBLE);
			mtvShot.setText(getShotTimeSpannedString(mCtx, mItem));
		} else {
			mtvShot.setVisibility(View.GONE);
		}
		
		// The recommendation line is always shown, whatever the status.
		mtvRecommend.setText(getRecommendString(mCtx, mBirthMillis, mItem));
		
		if(isVisibleMemo(mItem.getMemo())) {
			mtvMemo.setVisibility(View.VISIBLE);
			mtvMemo.setText(getMemoString(mCtx, mItem.getMemo()));
		} else {
			mtvMemo.setVisibility(View.GONE);
		}
		
		mivDirty.setVisibility(mItem.isSynced() ? View.GONE : View.VISIBLE);
	}
}
