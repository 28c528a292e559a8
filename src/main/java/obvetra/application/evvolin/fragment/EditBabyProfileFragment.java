/*
 * Edits an existing baby profile: initData takes the current baby from BabyListManager,
 * onCreateView builds the form and wires its listeners, and setDataFromExistUser fills the form
 * from that profile. The inherited fragment id picks the mode: before birth hides birthday, gender
 * and growth data, and the change-birth mode always counts as edited. On back, isChanged compares
 * the form with mOriginalBabyProfile and asks before dropping edits. Saving copies that profile,
 * applies the form values and runs UpdateBabyProfileTask. The task uploads a new photo if one was
 * picked, sends the update, refreshes the cached baby and then leaves the screen, or offers a
 * retry. mLastClickTime is shared by the photo area, the save button and the save menu, so a tap
 * on any one of them blocks the others for a moment.
 */
package obvetra.application.evvolin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.shagi.materialdatepicker.date.DatePickerFragmentDialog;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;
import obvetra.application.evvolin.ui.WeightLayout;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class EditBabyProfileFragment extends ProfileFragment {

    /**
     * Used as the log tag, as the category of the analytics event and as the tag of the date
     * picker dialog.
     */
    private static final String TAG = "EditBabyProfileFragment";
    /**
     * The smallest gap, in milliseconds of elapsedRealtime, between two accepted taps. For
     * example, a save at 5000 followed by a menu save at 5400 gives 400, which is below 1000, so
     * the second tap is ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000 ;
    /**
     * Starts at 0, so the first tap passes whenever the device has been up for more than a second.
     */
    private long mLastClickTime = 0 ;

    /**
     * Set by goNextAction so that any later onBack call returns false and the screen closes
     * without the unsaved-changes prompt.
     */
    boolean isForceClose = false;
    /**
     * The picked image in ImageApi's temporary file, or null after the photo is removed; it is
     * handed to the upload task at save time.
     */
    File mFileChangedImage;
    /**
     * True after a pick or a removal. It tells the task to replace the images and makes isChanged
     * report a change.
     */
    boolean isChangedImage;

    private View mainContent;
    private InputMethodManager mImManager;
    private ImageView ivPicture;
    private EditText etName;
    private Button btSave;

    // data
    private BabyListItem mCurrentBaby;
    /**
     * System units are sent to the server with the growth values, while mLengthUnitForUI is only
     * the label shown beside the length fields.
     */
    private String mLengthUnit;
    private String mLengthUnitForUI;
    private String mWeightUnit;
    /**
     * A fixed yyyyMMdd format with Locale.US, so the digits match the server's date strings when
     * isChanged compares them.
     */
    private SimpleDateFormat mBirthdayFormat;
    /**
     * Both calendars start at the current time and are overwritten only when the server has a date
     * that parses. Saving always formats the due-date calendar, so a profile with no due date is
     * saved with the date the screen was opened.
     */
    private Calendar mBirthCalendar;
    private Calendar mBeforeBirthCalendar;
    /**
     * Holds "M" or "F" and "dad" or "mom"; set from the profile at load and then from the radio
     * listeners.
     */
    String mSelectedGender;
    String mSelectedRelation;
    private RadioGroup rg_relation;


    // birthday
    private View ly_birthday;
    private TextView tvBirthday;
    private TextView tvBeforeBirthday;
    private View ly_gender;
    private RadioGroup rg_gender;

    // growth data
    private View ly_growthData;
    private SettingLayout s_height;
    private SettingLayout s_head;
    private WeightLayout s_weight;
    private Switch mswUseOz;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ProfileActivity activity = mCallerActivity;
        // Only a successful result from the image picker is handled. The chosen image is read from
        // ImageApi's temporary file, not from the Intent.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
                // isChangedImage is raised here so that save uploads the file and the back key
                // treats the photo as an edit.
                mFileChangedImage = ImageApi.getTempImageFileCreateBaby(activity);
                setBabyImage(mFileChangedImage);
                isChangedImage = true;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_babyprofile_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mSaveMenu = menu.findItem(R.id.ID_SAVE);
        if(mSaveMenu != null && btSave != null) {
            if(btSave.isEnabled()) {
                mSaveMenu.setEnabled(true);
                mSaveMenu.getIcon().setAlpha(255);
            } else {
                mSaveMenu.setEnabled(false);
                mSaveMenu.getIcon().setAlpha(80);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.ID_SAVE:
                Util.sendGAEvent(TAG, "Click Menu", "Save");
                long mCurrentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = mCurrentClickTime - mLastClickTime;
                if (elapsedTime < NOT_TOUCH_TIME_MILLI) {
                    return true;
                }
                mLastClickTime = mCurrentClickTime;
                saveBabyProfileToServer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The baseline for isChanged and the template for each save; the task replaces it with a fresh
     * copy after a successful update. mPrev* hold the loaded growth values in the user's units,
     * with 0 meaning no value.
     */
    BabyProfileResult mOriginalBabyProfile;
    float mPrevHeight, mPrevWeight, mPrevHead;
    /**
     * Baby.MAX_BABY_BIRTH_WEIGHT_KG converted from kg into the current weight unit; it is the
     * upper limit checked when saving.
     */
    float MAX_BABY_WEIGHT;

    @Override
    protected void initData() {
        super.initData();
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        mLengthUnit = UnitUtils.getSystemLengthUnit(getContext());
        mWeightUnit = UnitUtils.getSystemWeightUnit(getContext());
        mLengthUnitForUI = UnitUtils.getLengthUnit(getContext());
        mOriginalBabyProfile = mCurrentBaby != null ? mCurrentBaby.getBabyProfileResult() : null;
        MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");

        mBirthdayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        mBirthCalendar = Calendar.getInstance();
        mBeforeBirthCalendar = Calendar.getInstance();
        // Clears the image state so a reused fragment does not upload a file picked earlier.
        mFileChangedImage = null;
        isChangedImage = false;
    }

    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        setToolbarTitle(getString(R.string.tr_profile_editAfterBirthTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_edit_babyprofile, container, false);

        setupToolbar(rootView);
        setToolbarSetting();
        setHasOptionsMenu(true);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mainContent = rootView.findViewById(R.id.main_contents);
        // Tapping the background pulls focus off etName, and its focus listener then hides the
        // keyboard.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.requestFocus();
            }
        });

        // checking
        if(mCurrentBaby == null || mOriginalBabyProfile == null) {
            Util.showToast(getActivity(), getString(R.string.sync_baby_info_or_check_permission), Toast.LENGTH_SHORT);
            goNextAction();
            return rootView;
        }

        // 사진
        ivPicture = (ImageView) rootView.findViewById(R.id.ivBabyPicture);
        rootView.findViewById(R.id.layout_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce shared with the save actions through mLastClickTime.
                long mCurrentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = mCurrentClickTime - mLastClickTime;
                if (elapsedTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = mCurrentClickTime;
                showPhotoSettingDialog();
            }
        });

        // 이름
        etName = (EditText) rootView.findViewById(R.id.etBabyName);
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard. Gaining focus moves the cursor to the end of
                // the existing name.
                if(hasFocus == false){
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                }else {
                    etName.setSelection(etName.length());
                }
            }
        });
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Done on the keyboard moves focus to the background and hides the keyboard; other
                // actions are left to the default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mainContent.requestFocus();
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                    handle = true;
                }
                return handle;
            }
        });
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the name updates the save button and the menu item.
                setEnabledSaveButton();
            }
        });


        // 생년월일
        ly_birthday = rootView.findViewById(R.id.layer_birth);
        ly_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerForBirthdayChange();
            }
        });
        tvBirthday = (TextView) rootView.findViewById(R.id.tvBirthday);
        tvBeforeBirthday = (TextView) rootView.findViewById(R.id.tvBeforeBirthday);
        tvBeforeBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerForBeforeBirthdayChange();
            }
        });

        // 성별
        ly_gender = rootView.findViewById(R.id.layer_gender);
        rg_gender = (RadioGroup) rootView.findViewById(R.id.rBabyGender);
        // Maps the checked radio id to the server's gender code. Ids not listed leave the value
        // unchanged.
        rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.rboy:
                        mSelectedGender = "M";
                        break;
                    case R.id.rgirl:
                        mSelectedGender = "F";
                        break;
                }
            }
        });

        // 아이와 나의 관계
        rg_relation = (RadioGroup) rootView.findViewById(R.id.rRelation);
        rg_relation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rDad:
                        mSelectedRelation = "dad";
                        break;
                    case R.id.rMom:
                        mSelectedRelation = "mom";
                        break;
                }
            }
        });

        // 출생성장데이터
        mswUseOz = (Switch) rootView.findViewById(R.id.swUseOz);
        // The ounce switch appears only when UnitUtils does not consider the weight unit standard.
        if (UnitUtils.isStandardWeightUnit(getContext(), mWeightUnit)) {
            mswUseOz.setVisibility(View.GONE);
        } else {
            mswUseOz.setVisibility(View.VISIBLE);
        }

        mswUseOz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // s_weight is assigned a few lines below, but this listener only runs when the
                // user toggles the switch after the view is built.
                s_weight.setUseOz(isChecked);
            }
        });
        ly_growthData = rootView.findViewById(R.id.lyBirthGrowthData);
        s_height = (SettingLayout) rootView.findViewById(R.id.sHeight);
        s_head = (SettingLayout) rootView.findViewById(R.id.sHead);
        s_weight = (WeightLayout) rootView.findViewById(R.id.sWeight);

        // 저장
        btSave = (Button) rootView.findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long mCurrentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = mCurrentClickTime - mLastClickTime;
                if (elapsedTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = mCurrentClickTime;
                saveBabyProfileToServer();
            }
        });

        // 데이터 세팅
        setDataFromExistUser(rootView);
        return rootView;
    }

    /**
     * Fills the form from a BabyProfile made from mOriginalBabyProfile. It also sets the mPrev*
     * values and both calendars, which isChanged and the save path later read.
     */
    private void setDataFromExistUser(View rootView) {
        BabyProfile profile = mOriginalBabyProfile.toBabyProfile();
        boolean needDefaultBabyImg = true;
        File fImage = mCurrentBaby.getDownloadedImageForIcon();
        if(fImage != null && fImage.exists()) {
            // The signature uses the file's modification time, so Glide reloads the image after
            // the file is rewritten instead of reusing its cached copy.
            Glide.with(this)
                    .load(fImage)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .signature(new ObjectKey(String.valueOf(fImage.lastModified())))
                    .into(ivPicture);
            needDefaultBabyImg = false;
        }
        if(needDefaultBabyImg) {
            Glide.with(this)
                    .load(R.drawable.icn_profile_default)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(ivPicture);
        }

        etName.setText(profile.getName());
        mSelectedGender = profile.getGender();
        mSelectedRelation = mCurrentBaby.getMyRelation();

        // 역산일 셋팅
        String strDueDate = profile.getDue_date();
        // The length check skips absent or short strings. Parsing stops after the eight digits and
        // ignores any trailing text.
        if (strDueDate != null && strDueDate.length() >= "yyyyMMdd".length()) {
            try {
                // 문자열 역산일을 date 로 변환
                Date dueDate = new SimpleDateFormat("yyyyMMdd").parse(strDueDate);
                mBeforeBirthCalendar.setTimeInMillis(dueDate.getTime());
                tvBeforeBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), dueDate.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reading the relation again here also resets mSelectedRelation. If it is neither value,
        // no radio is checked and the raw value is kept for comparison and saving.
        if ("mom".equals(mSelectedRelation = mCurrentBaby.getMyRelation())) {
            ((RadioButton) rootView.findViewById(R.id.rMom)).setChecked(true);
        } else if ("dad".equals(mSelectedRelation)) {
            ((RadioButton) rootView.findViewById(R.id.rDad)).setChecked(true);
        }

        // 출생 전 프로필 편집이면 생일, 성별, 성장 데이터를 숨긴다.
        if (getFragmentId() == ProfileActivity.FRAGMENT_EDIT_BEFORE_BABY_PROFILE) {
            ly_birthday.setVisibility(View.GONE);
            ly_gender.setVisibility(View.GONE);
            ly_growthData.setVisibility(View.GONE);
        } else {
            ly_birthday.setVisibility(View.VISIBLE);
            ly_gender.setVisibility(View.VISIBLE);
            ly_growthData.setVisibility(View.VISIBLE);

            String strBirthday = profile.getBirthday();
            if (strBirthday != null && strBirthday.length() >= "yyyyMMdd".length()) {
                try {
                    // 문자열 생일을 date 로 변환
                    Date birthDate = new SimpleDateFormat("yyyyMMdd").parse(strBirthday);
                    mBirthCalendar.setTimeInMillis(birthDate.getTime());
                    tvBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), birthDate.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Any gender code other than M or F checks the boy radio. Through its listener this
            // turns mSelectedGender into "M", so such a profile then reads as changed.
            if (mSelectedGender.equals("M")){
                ((RadioButton) rootView.findViewById(R.id.rboy)).setChecked(true);
            }else if (mSelectedGender.equals("F")){
                ((RadioButton)rootView.findViewById(R.id.rgirl)).setChecked(true);
            }else
                ((RadioButton) rootView.findViewById(R.id.rboy)).setChecked(true);

            // 키, 머리, 몸무게
            s_height.setSettingText(mLengthUnitForUI);
            s_head.setSettingText(mLengthUnitForUI);

            // 서버에서 받은 키, 머리, 몸무게 값을 환경설정 단위에 맞게 변환
            if (profile.getGrowthDataHeight() > 0f)
                mPrevHeight = UnitUtils.convertLengthValue(profile.getGrowthDataHeight(), profile.getGrowthDataHeightUnit());
            else
                mPrevHeight = 0f;
            if (profile.getGrowthDataWeight() > 0f)
                mPrevWeight = UnitUtils.convertWeightValue(profile.getGrowthDataWeight(),  profile.getGrowthDataWeightUnit());
            else
                mPrevWeight = 0f;
            if (profile.getGrowthDataHead() > 0f)
                mPrevHead = UnitUtils.convertLengthValue(profile.getGrowthDataHead(), profile.getGrowthDataHeadUnit());
            else
                mPrevHead = 0f;

            if (mPrevHeight > 0.0f) s_height.setEditString(getString(R.string.format_float_value_d_point_1, mPrevHeight));
            if (mPrevHead > 0.0f) s_head.setEditString(getString(R.string.format_float_value_d_point_1, mPrevHead));
            if (mPrevWeight > 0f) {
                s_weight.setWeight(mPrevWeight);
            }

            // In change-birth mode the birthday text blinks to point the user to the field this
            // mode is for.
            if (getFragmentId() == ProfileActivity.FRAGMENT_EDIT_CHANGE_BIRTH_BABY_PROFILE) {
                Util.animationBlink(tvBirthday);
            }
        }
    }

    // Save 버튼 enable 여부를 세팅한다.
    private void setEnabledSaveButton() {
        // Enabled whenever the raw text is non-empty, so a name of only spaces still enables
        // saving; saving trims it.
        btSave.setEnabled(etName.getText().length() > 0);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Deletes both the ImageApi temporary file and the picked file, then marks the image as
     * changed with a null file. The task then sends an empty image array, so the saved profile has
     * no photo.
     */
    private void removePhoto() {
        ImageApi.removeTempImageFileCreateBaby(mCallerActivity);
        Util.showToast(mCallerActivity, getString(R.string.removed));
        if(mFileChangedImage != null && mFileChangedImage.exists()) {
            mFileChangedImage.delete();
        }
        mFileChangedImage = null;
        isChangedImage = true;
        setBabyImage(null);
    }

    /**
     * Item 0 opens the album picker, whose result arrives in onActivityResult; item 1 removes the
     * photo. Any other choice only closes the dialog.
     */
    private void showPhotoSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity)
                .setTitle(R.string.photo_setting)
                .setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                PhotoAlbumManager.startForBabyProfile(getActivity());
                                dialog.dismiss();
                                break;
                            case 1:
                                removePhoto();
                                dialog.dismiss();
                                break;
                            default:
                                dialog.dismiss();
                        }
                    }
                });
        builder.show();
    }

    /**
     * birthday 변경 날짜 선택 다이얼로그
     */
    private void showDatePickerForBirthdayChange() {
        // The picker opens on the current birthday and allows from 100 years before today up to
        // one year after.
        if (getFragmentManager() != null) {
            DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog.newInstance(new DatePickerFragmentDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    // The time fields are set to their minimum so the calendar marks the start of
                    // the picked day, and formatting it later gives exactly that day.
                    mBirthCalendar.set(year, monthOfYear, dayOfMonth);
                    mBirthCalendar.set(Calendar.HOUR_OF_DAY, mBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    mBirthCalendar.set(Calendar.MINUTE, mBirthCalendar.getActualMinimum(Calendar.MINUTE));
                    mBirthCalendar.set(Calendar.SECOND, mBirthCalendar.getActualMinimum(Calendar.SECOND));
                    mBirthCalendar.set(Calendar.MILLISECOND, mBirthCalendar.getActualMinimum(Calendar.MILLISECOND));
                    tvBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), mBirthCalendar.getTimeInMillis()));
                    tvBirthday.setTextColor(ContextCompat.getColor(getContext(), R.color.textBlack));
                }
            }, mBirthCalendar.get(Calendar.YEAR), mBirthCalendar.get(Calendar.MONTH), mBirthCalendar.get(Calendar.DAY_OF_MONTH));
            Calendar calendar = Calendar.getInstance();
            Calendar birthdayCalendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -100);
            birthdayCalendar.add(Calendar.YEAR, 1);
            datePickerDialog.setMinDate(calendar);
            datePickerDialog.setMaxDate(birthdayCalendar);
            datePickerDialog.setThemeDark(Util.isDarkTheme(getActivity()));
            datePickerDialog.show(getFragmentManager(), "EditBabyProfileFragment");
        } else {
            Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
        }
    }


    /**
     * beforebirthday 변경 날짜 선택 다이얼로그
     */
    private void showDatePickerForBeforeBirthdayChange() {
        if (getFragmentManager() != null) {
            // Same range and midnight rule as the birthday picker, applied to the due date. It
            // leaves the text color unchanged.
            DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog.newInstance(new DatePickerFragmentDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    mBeforeBirthCalendar.set(year, monthOfYear, dayOfMonth);
                    mBeforeBirthCalendar.set(Calendar.HOUR_OF_DAY, mBeforeBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                    mBeforeBirthCalendar.set(Calendar.MINUTE, mBeforeBirthCalendar.getActualMinimum(Calendar.MINUTE));
                    mBeforeBirthCalendar.set(Calendar.SECOND, mBeforeBirthCalendar.getActualMinimum(Calendar.SECOND));
                    mBeforeBirthCalendar.set(Calendar.MILLISECOND, mBeforeBirthCalendar.getActualMinimum(Calendar.MILLISECOND));
                    tvBeforeBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), mBeforeBirthCalendar.getTimeInMillis()));
                }
            }, mBeforeBirthCalendar.get(Calendar.YEAR), mBeforeBirthCalendar.get(Calendar.MONTH), mBeforeBirthCalendar.get(Calendar.DAY_OF_MONTH));
            Calendar calendar = Calendar.getInstance();
            Calendar beforeBirthdayCalendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -100);
            beforeBirthdayCalendar.add(Calendar.YEAR, 1);

            datePickerDialog.setMinDate(calendar);
            datePickerDialog.setMaxDate(beforeBirthdayCalendar);
            datePickerDialog.setThemeDark(Util.isDarkTheme(getActivity()));
            datePickerDialog.show(getFragmentManager(), "EditBabyProfileFragment");
        } else {
            Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
        }
    }

    /**
     * A null or missing file shows the default profile icon, which is how a removed photo is
     * displayed.
     */
    private void setBabyImage(File profileImage) {
        if(profileImage != null && profileImage.exists()) {
            Glide.with(this)
                    .load(profileImage)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .signature(new ObjectKey(String.valueOf(profileImage.lastModified())))
                    .into(ivPicture);
        } else {
            Glide.with(this)
                    .load(R.drawable.icn_profile_default)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(ivPicture);
        }
    }

    /**
     * Decides whether back must prompt. Change-birth mode always counts as changed; otherwise
     * checks run in order and the first difference returns true.
     */
    private boolean isChanged() {
        if (getFragmentId() == ProfileActivity.FRAGMENT_EDIT_CHANGE_BIRTH_BABY_PROFILE)
            return true;

        if(isChangedImage) {
            return true;
        } else {

            String originalName = mOriginalBabyProfile.getName();

            String name = etName.getText().toString();
            if (name != null)
                name = name.trim();

            // An empty trimmed name counts as a change, so leaving with the name cleared asks
            // first.
            if (TextUtils.isEmpty(name) || !name.equals(originalName))
                return true;

            // 역산일 비교
            if (!mBirthdayFormat.format(mBeforeBirthCalendar.getTime()).equals(mOriginalBabyProfile.getDue_date()))
                return true;

            // "dad" or "mom"
            if (!mSelectedRelation.equals(mCurrentBaby.getMyRelation()))
                return true;

            // "M" or "F"
            if (!mSelectedGender.equals(mOriginalBabyProfile.getGender()))
                return true;

            // 생일, 키, 머리, 몸무게
            if (getFragmentId() != ProfileActivity.FRAGMENT_EDIT_BEFORE_BABY_PROFILE) {
                // 생일 비교
                if (!mBirthdayFormat.format(mBirthCalendar.getTime()).equals(mOriginalBabyProfile.getBirthday()))
                    return true;

                // The fields are parsed with the user's locale and compared exactly with the
                // loaded values.
                float height = Util.parseFloatByLocale(s_height.getEditString());
                float head = Util.parseFloatByLocale(s_head.getEditString());
                float weight = s_weight.getWeight();

                if ( height != mPrevHeight )
                    return true;
                if ( weight != mPrevWeight )
                    return true;
                if ( head != mPrevHead)
                    return true;
            }

        }

        return false;
    }

    // 이전 fragment 로 이동하도록 한다.
    public void goNextAction() {
        isForceClose = true;
        mCallerActivity.doOnBackPressed();
    }

    @Override
    public boolean onBack() {
        boolean handle = false;
        if(isForceClose == true) {
            handle = false;
        }
        else if (isChanged()) {
            handle = true;
            showDialogNotYetSaved();
        }

        return handle;
    }

    /**
     * Cancel keeps the user on the screen; OK drops the edits and leaves through goNextAction.
     */
    public void showDialogNotYetSaved(){
        final Dialog dialog  = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        dialog.setCancelable(false);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);
        title.setText(R.string.warn_exit_not_save_babyprofile);
        message.setVisibility(View.GONE);

        ImageButton btCancel = (ImageButton) dialog.findViewById(R.id.btCancel);
        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction();
            }
        });

        dialog.show();
    }


    /**
     * Shown when a save fails without a general error handler. Cancel leaves without saving; OK
     * runs the whole save again and skips the tap debounce.
     */
    public void showDialogNetworkSaveFailed(){
        final Dialog dialog  = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        dialog.setCancelable(false);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);
        title.setText(R.string.fail_edit_profile_retry_title);
        message.setText(R.string.fail_edit_profile_retry_message);

        ImageButton btCancel = (ImageButton) dialog.findViewById(R.id.btCancel);
        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveBabyProfileToServer();
            }
        });

        dialog.show();
    }


    /**
     * Shows errorString as a short toast; the view argument is only queried for focus.
     */
    private void showErrorToast(final View view, String errorString) {
        Toast.makeText(mCallerActivity, errorString, Toast.LENGTH_SHORT).show();
        view.hasFocus();
    }

    /**
     * Starts from a copy of the original profile so fields this screen does not edit keep their
     * server values, then overlays the form values.
     */
    private void saveBabyProfileToServer() {
        BabyProfile modifiedProfile = mOriginalBabyProfile.toBabyProfile();

        // 이름
        String name = etName.getText().toString();
        if (name != null)
            name = name.trim();

        modifiedProfile.setName(name);

        // 역산일
        modifiedProfile.setDue_date(new SimpleDateFormat("yyyyMMdd", Locale.US).format(mBeforeBirthCalendar.getTime()));

        // 출생, 미출생 이면
        if (getFragmentId() == ProfileActivity.FRAGMENT_EDIT_BEFORE_BABY_PROFILE) {
            // Before birth, the baby is marked not born and the due date is also sent as the
            // birthday.
            modifiedProfile.setWas_born(false);
            modifiedProfile.setBirthday(new SimpleDateFormat("yyyyMMdd", Locale.US).format(mBeforeBirthCalendar.getTime()));
        } else {
            modifiedProfile.setWas_born(true);
            modifiedProfile.setBirthday(new SimpleDateFormat("yyyyMMdd", Locale.US).format(mBirthCalendar.getTime()));
            modifiedProfile.setGender(mSelectedGender);
            // 키, 머리, 몸무게
            float height = Util.parseFloatByLocale(s_height.getEditString());
            float head = Util.parseFloatByLocale(s_head.getEditString());
            float weight = s_weight.getWeight();

            // Values go out in the system units read in initData, not the units shown on screen.
            modifiedProfile.setGrowthDataHeight(height, mLengthUnit);
            modifiedProfile.setGrowthDataWeight(weight, mWeightUnit);
            modifiedProfile.setGrowthDataHead(head, mLengthUnit);

            // 몸무게가 입력된 경우에만 값 검증
            if(getFragmentId() != ProfileActivity.FRAGMENT_EDIT_BEFORE_BABY_PROFILE && !TextUtils.isEmpty(s_weight.getText())) {
                if (weight <= 0 || weight > MAX_BABY_WEIGHT) {
                    Util.showToastDefaultMessage(mCallerActivity, getString(R.string.format_float_value_and_unit_d_point_2, weight, mWeightUnit));
                    return;
                }
            }
        }

        modifiedProfile.setRelation(mSelectedRelation);

        modifiedProfile.setTz(Util.getDefaultTimezoneId());
        // Keeps the original images unless the task replaces them because isChangedImage is set.
        modifiedProfile.setImages(mOriginalBabyProfile.getImages());

        // The flag and the file are passed as they are now, so later picks do not affect a save
        // already running.
        new UpdateBabyProfileTask(modifiedProfile, isChangedImage, mFileChangedImage).execute();
    }

    /**
     * Shows a progress dialog, uploads the image and sends the profile off the main thread, then
     * either leaves the screen or reports the error on the main thread.
     */
    private class UpdateBabyProfileTask extends AsyncTask<Void, String, BackendResult<BabyProfileResult>> {
        BabyProfile babyProfile;
        boolean isChangeImage;
        File fImage;
        ProgressDialog progress;
        public UpdateBabyProfileTask(BabyProfile profile, boolean isChangeImage, File fImage) {
            this.babyProfile = profile;
            this.isChangeImage = isChangeImage;
            this.fImage = fImage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected void onProgressUpdate(String... messages) { }

        @Override
        protected BackendResult<BabyProfileResult> doInBackground(Void... params) {
            // With a changed image, an existing file is uploaded. A null or missing file clears
            // the images, which is the removal case.
            if (isChangeImage) {
                if (fImage != null && fImage.exists()) {
                    BackendResult<Image> imageResult = ImageApi.uploadBabyImage(fImage);
                    // If the upload fails, the profile keeps the original images and the update
                    // still goes ahead.
                    if (imageResult.isOk()) {
                        Image image = imageResult.getData();
                        Log.i(TAG, "OK: _id="+image.get_id());

                        // 서버로 부터 이미지가 저장된 결과를 다시  셋팅한다.
                        babyProfile.setImages(new Image[] {image});
                    }
                } else {
                    babyProfile.setImages(new Image[] {});
                }
            }

            // The profile update runs even when an image upload failed.
            BackendResult<BabyProfileResult> profileResult = Baby.updateBabyProfile(babyProfile);
            if (profileResult.isOk()) {
                BabyProfileResult mBabyProfileResult = profileResult.getData();
                if (mBabyProfileResult != null) {
                    // 서버로 부터 결과가 리턴되었으므로 BabyListManager 에 저장한다.
                    BabyListManager.getInstance().refreshBaby(babyProfile.get_id(), true);

                    // mCurrentBaby 업데이트 하기
                    String babyId = mCurrentBaby.getBabyId();
                    mCurrentBaby = BabyListManager.getInstance().getBabyListItem(babyId);
                    mOriginalBabyProfile = mCurrentBaby.getBabyProfileResult().copyObject();
                }
            }
            return profileResult;
        }

        @Override
        protected void onPostExecute(BackendResult<BabyProfileResult> result) {
            // The progress dialog is closed on every outcome.
            progress.dismiss();
            if (!result.isOk()) {
                // When handleGeneralError returns true, the general handler has dealt with the
                // error and nothing more is shown; otherwise the retry dialog appears.
                if(BackendApi.handleGeneralError(mCallerActivity, result.getBackendError())) {
                } else {
                    showDialogNetworkSaveFailed();
                }
            } else {
                goNextAction();
            }
        }
    }

}
