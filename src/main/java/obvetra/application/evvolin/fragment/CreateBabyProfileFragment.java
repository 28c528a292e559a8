/*
 * Collects a new baby profile in one of two modes: a born baby (FRAGMENT_CREATE_BABY, with gender,
 * birthday and weight) or an expected baby (due date only). initData loads the temp BabyProfile
 * kept by ProfileActivity. onCreateView binds the views and listeners, then setDataFromExistBaby
 * refills the form from that profile, so returning to this step keeps earlier input. Listeners
 * keep the date calendars, flags, gender, relation and weight unit up to date. onNext checks those
 * values in a fixed order, writes them into the profile, stores it under a key and opens the
 * confirm fragment.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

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
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.dialog.SingleChoiceDialog;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

/**
 * Depends on initData running before onCreateView, because setDataFromExistBaby and
 * updateWeightUnit read createBabyProfile and the unit fields that initData sets.
 */
public class CreateBabyProfileFragment extends ProfileFragment {

    private static final String TAG = "CreateBabyProfileFrag";

    /**
     * Profile being filled in. It starts as ProfileActivity's temp profile, or a new empty one
     * when there is none, and onNext writes every entered value into it.
     */
    private BabyProfile createBabyProfile;
    private InputMethodManager mImManager;
    private SettingsUtil mSettingsUtil;
    private View allView;
    private View mainContent;
    private EditText etName;
    private TextView tvBeforeBirthday;
    private TextView tvBirthday;
    private Calendar mBeforeBirthCalendarInit;
    /**
     * Created only in born mode, in onCreateView. In expected-baby mode it stays null until onNext
     * fills it from the due date.
     */
    private Calendar mBirthCalendarInit;
    /**
     * Set to true when the user picks a birthday or a stored birthday is parsed; onNext refuses a
     * born baby while it is false.
     */
    private boolean isSetBirthday = false;
    /**
     * Set to true by a due-date pick, a stored due date, or autoSettingDueDateText. Once true,
     * later birthday picks no longer overwrite the due date.
     */
    private boolean isSetBeforeBirthday = false;
    private RadioGroup rg_gender;
    private RadioGroup rg_relation;
    /**
     * "U" means no gender chosen yet. The gender radio listener replaces it with "M" or "F", and
     * onNext blocks a born baby while it is still "U".
     */
    private String mSelectedGender = "U";

    private String mRelation;

    private ImageButton ibUnitSetting;
    // 'kg' or 'lb'
    private String mWeightUnit;
    // mWeightUnit with UI
    private String mWeightUnitForUI;
    private TextView tvWeightUnit;
    private LinearLayout ly_gender;
    private LinearLayout ly_birth;
    private LinearLayout ly_weight;
    private LinearLayout ly_ozWeight;
    private EditText etWeight;
    private EditText etOzWeight;
    /**
     * Only meaningful with "lb". It switches the form to whole-pound plus ounce entry and shows
     * ly_ozWeight.
     */
    private boolean mUseOz = false;
    private ImageView ivPicture;
    /**
     * Debounce window for the unit button: clicks within this many milliseconds of the last
     * accepted one are ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    /**
     * SystemClock.elapsedRealtime of the last accepted unit-button click; 0 lets the first click
     * through.
     */
    private long mLastClickTime = 0;
    /**
     * Decimal separator for the current locale. adjustEditableForDecimalLimit searches for it, so
     * it must match what the user types.
     */
    private String mDecimalSeperatorByLocale;
    /**
     * Upper limit for the entered weight, checked in onNext, computed from
     * Baby.MAX_BABY_BIRTH_WEIGHT_KG.
     */
    private float MAX_BABY_WEIGHT;

    @Override
    protected void initData() {
        super.initData();

        mSettingsUtil = SettingsUtil.getInstance();

        // A profile saved by an earlier onNext is picked up here, which lets the form show the
        // user's previous answers after going back.
        createBabyProfile = ProfileActivity.getBabyProfileTempForCreateBaby();

        if (createBabyProfile == null) {
            createBabyProfile = new BabyProfile();
        }

        // mWeightUnit holds the unit code ('kg' or 'lb') used for storage and logic;
        // mWeightUnitForUI holds the label shown next to the weight field.
        mWeightUnit = UnitUtils.getSystemWeightUnit(getContext());
        mWeightUnitForUI = UnitUtils.getWeightUnit(getContext());
        // comma or period by language
        mDecimalSeperatorByLocale = Util.getDecimalSeperatorByLocale();

        MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ProfileActivity activity = mCallerActivity;

        if (resultCode == Activity.RESULT_OK) {
            // Only the image picker's result with RESULT_OK changes the picture; any other result leaves the
            // current image in place.
            if (requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
                // profile image
                File f = ImageApi.getTempImageFileCreateBaby(activity);
                // Glide caches by request key. Adding the file's lastModified as the signature
                // makes a newly picked image at the same path load instead of the cached bitmap.
                if (f != null && f.exists()) {
                    Glide.with(this).load(f).apply(RequestOptions.bitmapTransform(new CircleCrop())).signature(new ObjectKey(String.valueOf(f.lastModified())))
                            .into(ivPicture);
                } else {
                    // With no temp image, the default profile icon is shown, cropped to a circle
                    // like a real photo.
                    Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(ivPicture);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.fragment_create_babyprofile, container, false);

        // use toolbar
        setupToolbar(v);
        setToolbarSetting();
        setHasOptionsMenu(false);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Tapping empty space moves focus to the container. This takes focus off the edit fields,
        // so their focus listeners hide the keyboard.
        mainContent = v.findViewById(R.id.main_contents);
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.requestFocus();
            }
        });

        ly_gender = v.findViewById(R.id.layer_gender);
        ly_birth = v.findViewById(R.id.layer_birth);

        // photo
        ivPicture = v.findViewById(R.id.ivBabyPicture);
        v.findViewById(R.id.layout_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSettingDialog();
            }
        });

        etName = v.findViewById(R.id.etBabyName);
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Hides the keyboard as soon as the name field loses focus.
                if (hasFocus == false)
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
            }
        });

        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The keyboard's Done key moves focus to the container, which hides the keyboard
                // through the focus listener. Other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mainContent.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Starts at today. It is replaced by a picked or stored due date, and it is also the date
        // the picker opens on.
        mBeforeBirthCalendarInit = Calendar.getInstance();
        tvBeforeBirthday = v.findViewById(R.id.tvBeforeBirthday);
        tvBeforeBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getFragmentManager() != null) {

                    DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog
                            .newInstance(new DatePickerFragmentDialog.OnDateSetListener() {

                                public void onDateSet(
                                        DatePickerFragmentDialog view,
                                        int year, int monthOfYear, int dayOfMonth) {
                                    Calendar selectedCalendar = Calendar
                                            .getInstance();
                                    // Sets the picked date; the four lines after it set the time
                                    // to the minimum of each field, so the stored value is
                                    // midnight local time.
                                    selectedCalendar.set(year, monthOfYear, dayOfMonth);
                                    selectedCalendar.set(year, monthOfYear, dayOfMonth);
                                    selectedCalendar.set(Calendar.HOUR_OF_DAY, selectedCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    selectedCalendar.set(Calendar.MINUTE, selectedCalendar.getActualMinimum(Calendar.MINUTE));
                                    selectedCalendar.set(Calendar.SECOND, selectedCalendar.getActualMinimum(Calendar.SECOND));
                                    selectedCalendar.set(Calendar.MILLISECOND, selectedCalendar.getActualMinimum(Calendar.MILLISECOND));

                                    tvBeforeBirthday.setText(EvvoLinUtils
                                            .getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                                    selectedCalendar
                                                            .getTimeInMillis()));

                                    // Only a positive millisecond value, meaning a date after the
                                    // epoch, replaces the stored calendar. The label and flag
                                    // below are updated either way.
                                    if (selectedCalendar.getTimeInMillis() > 0) {
                                        mBeforeBirthCalendarInit = selectedCalendar;

                                    }

                                    tvBeforeBirthday.setTextColor(getResources()
                                            .getColor(R.color.textBlack));
                                    // Marks the due date as chosen by the user. Because of this, a
                                    // later birthday pick leaves the due date alone.
                                    isSetBeforeBirthday = true;
                                }
                            }, mBeforeBirthCalendarInit.get(Calendar.YEAR),
                                    mBeforeBirthCalendarInit.get(Calendar.MONTH),
                                    mBeforeBirthCalendarInit
                                            .get(Calendar.DAY_OF_MONTH)
                            );

                    // The picker allows dates from 100 years before today up to 1 year after
                    // today.
                    Calendar minCal = Calendar.getInstance();
                    Calendar maxCal = Calendar.getInstance();
                    minCal.add(Calendar.YEAR, -100);
                    maxCal.add(Calendar.YEAR, 1);
                    datePickerDialog.setMinDate(minCal);
                    datePickerDialog.setMaxDate(maxCal);
                    datePickerDialog.setThemeDark(Util.isDarkTheme(getActivity()));
                    datePickerDialog.show(getFragmentManager(), TAG);

                } else {
                    // Without a fragment manager the dialog cannot be shown, so the click only
                    // logs.
                    Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
                }
            }
        });

        ly_weight = v.findViewById(R.id.ly_weight);
        etWeight = v.findViewById(R.id.etWeight);
        etWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = s;
                // The limit is two decimals for kg and lb, and one decimal in lb+oz mode. Deleting
                // text here fires this watcher again, and the second pass finds nothing left to
                // cut.
                int fpointLength = 2;
                if (mUseOz) {
                    fpointLength = 1;
                }
                adjustEditableForDecimalLimit(editable, fpointLength);
            }
        });
        etWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Hides the keyboard when the weight field loses focus.
                if (hasFocus == false)
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
            }
        });

        ibUnitSetting = v.findViewById(R.id.ivUnitSetting);
        ibUnitSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a click within NOT_TOUCH_TIME_MILLI (1000 ms) of the last accepted one,
                // so a quick double tap opens a single unit dialog.
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                showSelectWeightUnitDialog();
            }
        });
        tvWeightUnit = v.findViewById(R.id.tvWeightUnit);
        ly_ozWeight = v.findViewById(R.id.ly_ozWeight);
        etOzWeight = v.findViewById(R.id.etOzWeight);
        etOzWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = s;
                // The ounce field always allows one decimal, whatever the pound field allows.
                int fpoint = 1;

                adjustEditableForDecimalLimit(editable, fpoint);
            }
        });
        etOzWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false)
                    mImManager.hideSoftInputFromWindow(etOzWeight.getWindowToken(), 0);
            }
        });

        // Baby is born
        if (getFragmentId() == ProfileActivity.FRAGMENT_CREATE_BABY) {

            // Born mode shows the gender, birthday and weight sections; the listeners for them are
            // bound only in this branch.
            ly_gender.setVisibility(View.VISIBLE);
            ly_birth.setVisibility(View.VISIBLE);
            ly_weight.setVisibility(View.VISIBLE);

            // set default values
            mBirthCalendarInit = Calendar.getInstance();
            // Setting today's year, month and day leaves the calendar at today with the current
            // time. It is the picker's start date until a birthday is picked or loaded.
            mBirthCalendarInit.set(
                    mBirthCalendarInit.get(Calendar.YEAR),
                    mBirthCalendarInit.get(Calendar.MONTH),
                    mBirthCalendarInit.get(Calendar.DAY_OF_MONTH));

            tvBirthday = v.findViewById(R.id.tvBirthday);
            tvBirthday.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (getFragmentManager() != null) {

                        DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog
                                .newInstance(new DatePickerFragmentDialog.OnDateSetListener() {

                                    public void onDateSet(
                                            DatePickerFragmentDialog view,
                                            int year, int monthOfYear, int dayOfMonth) {
                                        Calendar selectedCalendar = Calendar
                                                .getInstance();
                                        // As with the due date, the lines after this clear the
                                        // time of day, so the birthday is midnight local time.
                                        selectedCalendar.set(year, monthOfYear, dayOfMonth);
                                        selectedCalendar.set(year, monthOfYear, dayOfMonth);
                                        selectedCalendar.set(Calendar.HOUR_OF_DAY, selectedCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                                        selectedCalendar.set(Calendar.MINUTE, selectedCalendar.getActualMinimum(Calendar.MINUTE));
                                        selectedCalendar.set(Calendar.SECOND, selectedCalendar.getActualMinimum(Calendar.SECOND));
                                        selectedCalendar.set(Calendar.MILLISECOND, selectedCalendar.getActualMinimum(Calendar.MILLISECOND));

                                        tvBirthday
                                                .setText(EvvoLinUtils
                                                        .getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                                                selectedCalendar
                                                                        .getTimeInMillis()));

                                        if (selectedCalendar.getTimeInMillis() > 0) {
                                            mBirthCalendarInit = selectedCalendar;
                                        }

                                        tvBirthday
                                                .setTextColor(getResources()
                                                        .getColor(
                                                                R.color.textBlack));
                                        isSetBirthday = true;

                                        // Fills the due date from the birthday only while the user
                                        // has not set one. autoSettingDueDateText then sets
                                        // isSetBeforeBirthday, so this happens at most once.
                                        if (!isSetBeforeBirthday)
                                            autoSettingDueDateText(mBirthCalendarInit, tvBeforeBirthday);
                                    }
                                }, mBirthCalendarInit.get(Calendar.YEAR),
                                        mBirthCalendarInit.get(Calendar.MONTH),
                                        mBirthCalendarInit
                                                .get(Calendar.DAY_OF_MONTH)
                                );

                        Calendar minCal = Calendar.getInstance();
                        Calendar maxCal = Calendar.getInstance();
                        minCal.add(Calendar.YEAR, -100);
                        maxCal.add(Calendar.YEAR, 1);
                        datePickerDialog.setMinDate(minCal);
                        datePickerDialog.setMaxDate(maxCal);
                        datePickerDialog.setThemeDark(Util.isDarkTheme(getActivity()));
                        datePickerDialog.show(getFragmentManager(), TAG);

                    } else {
                        Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
                    }
                }
            });

            rg_gender = v.findViewById(R.id.rBabyGender);
            rg_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Any id other than the two gender buttons leaves mSelectedGender unchanged.
                    switch (checkedId) {
                        case R.id.rboy:
                            mSelectedGender = "M";
                            break;
                        case R.id.rgirl:
                            mSelectedGender = "F";
                            break;
                        default:
                    }
                }
            });

        } else {

            // In expected-baby mode these sections and lyOptionTitle are hidden. tvBirthday,
            // rg_gender and mBirthCalendarInit are never assigned here, which is why
            // setDataFromExistBaby touches them only in born mode and onNext checks
            // mBirthCalendarInit for null.
            ly_gender.setVisibility(View.GONE);
            ly_birth.setVisibility(View.GONE);
            ly_weight.setVisibility(View.GONE);
            v.findViewById(R.id.lyOptionTitle).setVisibility(View.GONE);
        }

        rg_relation = v.findViewById(R.id.rRelation);
        rg_relation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Only the mom and dad buttons change mRelation; any other id keeps the current
                // value.
                switch (checkedId) {
                    case R.id.rMom:
                        mRelation = "mom";
                        break;
                    case R.id.rDad:
                        mRelation = "dad";
                        break;
                    default:
                        break;
                }
            }
        });

        // check 'mom' as default
        ((RadioButton) v.findViewById(R.id.rMom)).setChecked(true);
        mRelation = "mom";

        // The button's only job is to run onNext; its boolean result is ignored here.
        Button createButton = v.findViewById(R.id.btNext);
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onNext();
            }
        });

        allView = v;

        // Must run after every view and listener above is bound, because it fills those views.
        // Checking a gender radio button also fires the gender listener, which sets
        // mSelectedGender.
        setDataFromExistBaby(v);

        // Brings the unit label and the ounce row in line with the units read in initData.
        updateWeightUnit();

        return v;
    }

    /**
     * Checks the input in this order: name, then birthday and gender for a born baby, then due
     * date, then weight. The first failure shows a toast and returns with the form unchanged.
     * Every path returns true.
     */
    public boolean onNext() {

        String babyName = etName.getText().toString();

        // Surrounding spaces are dropped, so a name made only of spaces counts as empty.
        if (babyName != null)
            babyName = babyName.trim();

        if (TextUtils.isEmpty(babyName)) {
            Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyNickName));
            return true;
        }

        if (getFragmentId() == ProfileActivity.FRAGMENT_CREATE_BABY) {

            // In born mode the birthday is checked before the gender, so only the first missing
            // item is reported.
            if (!isSetBirthday) {
                Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyBirthday));
                return true;
            }
            else if ("U".equals(mSelectedGender)) {
                Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babySex));
                return true;
            }
        }

        // A due date is required in both modes. In born mode it is usually auto-filled from the
        // birthday.
        if (!isSetBeforeBirthday) {
            Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_babyDueDate));
            return true;
        }

        float weight = 0f; // unit input by user
        // In lb+oz mode the two fields are combined: 7 lb and 8 oz give 7 + 8/16 = 7.5 lb, and an
        // empty field counts as 0. The total must be above 0 and at most MAX_BABY_WEIGHT, so a
        // weight is required in this mode.
        if (mUseOz && "lb".equals(mWeightUnit)) {

            if(etWeight.getText().length() > 0)
                weight = Util.parseFloatByLocale(etWeight.getText().toString());

            float weightOZ = 0f;
            if(etOzWeight.getText().length() > 0)
                weightOZ = Util.parseFloatByLocale(etOzWeight.getText().toString());

            weight += (weightOZ / 16.0f);

            // The toast shows the rejected total with two decimals and its unit. The pound text is
            // then selected so it can be retyped.
            if (weight <= 0 || MAX_BABY_WEIGHT < weight) {
                Util.showToastDefaultMessage(getActivity(),
                                            getString(R.string.format_float_value_and_unit_d_point_2, weight, mWeightUnitForUI));
                etWeight.requestFocus();
                etWeight.setSelection(0, etWeight.getText().length());
                return true;
            }
        }
        else {
            // In kg or plain lb mode an empty field is allowed and leaves weight at 0. A typed
            // value outside (0, MAX_BABY_WEIGHT] is rejected the same way as above.
            if(etWeight.getText().length() > 0) {
                weight = Util.parseFloatByLocale(etWeight.getText().toString());
                if (weight <= 0 || MAX_BABY_WEIGHT < weight) {
                    Util.showToastDefaultMessage(getActivity(),
                            getString(R.string.format_float_value_and_unit_d_point_2, weight, mWeightUnitForUI));
                    etWeight.requestFocus();
                    etWeight.setSelection(0, etWeight.getText().length());
                    return true;
                }
            }
        }

        createBabyProfile.setName(babyName);
        // An expected baby has no birthday calendar, so its birthday is taken from the due date.
        if (mBirthCalendarInit == null) {
            mBirthCalendarInit = Calendar.getInstance();
            mBirthCalendarInit.setTime(mBeforeBirthCalendarInit.getTime());
        }
        // Dates are stored as yyyyMMdd text with the US locale, so the digits stay ASCII. The
        // (Number) cast selects DateFormat.format(Object), which accepts milliseconds as a Number.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        createBabyProfile.setBirthday(format.format((Number) mBirthCalendarInit.getTimeInMillis()));
        createBabyProfile.setDue_date(format.format((Number) mBeforeBirthCalendarInit.getTimeInMillis()));
        createBabyProfile.setGender(mSelectedGender);
        boolean isBorn = false;
        // was_born follows the mode, not any entered field.
        if (getFragmentId() == ProfileActivity.FRAGMENT_CREATE_BABY) {
            isBorn = true;
        }
        createBabyProfile.setWas_born(isBorn);
        createBabyProfile.setRelation(mRelation);

        createBabyProfile.setTz(Util.getDefaultTimezoneId());
        // unit + weight value
        createBabyProfile.setGrowthDataWeight(weight, mWeightUnit);

        // The profile is stored under a key and handed to the confirm screen. initData reads the same temp
        // profile back if the user returns to this step.
        String key = ProfileActivity.putBabyProfileTempForCreateBaby(createBabyProfile);
        // Opens the confirm fragment and passes it the key of the stored profile.
        mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY, true, key);
        return true;
    }

    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();

        // Sets the toolbar title for this step on top of the base toolbar setup.
        setToolbarTitle(getString(R.string.tr_signUp_checkCode_title));
    }

    private void setDataFromExistBaby(View v) {

        // profile image
        File file = new File(mCallerActivity.getFilesDir(), "profile_image.jpg");
        // A saved profile_image.jpg in the app files directory is copied to the temp create-baby
        // image file. That temp file is the one onActivityResult shows and removePhoto deletes.
        // The signature uses the source file's lastModified.
        if (file.exists()) {
            File f = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
            Util.copyFile(mCallerActivity.getApplicationContext(), file, f);
            Glide.with(this).load(f).apply(RequestOptions.bitmapTransform(new CircleCrop())).signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(ivPicture);
        }

        // Fills the name from the profile, which is empty for a new BabyProfile.
        etName.setText(createBabyProfile.getName());

        // Parses with the default locale, while onNext formats with Locale.US.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        if (getFragmentId() == ProfileActivity.FRAGMENT_CREATE_BABY) {

            // Only "M" and "F" check a button. Any other value leaves both buttons unchecked and
            // the gender at "U".
            if (createBabyProfile.getGender() != null) {

                if (createBabyProfile.getGender().equals("M")) {

                    ((RadioButton) v.findViewById(R.id.rboy)).setChecked(true);

                } else if (createBabyProfile.getGender().equals("F")) {

                    ((RadioButton) v.findViewById(R.id.rgirl)).setChecked(true);
                }
            }

            // mBirthCalendarInit exists here because onCreateView creates it in the same born-mode
            // branch. A parse failure is printed and leaves isSetBirthday false.
            if (createBabyProfile.getBirthday() != null) {

                try {
                    Date birth = format.parse(createBabyProfile.getBirthday());
                    mBirthCalendarInit.setTimeInMillis(birth.getTime());

                    tvBirthday.setText(EvvoLinUtils
                            .getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                    birth.getTime()));

                    tvBirthday.setTextColor(getResources()
                            .getColor(R.color.textBlack));
                    isSetBirthday = true;

                } catch (ParseException e) {

                    e.printStackTrace();
                }
            }

            // The stored weight goes through UnitUtils.convertWeightValue with its stored unit and
            // is shown with two decimals in the pound or kilogram field. The ounce field is not
            // filled.
            if (createBabyProfile.getGrowthDataWeight() > 0) {

                float weight = UnitUtils.convertWeightValue(createBabyProfile.getGrowthDataWeight(), createBabyProfile.getGrowthDataWeightUnit());
                etWeight.setText(getString(R.string.format_float_value_d_point_2, weight));
            }
        }


        // A stored due date takes priority; it sets the calendar, the label and
        // isSetBeforeBirthday.
        if (createBabyProfile.getDue_date() != null) {
            try {
                Date before_birth = format.parse(createBabyProfile.getDue_date());
                mBeforeBirthCalendarInit.setTimeInMillis(before_birth.getTime());

                tvBeforeBirthday.setText(EvvoLinUtils
                        .getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                before_birth.getTime()));

                tvBeforeBirthday.setTextColor(getResources()
                        .getColor(R.color.textBlack));
                isSetBeforeBirthday = true;

            } catch (ParseException e) {

                e.printStackTrace();
            }
        }
        else { // no due date: derive it from the birthday of a born baby
            try {
                if (createBabyProfile.getBirthday() != null) {
                    Date birth = format.parse(createBabyProfile.getBirthday());
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTimeInMillis(birth.getTime());
                    // The due date is derived only for a born baby. The derivation shows the same
                    // toast and blink as picking a birthday.
                    if (createBabyProfile.isWas_born()) {
                        autoSettingDueDateText(tempCal, tvBeforeBirthday);
                    }
                }
            } catch (ParseException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Update mWeightUnit
     * @param weightUnit 'lb' or 'kg'
     * @param useOz whether the weight is entered in lb and oz
     */
    private void setWeightUnit(String weightUnit, boolean useOz) {
        // The previous unit and ounce setting are kept so that a switch between lb and lb+oz can
        // be detected below.
        String bf = mWeightUnit;
        boolean bfUseOz = mUseOz;

        mWeightUnit = weightUnit;
        mUseOz = useOz;
        mWeightUnitForUI = UnitUtils.getWeightUnitFromSystem(mCallerActivity.getApplicationContext(), mWeightUnit);

        // save
        mSettingsUtil.setWeightUnit(mWeightUnit);

        // This call uses the same arguments as in initData, so any change in the limit comes from
        // the unit just saved.
        MAX_BABY_WEIGHT = UnitUtils.convertWeightValue(Baby.MAX_BABY_BIRTH_WEIGHT_KG, "kg");

        // Switching between lb and lb+oz converts the typed numbers, because the unit itself stays
        // pounds.
        if ("lb".equals(bf) // before = lb
                && mWeightUnit.equals(bf) // current = lb
                && mUseOz != bfUseOz
                ) {
            if (mUseOz) {
                float f1 = Util.parseFloatByLocale(etWeight.getText().toString());
                if (f1 > 0) {
                    // Splits decimal pounds into whole pounds and ounces: 7.5 becomes "7.0" lb and
                    // (7.5 − 7) × 16 = 8.0 oz. A non-positive value only clears the ounce field.
                    float f2 = (f1 - (int) f1) * 16.0f;
                    etWeight.setText(getString(R.string.format_float_value_d_point_1, (float) (int) f1));
                    etOzWeight.setText(getString(R.string.format_float_value_d_point_1, f2));
                } else {
                    etOzWeight.setText("");
                }
            } else {
                float f1 = Util.parseFloatByLocale(etWeight.getText().toString());

                float f2 = Util.parseFloatByLocale(etOzWeight.getText().toString());
                // Joins pounds and ounces back into decimal pounds: 7 + 8/16 = 7.5, shown as
                // "7.50". A non-positive total clears the field, and the ounce field is always
                // cleared.
                float f3 = f1 + f2 / 16.0f;
                if (f3 > 0) {
                    etWeight.setText(getString(R.string.format_float_value_d_point_2, f3));
                } else {
                    etWeight.setText("");
                }

                etOzWeight.setText("");
            }
        } else {
            // Other changes, such as kg to lb, keep the typed number without converting it.
            // Entering ounce mode only reformats it to one decimal, and the ounce field is cleared
            // in every case.
            if (mUseOz) {
                float f1 = Util.parseFloatByLocale(etWeight.getText().toString());
                if (f1 > 0) {
                    etWeight.setText(getString(R.string.format_float_value_d_point_1, f1));
                } else {
                    etWeight.setText("");
                }
            }

            etOzWeight.setText("");
        }

        // Updates the label and the ounce row after the state has changed.
        updateWeightUnit();
    }

    /**
     * Show dialog to choose the unit for weight and apply the selection
     */
    private void showSelectWeightUnitDialog() {

        /* Get all */
        final String[] all_items = new String[3];
        all_items[0] = getString(R.string.unit_kg);
        all_items[1] = getString(R.string.unit_lb);
        all_items[2] = getString(R.string.unit_lb_oz);
        /* Get selected index*/
        int mSelectedIndex = 0;

        // The dialog's index stands for a unit: 0 is kg, 1 is lb, 2 is lb+oz. 'kg' gives 0, and
        // any other unit gives 1 or 2 depending on mUseOz.
        if (!"kg".equals(mWeightUnit)) {
            if (!mUseOz) {
                mSelectedIndex = 1;
            } else {
                mSelectedIndex = 2;
            }
        }

        final SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pref_standard_unit_screen_title));
        builder.setContentForTop("");
        builder.setItemPadding(Util.dpToPx(getContext(), 6.0f));
        // Apply click
        builder.setConfirmButton(getString(R.string.apply), new SingleChoiceDialog.OnClickListener() {
            @Override
            public void onClick(SingleChoiceDialog dialog) {

                // The choice is read only when Apply is pressed, using the inverse of the mapping
                // above. setWeightUnit then saves it and converts the fields.
                int selectedIndex = dialog.getSelectedIndex();
                String localUnit;
                boolean localUseOz;
                localUnit = selectedIndex == 0 ? "kg" : "lb";
                localUseOz = selectedIndex == 2;

                setWeightUnit(localUnit, localUseOz);

                dialog.dismiss();
                Util.showToast(mCallerActivity, getString(R.string.changed_weight_unit));
            }
        });
        // Cancel click
        builder.setCancelButton(getString(R.string.cancel), new SingleChoiceDialog.OnClickListener() {
            @Override
            public void onClick(SingleChoiceDialog dialog) {

                dialog.dismiss();
            }
        });
        // Check selected item
        builder.setSingleChoiceItems(all_items, mSelectedIndex, new SingleChoiceDialog.OnListItemClickListener() {
            // Does nothing when an item is selected; the Apply handler reads the choice from
            // dialog.getSelectedIndex().
            @Override
            public void onItemSelected(SingleChoiceDialog dialog, int position) {

            }
        });

        builder.show();
    }

    private void updateWeightUnit() {
        // Keeps the label and the ounce row in step with mWeightUnitForUI and mUseOz; called after
        // setup and after each unit change.
        tvWeightUnit.setText(mWeightUnitForUI);
        if (mUseOz) {
            ly_ozWeight.setVisibility(View.VISIBLE);
        } else {
            ly_ozWeight.setVisibility(View.GONE);
        }
    }

    /**
     * Cut the digits after the decimal separator down to the given count
     */
    private Editable adjustEditableForDecimalLimit(Editable s, final int seeSecs) {

        Editable editable = s;

        // Finds the first separator. ++fDot moves the index to the character after it, and the
        // check requires at least one digit there. For example, "3.456" with a limit of 2 has fDot
        // 2 and fPoint "456"; the last 3 − 2 = 1 character is deleted, leaving "3.45".
        int fDot = editable.toString().indexOf(mDecimalSeperatorByLocale);
        if (fDot >= 0 && ++fDot < editable.toString().length()) {
            String fPoint = editable.toString().substring(fDot);
            if (fPoint.length() > seeSecs) {
                // The digits after the separator run to the end of the text, so cutting from the
                // end removes only extra decimals. Text with no separator, or only a trailing one,
                // is left as it is.
                editable.delete(editable.length() - (fPoint.length() - seeSecs), editable.length());
            }
        }

        return editable;
    }

    /**
     * dueDate를 출생일로 자동 설정한다
     *
     * @param birthDate date used as the due date
     * @param targetTextView view showing the due date
     */
    private void autoSettingDueDateText(Calendar birthDate, TextView targetTextView) {
        // Copies only the year, month and day, so the time of day already in
        // mBeforeBirthCalendarInit is kept.
        mBeforeBirthCalendarInit.set(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
        // Counts as a set due date for onNext, and it also stops later birthday picks from
        // replacing the value.
        isSetBeforeBirthday = true;
        targetTextView.setText(EvvoLinUtils
                .getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                        mBeforeBirthCalendarInit.getTimeInMillis()));
        targetTextView.setTextColor(getResources().getColor(R.color.textBlack));
        Util.showToast(mCallerActivity, getResources().getString(R.string.noti_auth_set_due_date), Toast.LENGTH_SHORT);
        // The toast and blink point the user to the field that was filled in without their input.
        Util.animationBlink(targetTextView);
    }

    private void removePhoto() {

        // Deletes the temp image so the profile carries no picture, then shows the default icon in
        // its place.
        ImageApi.removeTempImageFileCreateBaby(mCallerActivity);
        Util.showToast(mCallerActivity, getString(R.string.removed));

        Glide.with(this).load(R.drawable.icn_profile_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivPicture);
    }

    private void showPhotoSettingDialog() {

        AlertDialog.Builder ab = new AlertDialog.Builder(mCallerActivity);
        // -1 opens the list with no item checked. Item 0 starts the album flow through
        // PhotoAlbumManager, item 1 removes the photo, and any other item only closes the dialog.
        // onActivityResult reloads the temp image when an image-picker result returns.
        ab.setTitle(R.string.photo_setting).setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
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
        }).show();
    }
}
