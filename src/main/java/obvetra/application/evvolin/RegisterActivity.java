/*
 * Signs a user up by email or hands sign-up to a provider. Email sign-up checks the fields in
 * order and shows the terms dialog. Once the terms are agreed to, RegisterTask checks the address
 * and creates the account off the main thread, then opens the user profile step in registration
 * mode. Provider sign-up is delegated to LoginActivity under REQUEST_CODE_PROVIDER_SIGN_UP. For
 * both paths, success finishes this screen with ModeChangeActivity.RESULT_OK.
 */
package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.dialog.TermsDialog;

/**
 * Sign-up with an email account. Once the terms are agreed to, the address is checked and the
 * account created; the user profile step follows and this screen ends with 101.
 */
public class RegisterActivity extends StandaloneBaseActivity {
    /**
     * The same minimum as a password change in the account settings.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Pairs startActivityForResult in the provider listener with the check in onActivityResult;
     * the two must stay equal.
     */
    private static final int REQUEST_CODE_PROVIDER_SIGN_UP = 100;

    private EditText etEmail;
    private EditText etPassword;
    private EditText etPasswordAgain;
    /**
     * Starts at 0, so the first tap is measured against the time since boot rather than a previous
     * tap.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPasswordAgain = (EditText) findViewById(R.id.etPasswordAgain);
        findViewById(R.id.btRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within a second is ignored, so one tap shows one terms dialog.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                register();
            }
        });
        // Sign-up with a Google, Facebook or Naver account: the sign-in screen runs that provider's
        // sign-in in its sign-up mode, and its result ends this screen too.
        View.OnClickListener providerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than the Google or Facebook button maps to Naver, so this
                // listener must only be set on the three provider buttons.
                String provider = v.getId() == R.id.btGoogle ? Auth.PROVIDER_GOOGLE
                        : v.getId() == R.id.btFacebook ? Auth.PROVIDER_FACEBOOK : Auth.PROVIDER_NAVER;
                startActivityForResult(new Intent(RegisterActivity.this, LoginActivity.class)
                        .putExtra(LoginActivity.EXTRA_SIGN_UP_PROVIDER, provider), REQUEST_CODE_PROVIDER_SIGN_UP);
            }
        };
        findViewById(R.id.btGoogle).setOnClickListener(providerListener);
        findViewById(R.id.btFacebook).setOnClickListener(providerListener);
        findViewById(R.id.btNaver).setOnClickListener(providerListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed provider sign-up leaves the user here to try another way.
        if (requestCode == REQUEST_CODE_PROVIDER_SIGN_UP && resultCode == ModeChangeActivity.RESULT_OK) {
            // Passes the same code upward, so the caller sees a provider sign-up just as it sees
            // an email one.
            setResult(resultCode);
            finish();
        }
    }

    private void register() {
        // The email is trimmed but the password is not, so spaces typed in a password count toward
        // its length and must match.
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Only the first failing check shows a toast. For example, a valid address with a
        // 7-character password stops at err_password_not_enough, and the repeat is never compared.
        if (!Util.isValidEmail(email)) {
            Util.showToast(this, getString(R.string.err_invalid_email_address));
        } else if (password.length() <= 0) {
            Util.showToast(this, getString(R.string.err_password_not_inputed));
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            Util.showToast(this, getString(R.string.err_password_not_enough));
        } else if (!password.equals(etPasswordAgain.getText().toString())) {
            Util.showToast(this, getString(R.string.err_password_not_match));
        } else {
            new TermsDialog.Builder(this).setListener(new TermsDialog.OnTermsButtonClickListener() {
                @Override
                public void setOk(TermsDialog dialog) {
                    dialog.dismiss();
                    // The email and password reach doInBackground as params[0] and params[1].
                    new RegisterTask().execute(email, password);
                }

                @Override
                public void setDenial(TermsDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private class RegisterTask extends AsyncTask<String, Void, BackendResult<String>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = EvvoLinUtils.showCircleProgressDialog(RegisterActivity.this);
        }

        @Override
        protected BackendResult<String> doInBackground(String... params) {
            String email = params[0];
            // An address that is taken, or not accepted, ends here with the server's error.
            BackendResult<Void> checkResult = Auth.checkEmail(email);
            // When the address check fails, sign-up is never called. The error is copied into a
            // String-typed result so onPostExecute handles both failures alike.
            if (!checkResult.isOk()) {
                BackendResult<String> result = new BackendResult<>();
                result.setBackendError(checkResult.getBackendError());
                return result;
            }
            BackendResult<String> result = Auth.signUpByEmail(email, params[1], Util.getDefaultTimezoneId());
            // The profile fetch's own outcome is ignored, so it cannot turn a created account into
            // a failure.
            if (result.isOk()) {
                // The profile step shows the account's email from the cached profile.
                User.getUserProfile();
            }
            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<String> result) {
            // If the screen finished while the task ran, the result is dropped and no profile
            // screen opens.
            if (!Util.isActivityAlive(RegisterActivity.this)) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result.isOk()) {
                // The registered flag is set before the profile step starts.
                StatusCheckManager.setRegistered(true);
                Intent intent = new Intent(RegisterActivity.this, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_USER_PROFILE);
                intent.putExtra(ProfileActivity.EXTRA_IS_REGIST_MODE, true);
                startActivity(intent);
                // The result is set before finish, so the caller receives it.
                setResult(ModeChangeActivity.RESULT_OK);
                finish();
            } else {
                // On failure the fields keep their text and the user can tap Register again.
                BackendApi.authErrorDialog(RegisterActivity.this, result.getBackendError());
            }
        }
    }
}
