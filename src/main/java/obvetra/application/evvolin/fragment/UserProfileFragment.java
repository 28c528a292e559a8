/*
 * Sign-up profile form. It collects a nickname and, when the cached account has no email, an
 * optional secondary email. UpdateUserProfileTask then saves them and, on success, goNextAction
 * picks the next ProfileActivity fragment from the temporary baby profile. The cancel link opens
 * an unregister dialog guarded by a typed keyword. A successful unregister shows a notice and then
 * restarts the app task at EvvoLin. mUserProfile is shared: initData loads it,
 * setDataFromExistUser may replace it, and the Next button edits it before handing it to the task.
 */
package obvetra.application.evvolin.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.api.UserSyncManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.ui.StepView;

public class UserProfileFragment  extends ProfileFragment {

    private final static String TAG = "UserProfileFragment";

    private InputMethodManager mImManager;
    /**
     * Starts as the cached user, or as a new empty UserProfile if none is cached; the Next button
     * writes the nickname and secondary email into it.
     */
    private UserProfile mUserProfile;

    private View mainContent;
    private EditText etName;
    private ViewGroup lyEmail;
    private TextView tvEmail;
    private EditText etEmail;
    private TextView tvEmailInfo;

    /**
     * Compared against "facebook", "naver", "apple" and "google" to name the login provider in the
     * secondary-email hint.
     */
    private String mLoginMethod;

    private int BASE_YEAR;

    /**
     * True when the account has no email, meaning the email field is editable and its value is
     * sent as the secondary email.
     */
    private boolean mNeedSecondaryEmail ;

    private StepView stepView;

    /**
     * Called only from the OK button of the unregister success dialog.
     */
    private void goNextAction_unRegister() {

        // makeRestartActivityTask clears the current task and starts EvvoLin as its new root, so
        // no screen of this flow stays on the back stack.
        Intent i = Intent.makeRestartActivityTask(new Intent(mCallerActivity.getApplicationContext(), EvvoLin.class).getComponent());
        startActivity(i);
    }

    private void setDataFromExistUser(View view){
        // With no cached user, a blank profile is created so later setNickname and setEmail_second
        // calls have an object to write to.
        if(mUserProfile!=null){
            etName.setText(mUserProfile.getNickname());
        }else{
            mUserProfile = new UserProfile();
        }

        // If an account email exists, it is shown read-only and no secondary email is asked for.
        if(!TextUtils.isEmpty(mUserProfile.getEmail())){
            mNeedSecondaryEmail = false;
            tvEmail.setText(getString(R.string.tr_signIn_findAccountResult_accountEmail));
            etEmail.setText(mUserProfile.getEmail());
            etEmail.setFocusable(false);
            etEmail.setClickable(false);
            tvEmailInfo.setVisibility(View.GONE);
        }else {
            // Without an account email, the field becomes an editable, optional secondary email
            // with an explanation line.
            mNeedSecondaryEmail = true;
            tvEmail.setText(getString(R.string.tr_settings_accountSettings_itemTitleSecondEmail));
            etEmail.setText("");
            etEmail.setFocusable(true);
            etEmail.setClickable(true);
            tvEmailInfo.setVisibility(View.VISIBLE);
            // Any login method other than the four checked below leaves the provider name empty in
            // the formatted hint.
            String loginMethodTxt= "";
            if("facebook".equals(mLoginMethod)){
                loginMethodTxt = getString(R.string.facebook);
            }else if ("naver".equals(mLoginMethod)){
                loginMethodTxt = getString(R.string.naver);
            }else if ("apple".equals(mLoginMethod)){
                loginMethodTxt = getString(R.string.apple);
            }else if ("google".equals(mLoginMethod)){
                loginMethodTxt = getString(R.string.google);
            }
            tvEmailInfo.setText(getString(R.string.tr_signUp_form_reasonOfCollecting2ndEmail, loginMethodTxt));
        }
    }

    private void showDialogSuccessUnregister(){
        // The dialog is not cancelable, so the user must press OK, which restarts the app task.
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_onebutton_notice);
        dialog.setCancelable(false);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView)dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(R.string.unregister_done);
        tvMsg.setText("");

        ImageButton btOk = (ImageButton)dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction_unRegister();
            }
        });

        dialog.show();
    }

    private void showUnregisterDialog() {
        // The confirmation keyword comes from resources and is also shown as the field's hint.
        final String deleteCondition = getString(R.string.delete_account_check_keyword);
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_unregister);

        final TextView tvMsg = (TextView)dialog.findViewById(R.id.dialog_info);
        tvMsg.setText(getString(R.string.unregister_dialog_input_delete, getString(R.string.delete_account_check_keyword)));
        Button btCancel = (Button)dialog.findViewById(R.id.btCancel);
        final Button bt_dialogButtonOK = (Button)dialog.findViewById(R.id.btOk);
        // OK starts disabled and is enabled only while the typed text exactly equals the keyword;
        // the comparison is case-sensitive, so "delete" does not match "DELETE".
        bt_dialogButtonOK.setEnabled(false);
        final EditText mEtDelete = (EditText)dialog.findViewById(R.id.etDelete);
        mEtDelete.setHint(deleteCondition);
        mEtDelete.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(deleteCondition.equals(mEtDelete.getText().toString())) {
                    bt_dialogButtonOK.setEnabled(true);
                }else {
                    bt_dialogButtonOK.setEnabled(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        bt_dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String input = mEtDelete.getText().toString();
                // The input is checked again at click time before the unregister request is sent.
                if(input.length() > 0 && deleteCondition.equals(input)) {
                    // Only a true result closes this dialog and shows the success notice; a false
                    // result leaves the dialog open.
                    UserSyncManager.getInstance().runUnregisterTask(mCallerActivity, mUserProfile, new UserSyncManager.OnResultListener() {
                        @Override
                        public void done(boolean result) {
                            if(result) {
                                dialog.dismiss();
                                showDialogSuccessUnregister();
                            }
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    /**
     * Sets the crash-report identity, then replaces the current fragment based on the temporary
     * baby profile; it always returns true.
     */
    public boolean goNextAction() {
        UserProfile user = User.getCurrentUserFromCache();
        if (user != null) {
            String short_id = user.getShort_id();
            String email = user.getEmail();

            // Signed-in users are identified in crash reports by their short id.
            FirebaseCrashlytics.getInstance().setUserId(short_id);

            if (email != null) {
                if (email.length() > 6) {
                    FirebaseCrashlytics.getInstance().setCustomKey("email", email.substring(6)); // first 6 chars are hidden
                }
            }
        } else {
            // With no cached user, the device UUID is used as the crash-report user id instead.
            String uuid = Util.getDeviceUUID(getActivity().getApplicationContext());

            FirebaseCrashlytics.getInstance().setUserId(uuid);
        }

        BabyProfile babyProfile = ProfileActivity.getBabyProfileTempForCreateBaby();
        boolean needToCreateBaby = true;
        boolean wasBorn = false;
        // If there is no temporary baby profile, or it has neither a birthday nor a due date, the
        // flow goes to the invite-code screen; otherwise it goes to one of the baby-creation
        // screens.
        if (babyProfile == null) {
            needToCreateBaby = true;
        }
        else {
            String birthday = babyProfile.getBirthday();
            String due_date = babyProfile.getDue_date();
            if (birthday == null && due_date == null) {
                needToCreateBaby = true;
            }
            else {
                wasBorn = babyProfile.isWas_born();
                needToCreateBaby = false;
            }
        }

        // fragment ids of ProfileActivity
        if (needToCreateBaby) {
            mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST, false);
        }
        else {
            // A born baby leads to FRAGMENT_CREATE_BABY; an unborn one leads to
            // FRAGMENT_CREATE_BEFORE_BABY.
            if (wasBorn)
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BABY, false);
            else
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BEFORE_BABY, false);
        }

        return true;
    }

    @Override
    protected void initData()
    {
        super.initData();

        mUserProfile    = User.getCurrentUserFromCache();
        // The stored login method decides which provider name the secondary-email hint shows.
        mLoginMethod    = Auth.getLoginMethodFromStore();
    }

    @Nullable
    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // The super call runs initData and registers the back and result handlers before the
        // layout is built.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_userprofile,
                container, false);

        setupToolbar(view);
        // This override disables the up arrow and sets the title; unlike the base version it adds
        // no navigation icon.
        setToolbarSetting();
        setHasOptionsMenu(false);

        BASE_YEAR = getResources().getInteger(R.integer.base_parent_year_before);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mainContent = view.findViewById(R.id.main_contents);
        // Tapping the background takes focus away from the text fields, which hides the keyboard
        // through the name field's focus listener.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.requestFocus();
            }
        });

        etName = (EditText) view.findViewById(R.id.etName);
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                }
            }
        });
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Here Done only clears focus; submitting needs the Next button.
                    case EditorInfo.IME_ACTION_DONE:
                        mainContent.requestFocus();
                        return true;
                }
                return false;
            }
        });

        final Button btn_next = (Button) view.findViewById(R.id.btNext);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = etName.getText().toString();

                if (name != null) {
                    // Trimming means a name made only of spaces counts as empty and is rejected.
                    name = name.trim();
                }

                // validation check
                if (TextUtils.isEmpty(name)) {
                    Util.showToastDefaultMessage(mCallerActivity, getString(R.string.tr_generic_userName));
                    return;
                }

                // The nickname is written into mUserProfile even if the email check below returns
                // early.
                mUserProfile.setNickname(name);

                if(mNeedSecondaryEmail){
                    String secondaryEmail = etEmail.getText().toString();
                    if(TextUtils.isEmpty(secondaryEmail) || Util.isStrictlyValidEmail(secondaryEmail)){
                        mUserProfile.setEmail_second(secondaryEmail.toLowerCase(Locale.ROOT));
                    }else{
                        Util.showToastDefaultMessage(mCallerActivity, getString(R.string.tr_settings_accountSettings_itemTitleSecondEmail));
                        return;
                    }
                }

                new UpdateUserProfileTask().execute(mUserProfile);
            }
        });

        final TextView tv_cancel = (TextView) view.findViewById(R.id.tvCancelSignUp);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cancel link does not just close the screen; it opens the account-deletion
                // dialog.
                showUnregisterDialog();
            }
        });

        // These views are looked up before setDataFromExistUser, which fills them.
        lyEmail = view.findViewById(R.id.ly_email);
        tvEmail = lyEmail.findViewById(R.id.tvEmailTitle);
        etEmail = lyEmail.findViewById(R.id.etEmail);
        tvEmailInfo = view.findViewById(R.id.tvEmailInfo);

        setDataFromExistUser(view);
        return view;
    }

    @Override
    protected void setToolbarSetting()
    {
        mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setToolbarTitle(getString(R.string.tr_signUp_Form_title));
    }

    @Override
    public boolean onBack() {
        // Always answers true to the activity's back callback, the opposite of the base class
        // default.
        return true;
    }

    public class UpdateUserProfileTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {

        /**
         * These fields are initialised when the task is constructed on the UI thread, so the
         * progress dialog appears at creation time and onPreExecute has nothing to do.
         */
        private Activity activity =  mCallerActivity;
        String err = "";
        private ProgressDialog dialog = EvvoLinUtils.showCircleProgressDialog(activity);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected BackendResult<Void> doInBackground(UserProfile... params) {
            // On success, User.getUserProfile() is called again and its return value is not used
            // here.
            BackendResult<Void> result = User.updateUserProfile(params[0]);

            if (result.isOk()) {
                User.getUserProfile();
            }
            else {
                Log.e(TAG, "Error: updateUserProfile");
            }

            return result;
        }

        @Override
        protected void onPostExecute(final BackendResult<Void> result) {
            // The progress dialog is dismissed while its activity is alive. If the activity is gone
            // or the fragment is detached, nothing is shown or navigated.
            if(Util.isActivityAlive(activity) && dialog != null && dialog.isShowing())
                dialog.dismiss();

            // Nothing is shown or navigated unless the activity is alive and this fragment is
            // still added.
            if(!Util.isActivityAlive(activity) || !isAdded()) {
                return;
            }

            if (result.isOk()) {
                goNextAction();
            }
            else {
                // On failure the user stays on the form and sees the default error toast.
                BackendApi.defaultCheckErrorAndToast(activity, result.getBackendError());
            }
        }
    }
}
