/*
 * Runs an account-lookup screen where the user picks one of three lookup types, fills a form for
 * that type, and sends the filled values to the backend. The type dialog built in onCreateView
 * calls addFindTypeView, which inflates the matching form and wires its listeners. Every listener
 * calls checkConditionNextButton, which enables the find button only when the values that type
 * needs are present. Pressing find builds parameters with makeParamsByFindType and runs
 * AccountSyncManager's find task; on success goNext opens ProfileActivity with the found accounts.
 * Form values live in fields shared by all the listeners, so the latest callback always sees the
 * current input.
 */
package obvetra.application.evvolin.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.shagi.materialdatepicker.date.DatePickerFragmentDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Account.FindType;
import obvetra.application.evvolin.backend.api.AccountSyncManager;
import obvetra.application.evvolin.backend.model.Account.FindAccountBabyParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountBirthdayParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountUserParams;

/**
 * Profile screen for looking up an account by baby details, by user details, or by both birthdays;
 * toolbar, help menu and back handling sit at the end of the class.
 */
public class FindAccountFragment extends ProfileFragment {
    private static final String TAG = "FindAccountFragment";
    private Button mBtSelectFindType;
    private Button mBtFind;

    private ViewGroup mFindTypeContent;
    private RadioGroup mRgBabyGender;
    private TextView mTvBabyBirthday;
    private TextView mtvUserBirthday;

    private EditText mEtUserName;
    private EditText mEtBabyName;
    private View mMainContent;

    private InputMethodManager mImManager;

    /**
     * Form values in the form the request needs: gender is "M" or "F", and both birthdays are
     * yyyyMMdd strings. They stay null until the user chooses, and switching the lookup type does
     * not clear them.
     */
    private String mSelectedGender;
    private String mBabyBirthday;
    private String mUserBirthday;
    /**
     * Calendars that back the date labels and set where each picker opens; onCreateView sets both
     * to the current time.
     */
    private Calendar mCalBabyBirthday;
    private Calendar mCalUserBirthday;

    /**
     * Created in onCreateView and reused: it is cleared on every find response before new results
     * are added, then passed to the next screen.
     */
    private ArrayList<FindAccountResult> mAccountInfoList;

    /**
     * Index of the chosen item in the type dialog; -1 opens the dialog with no item checked.
     */
    private int mSelectedFindType = -1;
    /**
     * True while a find request is in flight, so repeated taps do not start a second request.
     */
    private boolean mIsSync;

    /**
     * Replaces the form inside parent with the one for findType and wires whatever controls that
     * form holds; every lookup works whether or not a view exists, so one method serves all three
     * layouts. A null findType only clears the old form.
     */
    private void addFindTypeView(ViewGroup parent, final FindType findType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Clearing first keeps only one form inside the container when the user changes type more
        // than once.
        parent.removeAllViews();
        View layout = null;
        // inflate with a root attaches the form and returns the root itself, so the lookups below
        // search the whole container.
        if(findType == FindType.BABY) {
            layout = inflater.inflate(R.layout.layout_find_account_baby, parent);
        } else if(findType == FindType.USER) {
            layout = inflater.inflate(R.layout.layout_find_account_user, parent);
        } else if(findType == FindType.BIRTHDAY) {
            layout = inflater.inflate(R.layout.layout_find_account_birthday, parent);
        }

        // Each lookup below returns null when the current form lacks that view, which also resets
        // the field for views left from an earlier form. Only views that exist get listeners.
        if(layout != null) {
            // Gender choice is stored as "M" or "F", then the button state is checked again.
            mRgBabyGender = layout.findViewById(R.id.rBabyGender);
            if(mRgBabyGender != null) {
                mRgBabyGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                        checkConditionNextButton(findType);
                    }
                });
            }

            // The label first shows mCalBabyBirthday, which is today on a fresh screen, but
            // mBabyBirthday stays null until a pick, so the button stays disabled until the user
            // actually picks a day.
            mTvBabyBirthday = layout.findViewById(R.id.tvBabyBirthday);
            if(mTvBabyBirthday != null) {
                // Tapping the label hides the keyboard opened by the name field, then shows a date
                // picker that opens on the stored day.
                mTvBabyBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                        mCalBabyBirthday.getTimeInMillis()));
                mTvBabyBirthday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mEtBabyName != null) {
                            mImManager.hideSoftInputFromWindow(mEtBabyName.getWindowToken(), 0);
                        }

                        // The picker needs a FragmentManager to be shown; without one the tap only
                        // logs an error.
                        if(getFragmentManager() != null) {
                            DatePickerFragmentDialog datePickerFragmentDialog = DatePickerFragmentDialog.newInstance(new DatePickerFragmentDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // The picked day is turned into a Calendar at the first moment
                                    // of that day in the default time zone, so millis and
                                    // formatted string depend on the day alone and not on the
                                    // current clock time.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                                    calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                                    mCalBabyBirthday = calendar;
                                    mTvBabyBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                            mCalBabyBirthday.getTimeInMillis()));
                                    // The string form is what the request sends: year Y, month
                                    // index 2 (Calendar months start at 0), day 5 formats as
                                    // Y0305.
                                    if(mCalBabyBirthday.getTimeInMillis() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                                        mBabyBirthday = sdf.format(mCalBabyBirthday.getTimeInMillis());
                                    }
                                    mTvBabyBirthday.setTextColor(getResources().getColor(R.color.textBlack));
                                    checkConditionNextButton(findType);
                                }
                            }, mCalBabyBirthday.get(Calendar.YEAR), mCalBabyBirthday.get(Calendar.MONTH), mCalBabyBirthday.get(Calendar.DATE));

                            // The baby picker allows days from 100 years before today up to one
                            // year after today.
                            Calendar calStartDate = Calendar.getInstance();
                            Calendar calEndDate = Calendar.getInstance();
                            calStartDate.add(Calendar.YEAR, -100);
                            calEndDate.add(Calendar.YEAR, 1);
                            datePickerFragmentDialog.setMinDate(calStartDate);
                            datePickerFragmentDialog.setMaxDate(calEndDate);
                            datePickerFragmentDialog.setThemeDark(Util.isDarkTheme(getActivity()));

                            datePickerFragmentDialog.show(getFragmentManager(), TAG);
                        } else {
                            Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
                        }
                    }
                });


            }

            // Same flow as the baby birthday label, but it writes mCalUserBirthday, mUserBirthday
            // and this label.
            mtvUserBirthday = layout.findViewById(R.id.tvUserBirthday);
            if(mtvUserBirthday != null) {
                mtvUserBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                        mCalUserBirthday.getTimeInMillis()));
                mtvUserBirthday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mEtUserName != null) {
                            mImManager.hideSoftInputFromWindow(mEtUserName.getWindowToken(), 0);
                        }

                        if(getFragmentManager() != null) {
                            DatePickerFragmentDialog datePickerFragmentDialog = DatePickerFragmentDialog.newInstance(new DatePickerFragmentDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerFragmentDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                                    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                                    calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                                    mCalUserBirthday = calendar;
                                    mtvUserBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(),
                                            mCalUserBirthday.getTimeInMillis()));
                                    if(mCalBabyBirthday.getTimeInMillis() > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                                        mUserBirthday = sdf.format(mCalUserBirthday.getTimeInMillis());
                                    }
                                    mtvUserBirthday.setTextColor(getResources().getColor(R.color.textBlack));
                                    checkConditionNextButton(findType);
                                }
                            }, mCalUserBirthday.get(Calendar.YEAR), mCalUserBirthday.get(Calendar.MONTH), mCalUserBirthday.get(Calendar.DATE));

                            // The user picker allows days from 1 January 1900 up to 14 years
                            // before today, so anyone born less than 14 years ago cannot be
                            // picked.
                            Calendar calStartDate = Calendar.getInstance();
                            Calendar calEndDate = Calendar.getInstance();

                            // set leaves the time fields of the current moment in place; only
                            // year, month and day are changed here.
                            calStartDate.set(1900, 0, 1);
                            calEndDate.add(Calendar.YEAR, -14);
                            datePickerFragmentDialog.setMinDate(calStartDate);
                            datePickerFragmentDialog.setMaxDate(calEndDate);
                            datePickerFragmentDialog.setThemeDark(Util.isDarkTheme(getActivity()));

                            datePickerFragmentDialog.show(getFragmentManager(), TAG);
                        } else {
                            Log.e(TAG, "*** Unexpected case! FragmentManager is null!");
                        }
                    }
                });


            }

            // Baby name field: losing focus hides the keyboard and rechecks the button; Done moves
            // focus to mMainContent, which fires that focus loss; each edit also rechecks.
            mEtBabyName = layout.findViewById(R.id.etBabyName);
            if(mEtBabyName != null) {
                // Focus loss is the single path for hiding the keyboard, whether it comes from
                // Done, a tap on the background or a move to another view.
                mEtBabyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            // Hide the soft input
                            mImManager.hideSoftInputFromWindow(mEtBabyName.getWindowToken(), 0);
                            checkConditionNextButton(findType);
                        }
                    }
                });

                // Returning true only for Done consumes that action; other actions keep their
                // default handling.
                mEtBabyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mMainContent.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                // Rechecking after each change means clearing the name disables the button
                // straight away.
                mEtBabyName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        checkConditionNextButton(findType);
                    }
                });
            }

            // User name field, wired the same way as the baby name field.
            mEtUserName = layout.findViewById(R.id.etUserName);
            if(mEtUserName != null) {
                mEtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            // Hide the soft input
                            mImManager.hideSoftInputFromWindow(mEtUserName.getWindowToken(), 0);
                            checkConditionNextButton(findType);
                        }
                    }
                });

                mEtUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mMainContent.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

                mEtUserName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        checkConditionNextButton(findType);
                    }
                });
            }

            // The button starts disabled whenever a new form is shown, and only
            // checkConditionNextButton enables it.
            mBtFind = layout.findViewById(R.id.btFind);

            if(mBtFind != null) {
                mBtFind.setEnabled(false);
                /* Check the existence of the account */
                mBtFind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Together with disabling the button this blocks a second request until
                        // done runs.
                        if(mIsSync)
                            return;

                        mIsSync = true;
                        mBtFind.setEnabled(false);

                        // Parameters are read from the fields at tap time, so the request carries
                        // the form values as they are at that moment.
                        AccountSyncManager.getInstance().runFindAccountTask(mCallerActivity, findType, makeParamsByFindType(findType),
                                new AccountSyncManager.OnFindResultListener() {
                                    @Override
                                    public void done(boolean success, FindAccountResult[] result) {
                                        // The button and flag are reset on every response, so a
                                        // failed request can be retried.
                                        mIsSync = false;
                                        mBtFind.setEnabled(true);
                                        // Clearing here drops accounts from an earlier response,
                                        // so only the current result is passed on.
                                        mAccountInfoList.clear();

                                        // On failure the screen stays as it is. On success the
                                        // next screen opens even when result is null or empty,
                                        // with an empty list in that case.
                                        if(success) {
                                            if(result != null && result.length > 0) {
                                                for(FindAccountResult account : result) {
                                                    mAccountInfoList.add(account);
                                                }
                                            }

                                            goNext();
                                        }


                                    }
                                });
                    }
                });
            }

        }
    }

    /**
     * Enables the find button only when every value the type needs is non-empty: BABY needs
     * gender, baby birthday and baby name; USER needs user name and user birthday; BIRTHDAY needs
     * gender and both birthdays. It reads the edit text fields for BABY and USER, so it expects
     * the matching form to be the one inflated, which holds because only listeners of that form
     * call it.
     */
    private void checkConditionNextButton(FindType findType) {
        boolean enable = false;
        if(findType == FindType.BABY) {
            if(TextUtils.isEmpty(mSelectedGender) || TextUtils.isEmpty(mBabyBirthday) || TextUtils.isEmpty(mEtBabyName.getText().toString()) ) {
                enable = false;
            } else {
                enable = true;
            }
        } else if(findType == FindType.USER) {
            if(TextUtils.isEmpty(mEtUserName.getText().toString()) || TextUtils.isEmpty(mUserBirthday) ) {
                enable = false;
            } else {
                enable = true;
            }
        } else if(findType == FindType.BIRTHDAY) {
            if(TextUtils.isEmpty(mSelectedGender) || TextUtils.isEmpty(mBabyBirthday) || TextUtils.isEmpty(mUserBirthday) ) {
                enable = false;
            } else {
                enable = true;
            }
        }

        // Any other type, including null, leaves enable false, so the button stays off.
        mBtFind.setEnabled(enable);
    }

    /**
     * Opens ProfileActivity on its find-result fragment and hands it the list under the
     * "found_accounts" key.
     */
    private void goNext(){
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        // NEW_TASK lets the intent start even from a context outside an activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_FIND_ACCOUNT_RESULT);
        // The list itself is put in the intent, so it must hold the results before this runs,
        // which done ensures by filling it first.
        intent.putExtra("found_accounts", mAccountInfoList);
        getActivity().startActivity(intent);
    }


    /**
     * Builds the request body for findType from the same fields that checkConditionNextButton
     * checks, so a request sent from an enabled button carries no empty required value.
     */
    private FindAccountParams makeParamsByFindType(FindType findType) {

        if(findType == FindType.BABY) {
            FindAccountBabyParams params = new FindAccountBabyParams();
            params.setBaby_gender(mSelectedGender);
            params.setBaby_birthday(mBabyBirthday);
            params.setBaby_name(mEtBabyName.getText().toString());

            return params;

        } else if(findType == FindType.USER) {
            FindAccountUserParams params = new FindAccountUserParams();
            params.setUser_birthday(mUserBirthday);
            params.setUser_name(mEtUserName.getText().toString());

            return params;

        } else if(findType == FindType.BIRTHDAY) {
            FindAccountBirthdayParams params = new FindAccountBirthdayParams();
            params.setBaby_gender(mSelectedGender);
            params.setBaby_birthday(mBabyBirthday);
            params.setUser_birthday(mUserBirthday);

            return params;
        }

        // A type other than the three gives null parameters.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.findaccount_menu, menu);
    }

    /**
     * The help item opens the web address held in a string resource with any app that can view it;
     * other items go to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.ID_HELP:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_of_account_link))));
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the fresh state each view needs, then builds the screen with the type selector. No
     * form is shown until a type is chosen.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // These are created here rather than with the fields, so each new view starts with an
        // empty list and calendars set to now.
        mAccountInfoList = new ArrayList<>();
        mCalBabyBirthday = Calendar.getInstance();
        mCalUserBirthday = Calendar.getInstance();

        View v = inflater.inflate(R.layout.fragment_find_account, container, false);

        setupToolbar(v);
        setToolbarSetting();
        setHasOptionsMenu(true);

        // Kept for hiding the keyboard from the form listeners.
        mImManager = (InputMethodManager)mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Tapping empty space takes focus, which takes it off any name field and triggers that
        // field's hide-and-recheck listener.
        mMainContent = v.findViewById(R.id.main_contents);
        mMainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainContent.requestFocus();
            }
        });

        mFindTypeContent = v.findViewById(R.id.findType_content);

        // The dialog lists three labels whose positions 0, 1 and 2 map to BABY, USER and BIRTHDAY
        // below, so reordering one means reordering both.
        mBtSelectFindType = (Button)v.findViewById(R.id.btSelectFindType);
        mBtSelectFindType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] selectFindTypes = new String[]{
                        getString(R.string.tr_signIn_findAccountType_baby),
                        getString(R.string.tr_signIn_findAccountType_user),
                        getString(R.string.tr_signIn_findAccountType_birthday)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity);

                builder.setTitle(R.string.tr_signIn_findAccountType_selectType);
                // mSelectedFindType checks the current choice when the dialog reopens; picking an
                // item updates the button label, stores the index, swaps the form and closes the
                // dialog.
                builder.setSingleChoiceItems(selectFindTypes, mSelectedFindType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBtSelectFindType.setText(selectFindTypes[which]);
                        mBtSelectFindType.setTextColor(getResources().getColor(R.color.text_clickable_primaryblue));
                        mSelectedFindType = which;

                        // Any index other than 0 to 2 leaves this null, and addFindTypeView then
                        // only clears the container.
                        FindType findType = null;

                        if(which == 0) {
                            findType = FindType.BABY;
                        } else if(which == 1) {
                            findType = FindType.USER;
                        } else if(which == 2) {
                            findType = FindType.BIRTHDAY;
                        }

                        // Picking the same type again still rebuilds the form, which disables the
                        // button until an input event rechecks it.
                        addFindTypeView(mFindTypeContent, findType);

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });



        return v;
    }

    /**
     * Sets the toolbar title after the parent's own toolbar setup.
     */
    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        setToolbarTitle(getString(R.string.tr_signIn_main_findAccount));
    }

    /**
     * Returns false on every call; this fragment adds no step of its own when back is pressed.
     */
    @Override
    public boolean onBack() {
        return false;
    }
}
