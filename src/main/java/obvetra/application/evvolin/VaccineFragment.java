/*
 * Shared base for the vaccine screens: it resolves which baby to show, reloads the birthday and
 * database helper on each resume, and warns when the baby is missing or not yet born. The baby id
 * comes from the "extra_baby_id" argument when arguments exist, and otherwise from
 * BabyListManager's current baby. Subclasses supply refresh, back-press and baby-change handling.
 * A hosting pager drives refreshes through the need-refresh flag and onViewPagerResume.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.BabyChangeBroadcaster;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public abstract class VaccineFragment extends Fragment implements BabyChangeBroadcaster.OnBabyChangeListener {
    private static final String TAG = "VaccineFragment";

    private Toast mToast = null;
    protected VaccineDatabaseHelper mDbHelper;
    protected ViewGroup mRootView;
    protected int mMaxDays = 0;
    protected boolean mNeedRefresh = false;

    protected String mCurrentBabyId = null;
    protected Calendar mBirthCalendar = null;
    protected VaccineListProvider mListProvider;
    protected boolean mIsBirth = false;

    public abstract void requstRefresh();

    public abstract boolean allowBack();

    /**
     * Runs after initBirthdayInfo in onResume. A missing baby id finishes the host activity and
     * returns early, so the not-born toast only appears for a known baby.
     */
    protected void showNoticeBabyInfoWarning() {
        if (TextUtils.isEmpty(mCurrentBabyId) || mBirthCalendar == null) {
            Util.showToast(getActivity(), getString(R.string.fail_current_baby));
            getActivity().finish();
            return;
        }

        if (!mIsBirth) {
            Util.showToast(getActivity(), getString(R.string.fail_not_yet_born_vaccine));
        }
    }

    /**
     * A birthday later than now leaves mIsBirth false. With no birthday set, the calendar holds
     * the current time, so mBirthCalendar is non-null after every call.
     */
    protected void initBirthdayInfo() {
        long millis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        boolean isBirthdaySet = BackendUtil.isBirthdaySet();
        this.mBirthCalendar = Calendar.getInstance();
        if (isBirthdaySet) {
            this.mBirthCalendar.setTimeInMillis(millis);
            this.mIsBirth = this.mBirthCalendar.getTimeInMillis() <= System.currentTimeMillis();
        } else {
            this.mIsBirth = false;
            this.mBirthCalendar = Calendar.getInstance();
        }
    }

    public boolean isNeedRefresh() {
        return mNeedRefresh;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsUtil.initializeInstance(getActivity().getApplicationContext());

        if (getArguments() != null) {
            // If arguments exist but lack this key, the id is null and the next resume finishes
            // the activity.
            this.mCurrentBabyId = getArguments().getString("extra_baby_id", null);
        } else {
            this.mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mDbHelper = VaccineDatabaseHelper.getInstance(this.getContext());
        this.mMaxDays = getResources().getInteger(R.integer.max_vaccine_day);
        initBirthdayInfo();
        showNoticeBabyInfoWarning();
    }

    @Override
    public abstract void onBabyChanged(String text);

    public void onViewPagerPause() {

    }

    /**
     * The flag is cleared after refreshing, so later pager resumes do not refresh again until
     * setNeedRefresh(true) is called.
     */
    public void onViewPagerResume() {
        if (isNeedRefresh()) {
            requstRefresh();
            setNeedRefresh(false);
        }
    }

    public void setNeedRefresh(final boolean mNeedRefresh) {
        this.mNeedRefresh = mNeedRefresh;
    }

    public void setVaccineListProvider(final VaccineListProvider mListProvider) {
        this.mListProvider = mListProvider;
    }
}
