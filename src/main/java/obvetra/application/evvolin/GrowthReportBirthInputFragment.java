/*
 * Shows the current baby's name, sex and birth date, takes birth weight, height and head size,
 * checks the weight, and sends the values to the backend inside the baby profile. onCreate keeps
 * the application context and input manager. onCreateView binds the views and the done button. A
 * done click passes a one-second guard, then checkInput, then runSync, which fills the profile
 * through updateGrowthData and sends it. The input fields and the click listener are set only when
 * a current baby exists, so the whole input path depends on that.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

public class GrowthReportBirthInputFragment extends Fragment implements GrowthReportActivity.OnBackPressedActor{

	private final String TAG = "BirthInput";
	private Context mCtx;

	private View mRootView;

	private BabyListItem mCurrentBaby;
	private TextView tvGender;
	private TextView tvBirth;
	private SettingLayout etWeight;
	private SettingLayout etHeight;
	private SettingLayout etHead;

	/**
	 * Elapsed-realtime stamp of the last accepted done click. Together with NOT_TOUCH_TIME_MILLI
	 * it drops any click that comes within one second of it, so a double tap cannot send two
	 * updates.
	 */
	private long mLastClickTime = 0;
	private static long NOT_TOUCH_TIME_MILLI = 1000;

	private InputMethodManager imm;

	private Calendar mCalendar = null;


	static GrowthReportBirthInputFragment newInstance(){
		GrowthReportBirthInputFragment fragment = new GrowthReportBirthInputFragment();
		return fragment;
	}

	/**
	 * Back always finishes the whole host activity instead of popping this fragment, and returns
	 * true to mark the back press as handled.
	 */
	@Override
	public boolean onBack() {
		getActivity().finish();
		return true;
	}

	/**
	 * Only weight is required and range-checked; height and head may stay empty. Returns false
	 * after showing a toast, and the click handler then skips the sync.
	 */
	private boolean checkInput() {
		String weight = etWeight.getEditString();
		if (TextUtils.isEmpty(weight)) {
			Util.showToast(getActivity(), getString(R.string.fail_not_input_weight), Toast.LENGTH_SHORT);
			return false;
		} else {
			// When the setting says standard weight units are not in use, the entry is converted
			// to kg, so one 1.2–5 kg range covers both units. For example, 8 lb is about 3.63 kg
			// and passes, while 12 lb is about 5.44 kg and fails.
			Float weightInKg = Util.parseFloatByLocale(weight);
			if(!SettingsUtil.getInstance().getStandardWeightUnitUsed())
				weightInKg = UnitUtils.fromLbToKg(weightInKg);
			
			if((weightInKg < 1.2f) ||
					(weightInKg > 5f)) {
				Util.showToast(getActivity(), getString(R.string.warn_wrong_value) + "\n" + " : " + getString(R.string.birth_baby_body_info_weight), Toast.LENGTH_SHORT);
				return false;
			}
		}

		return true;
	}

	/**
	 * Starts from the current baby's stored profile result and overwrites only its growth values
	 * before sending. On an OK result it runs the activity's back handling and shows a done toast;
	 * otherwise it shows a send-failure toast.
	 */
	private void runSync(){
		BabyProfile babyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
		babyProfile = updateGrowthData(babyProfile);
		BabyApiManager.getInstance().runUpdateBabyProfile(getActivity(), babyProfile, null, new BabyApiManager.OnSyncFinishListener() {
			@Override
			public void done(BabyApiManager.SyncResult result) {
				if(result.isOK()){
					getActivity().onBackPressed();
					Util.showToast(getActivity(), getString(R.string.group_input_birth_growth_done_toast));
				}else{
					Util.showToast(getActivity(), getString(R.string.fail_send));
				}
			}
		});
	}

	/**
	 * Each of the three fields becomes 0 when empty. It is then clamped to the range from 0 to its
	 * max in the integer resources, so a negative entry is stored as 0 and an entry above
	 * max_weight is stored as max_weight.
	 */
	private BabyProfile updateGrowthData(BabyProfile babyProfile) {
		float height, weight, head;
		int maxWeight, maxHeight, maxHead;
		maxWeight = mCtx.getResources().getInteger(R.integer.max_weight);
		maxHeight = mCtx.getResources().getInteger(R.integer.max_height);
		maxHead = mCtx.getResources().getInteger(R.integer.max_head);

		if (etHeight.getEditString().equals("")) {
			height = 0;
			etHeight.setEditString("");
		} else
			height = Util.parseFloatByLocale(etHeight.getEditString());
		if(height < 0)
			height = 0;
		else if(height > maxHeight)
			height = maxHeight;
	        
		if (etWeight.getEditString().equals("")) {
			weight = 0;
			etWeight.setEditString("");
		} else
			weight = Util.parseFloatByLocale(etWeight.getEditString());
		if(weight < 0)
			weight = 0;
		else if(weight > maxWeight)
			weight = maxWeight;
		
		if (etHead.getEditString().equals("")) {
			head = 0;
			etHead.setEditString("");
		} else
			head = Util.parseFloatByLocale(etHead.getEditString());
		if(head < 0)
			head = 0;
		else if(head > maxHead)
			head = maxHead;

		// The values are stored as entered and tagged with the system units. They are not
		// converted to kg the way checkInput converts weight for its check.
		babyProfile.setGrowthDataHead(new GrowthData.ValueWithUnit(head, UnitUtils.getSystemLengthUnit(mCtx)));
		babyProfile.setGrowthDataHeight(new GrowthData.ValueWithUnit(height, UnitUtils.getSystemLengthUnit(mCtx)));
		babyProfile.setGrowthDataWeight(new GrowthData.ValueWithUnit(weight, UnitUtils.getSystemWeightUnit(mCtx)));

		return babyProfile;
	}

	/**
	 * mCtx holds the application context, which is used later for resources and units.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = getActivity().getApplicationContext();
		imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.group_report_birth_input_fragment, container, false);

		// With no current baby the layout is returned unbound: no title, no fields and no done
		// listener are set.
		mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
		if(mCurrentBaby == null)
			return mRootView;

		TextView tvTitle = (TextView)mRootView.findViewById(R.id.title);
		tvTitle.setText(getString(R.string.group_birth_input_title, mCurrentBaby.getBabyName()));

		SettingLayout sGender = (SettingLayout)mRootView.findViewById(R.id.sGender);
		sGender.setSettingText(mCurrentBaby.getBabySexString(mCtx));

		SettingLayout sBirth = (SettingLayout)mRootView.findViewById(R.id.sBirth);
		sBirth.setSettingText(EvvoLinUtils.getDayStringLongWithYear(mCtx, mCurrentBaby.getBabyProfileResult().getBirthMillisInCurrentTimezone()));

		etWeight = (SettingLayout) mRootView.findViewById(R.id.sWeight);
		etHeight = (SettingLayout) mRootView.findViewById(R.id.sHeight);
		etHead = (SettingLayout) mRootView.findViewById(R.id.sHead);

		Button btDone = (Button) mRootView.findViewById(R.id.btDone);
		btDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the time guard, so even an ignored click dismisses
				// it.
				imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
				if(SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI)
					return;
				mLastClickTime = SystemClock.elapsedRealtime();

				if(checkInput())
				runSync();

			}
		});
		return mRootView;
	}
}
