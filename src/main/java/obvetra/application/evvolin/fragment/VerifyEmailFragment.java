/*
 * Lets the user request verification of either their login email or their secondary email, chosen
 * by the stored login method. onCreateView loads the cached profile and login method, leaves the
 * screen if either is missing, and then prefills the field. A TextWatcher runs
 * checkConditionVerify on every edit; it toggles the Verify button and swaps the info text when
 * the typed address differs from the stored one. Clicking Verify disables the button and runs
 * VerifyEmailTask, which calls User.verifyEmail off the UI thread. On success a blocking notice
 * leads back out of the screen; on failure an error is shown and the button is re-enabled.
 */
package obvetra.application.evvolin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

public class VerifyEmailFragment extends ProfileFragment {
    private static final String TAG = "VerifyEmailFrag";

    /**
     * The value "email" selects the primary address; any other non-empty value selects the
     * secondary address.
     */
    private String mLoginMethod;

    private View mMainContent;
    private EditText metEmail;
    private Button mbtVerify;
    private TextView mtvEmailTitle;
    private TextView mtvInfoVerfyEmail;
    private InputMethodManager mImManager;
    private UserProfile mUserProfile;
    /**
     * Holds the layout's original info text, so each check can restore it before deciding whether
     * a change notice is needed.
     */
    private CharSequence mDefaultVerifyInfo;

    private void checkConditionVerify() {
        String email = metEmail.getText().toString();
        mtvInfoVerfyEmail.setText(mDefaultVerifyInfo);

        if (TextUtils.isEmpty(email)) {
            mbtVerify.setEnabled(false);
        } else if (Util.isStrictlyValidEmail(email)) {
            mbtVerify.setEnabled(true);

            // Locale.ROOT keeps the case mapping independent of the device language, for example
            // for the Turkish dotless i.
            String inputEmail = email.toLowerCase(Locale.ROOT);

            if ("email".equals(mLoginMethod)) {
                String myEmail = mUserProfile.getEmail();
                if (!inputEmail.equals(myEmail)) {
                    mtvInfoVerfyEmail.setText(getString(R.string.tr_settings_accountSettingsVerifyEmailAccountChange));
                }
            } else {
                String mySecondEmail = mUserProfile.getEmail_second();
                if (!inputEmail.equals(mySecondEmail)) {
                    mtvInfoVerfyEmail.setText(getString(R.string.tr_settings_accountSettingsVerifyEmailSecondaryEmailChange));
                }
            }
        } else {
            mbtVerify.setEnabled(false);
        }
    }

    private class VerifyEmailTask extends AsyncTask<String, Void, BackendResult<Void>> {
        /**
         * Saved by doInBackground so onPostExecute can put the requested address into its
         * analytics events.
         */
        private String email = "";
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... params) {
            email = params[0];
            return User.verifyEmail(email);
        }

        @Override
        protected void onPostExecute(BackendResult<Void> response) {
            // The progress dialog is only touched while the host activity is alive, since its
            // window belongs to that activity.
            if (Util.isActivityAlive(getActivity()))
                mProgressDialog.dismiss();

            if (response.isOk()) {
                Bundle param = new Bundle();
                param.putString("requestVerifyOK", email);
                // The application context is taken from the dialog, so the event is logged even
                // when the activity is gone and the method then returns.
                FirebaseAnalytics.getInstance(mProgressDialog.getContext().getApplicationContext()).logEvent("VerifyEmail_ok", param);

                if (!Util.isActivityAlive(getActivity()))
                    return;
                final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
                dialog.setContentView(R.layout.dialog_onebutton_notice);
                // Only the OK button can close this notice, and it also navigates back, so a
                // successful request always ends the screen.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
                tvTitle.setText(R.string.tr_settings_accountSettingsVerifyEmailGuide);
                tvMessage.setVisibility(View.GONE);
                ImageButton ibtOk = (ImageButton) dialog.findViewById(R.id.btOk);
                ibtOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mCallerActivity.doOnBackPressed();
                    }
                });
                dialog.show();
            } else {
                Bundle param = new Bundle();
                param.putString("requestVerifyError", email);
                FirebaseAnalytics.getInstance(mProgressDialog.getContext().getApplicationContext()).logEvent("VerifyEmail_error", param);

                if (!Util.isActivityAlive(getActivity()))
                    return;

                // This backend code gets its own dialog; every other error goes to the shared
                // toast handler.
                if ("ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION".equals(response.getBackendError().getCode())) {
                    // Another account already uses this email for verification
                    showErrorDialogForAlreadyExistAccount();
                } else {
                    BackendApi.defaultCheckErrorAndToast(mCallerActivity, response.getBackendError());
                }

                // Re-enabled so the user can retry. The success path leaves the button disabled
                // because the screen is about to close.
                mbtVerify.setEnabled(true);
            }
        }
    }

    /**
     * Unlike the success notice, dismissing this dialog keeps the user on the screen to edit the
     * address.
     */
    private void showErrorDialogForAlreadyExistAccount() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogTheme);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_onebutton_notice);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getString(R.string.tr_settings_accountSettingsVerifyEmail_AlreadyExistAccountForVerification));
        tvMessage.setVisibility(View.GONE);

        ImageButton ibtOk = (ImageButton) dialog.findViewById(R.id.btOk);
        ibtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called for its side effects only; the view it returns is discarded.
        super.onCreateView(inflater, container, savedInstanceState);

        mUserProfile = User.getCurrentUserFromCache();
        mLoginMethod = Auth.getLoginMethodFromStore();

        // Returning null leaves the fragment without a UI after back navigation is requested, so
        // none of the view fields below are initialized.
        if (mUserProfile == null || TextUtils.isEmpty(mLoginMethod)) {
            // mUserProfile is not ready..
            Util.showToast(getActivity(), getString(R.string.cannot_refresh_user_profile));
            mCallerActivity.doOnBackPressed();
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_verify_email, container, false);

        setupToolbar(rootView);
        setToolbarSetting();
        setHasOptionsMenu(false);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mMainContent = rootView.findViewById(R.id.main_contents);
        // Tapping the background takes focus from the EditText, and its focus listener then hides
        // the keyboard.
        mMainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainContent.requestFocus();
            }
        });

        mtvEmailTitle = (TextView) rootView.findViewById(R.id.tvEmailTitle);

        metEmail = (EditText) rootView.findViewById(R.id.etEmail);
        metEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mImManager.hideSoftInputFromWindow(metEmail.getWindowToken(), 0);
                }
            }
        });
        metEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkConditionVerify();
            }
        });

        mtvInfoVerfyEmail = (TextView) rootView.findViewById(R.id.tvVerifyInfo);
        // Read before the prefill below, so it holds the layout text rather than a change notice.
        mDefaultVerifyInfo = mtvInfoVerfyEmail.getText();

        mbtVerify = (Button) rootView.findViewById(R.id.btVerify);
        mbtVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle param = new Bundle();
                param.putString("requestVerify", metEmail.getText().toString());
                FirebaseAnalytics.getInstance(mCallerActivity.getApplicationContext()).logEvent("VerifyEmail_click", param);

                mImManager.hideSoftInputFromWindow(metEmail.getWindowToken(), 0);

                // Runs on a new task instance each time, because an AsyncTask can only be executed
                // once.
                new VerifyEmailTask().execute(metEmail.getText().toString());

                // Disabled while the request is in flight, so repeated taps cannot start duplicate
                // requests.
                mbtVerify.setEnabled(false);

            }
        });
        // Starts disabled. The setText calls below fire afterTextChanged, which enables it if the
        // prefilled address is valid. The listener and every field checkConditionVerify reads must
        // already be assigned at that point.
        mbtVerify.setEnabled(false);

        if ("email".equals(mLoginMethod)) {
            mtvEmailTitle.setText(getString(R.string.tr_signIn_findAccountResult_accountEmail));
            if (!TextUtils.isEmpty(mUserProfile.getEmail()))
                metEmail.setText(mUserProfile.getEmail());
        } else {
            mtvEmailTitle.setText(getString(R.string.tr_settings_accountSettings_itemTitleSecondEmail));
            if (!TextUtils.isEmpty(mUserProfile.getEmail_second()))
                metEmail.setText(mUserProfile.getEmail_second());
        }

        return rootView;
    }

    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        setToolbarTitle(getString(R.string.tr_settings_accountSettingsVerifyEmail));
    }

    @Override
    public boolean onBack() {
        return false;
    }
}
