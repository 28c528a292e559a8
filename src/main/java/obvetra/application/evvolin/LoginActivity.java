/*
 * Signs a user in with an email and password, or through the Google, Facebook or Naver SDK, and
 * turns the backend's answer into this screen's result. Each provider flow gathers a token and an
 * email into a ProviderLoginInfo and hands it to signInWithProvider; when the screen was opened
 * for sign-up, the terms dialog and ProviderSignUpTask run first. The email path and every
 * provider path that reaches the backend end in onSignInComplete, which sets the result and
 * finishes. StatusCheckManager's processing-login flag is set once a Naver account has been read,
 * and cleared when a provider sign-in ends, is refused or fails.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONObject;

import java.util.Collections;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.SNSLoginUtil;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;
import obvetra.application.evvolin.data.ProviderLoginInfo;
import obvetra.application.evvolin.dialog.TermsDialog;

/**
 * Sign-in with an email account, or with a Google, Facebook or Naver account. It ends with 101 once
 * signed in (opening the profile steps that are still due), with 102 and "extra_err_message" for
 * an account that may not sign in, and with 707 when the user asks to sign up instead.
 */
public class LoginActivity extends StandaloneBaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * onActivityResult matches this code to the Google sign-in intent; every other request code is
     * passed to the Facebook callback manager.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;
    /**
     * Set by the sign-up screen: this provider's sign-in starts at once, and the account is signed
     * up (Auth.signUpByProvider) once the terms are agreed to, before it signs in.
     */
    public static final String EXTRA_SIGN_UP_PROVIDER = "extra_sign_up_provider";

    private EditText etEmail;
    private EditText etPassword;
    /**
     * Stays null until the first Facebook tap and is created anew on each one, so onActivityResult
     * forwards nothing to Facebook before then.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * elapsedRealtime of the last accepted tap. Starting at 0 lets the first tap through, except
     * within the first second after boot.
     */
    private long mLastClickTime = 0;
    /**
     * Read from the intent on every create, so it survives recreation. When it is non-null, a
     * provider sign-in asks for the terms and signs the account up first.
     */
    private String mSignUpProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The back arrow finishes without setResult, so the caller receives the default canceled
        // result.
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

        // One listener serves all seven views, so the one-second guard is shared between them: a
        // tap on Google followed within a second by a tap on Facebook drops the second tap.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within a second is ignored, so one tap opens one sign-in.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                int id = v.getId();
                if (id == R.id.btLogin) {
                    signInByEmail();
                } else if (id == R.id.btGoogle) {
                    signInWithGoogle();
                } else if (id == R.id.btFacebook) {
                    signInWithFacebook();
                } else if (id == R.id.btNaver) {
                    signInWithNaver();
                } else if (id == R.id.tvForgotPassword) {
                    startProfileActivity(ProfileActivity.FRAGMENT_FORGOT_PASSWORD);
                } else if (id == R.id.tvFindAccount) {
                    startProfileActivity(ProfileActivity.FRAGMENT_FIND_ACCOUNT);
                } else if (id == R.id.tvGoRegister) {
                    goRegister();
                }
            }
        };
        findViewById(R.id.btLogin).setOnClickListener(listener);
        findViewById(R.id.btGoogle).setOnClickListener(listener);
        findViewById(R.id.btFacebook).setOnClickListener(listener);
        findViewById(R.id.btNaver).setOnClickListener(listener);
        findViewById(R.id.tvForgotPassword).setOnClickListener(listener);
        findViewById(R.id.tvFindAccount).setOnClickListener(listener);
        findViewById(R.id.tvGoRegister).setOnClickListener(listener);

        mSignUpProvider = getIntent().getStringExtra(EXTRA_SIGN_UP_PROVIDER);
        // Only on the first creation. After a recreation the provider flow is already under way,
        // and starting it again would open a second sign-in.
        if (savedInstanceState == null && mSignUpProvider != null) {
            if (Auth.PROVIDER_GOOGLE.equals(mSignUpProvider)) {
                signInWithGoogle();
            } else if (Auth.PROVIDER_FACEBOOK.equals(mSignUpProvider)) {
                signInWithFacebook();
            } else {
                signInWithNaver();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled whatever resultCode is; a canceled or failed sign-in reaches
        // onGoogleSignInResult as an ApiException.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            onGoogleSignInResult(data);
        } else if (mFacebookCallbackManager != null) {
            // The Facebook SDK delivers its login result to onSuccess, onCancel or onError through
            // this call.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startProfileActivity(int fragmentId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, fragmentId);
        startActivity(intent);
    }

    /**
     * The intro opens the sign-up screen on 707. Opened without a caller, this screen opens it itself.
     */
    private void goRegister() {
        // getCallingActivity is non-null only when this screen was started for a result.
        if (getCallingActivity() != null) {
            setResult(LoginIntroActivity.RESULT_GO_REGISTER);
        } else {
            startActivity(new Intent(this, RegisterActivity.class));
        }
        finish();
    }

    private void signInByEmail() {
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (!Util.isValidEmail(email)) {
            Util.showToast(this, getString(R.string.err_invalid_email_address));
            return;
        }
        // Only an empty password is refused here; everything else is left to the backend.
        if (password.length() <= 0) {
            Util.showToast(this, getString(R.string.err_password_not_inputed));
            return;
        }
        // The backend result comes back in the callback and follows the same route as a provider
        // sign-in.
        BackendApi.runForceLoginTask(this, email, password, new BackendApi.ForceLoginTask.OnTaskCompleted() {
            @Override
            public void onForceLoginComplete(BackendResult<SignInResult> backendResult) {
                onSignInComplete(backendResult);
            }
        });
    }

    private void signInWithGoogle() {
        // requestEmail asks for the email so that account.getEmail can be filled in
        // onGoogleSignInResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    private void onGoogleSignInResult(Intent data) {
        try {
            // getResult throws ApiException both for a canceled sign-in and for a failed one, so
            // the catch block covers both cases.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            ProviderLoginInfo info = new ProviderLoginInfo(Auth.PROVIDER_GOOGLE);
            // Without a server client id the account carries no ID token; its id stands in.
            info.setAccessToken(account.getIdToken() != null ? account.getIdToken() : account.getId());
            info.setEmail(account.getEmail());
            signInWithProvider(info);
        } catch (ApiException e) {
            Log.e(TAG, "Google sign-in failed: " + e.getStatusCode());
            // A user who cancels sees nothing; every other status code shows the generic failure
            // toast.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Util.showToast(this, getString(R.string.start_sign_in_failed));
            }
        }
    }

    private void signInWithFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        // A new callback manager is registered on each tap, and onActivityResult forwards Facebook
        // results to the newest one.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The email comes from the account's profile.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        ProviderLoginInfo info = new ProviderLoginInfo(Auth.PROVIDER_FACEBOOK);
                        info.setAccessToken(accessToken.getToken());
                        // The email is null when the profile request returns no object or the
                        // object has no email field; the sign-in still goes ahead without it.
                        info.setEmail(object != null ? object.optString("email", null) : null);
                        signInWithProvider(info);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook sign-in failed: " + error.getMessage());
                Util.showToast(LoginActivity.this, getString(R.string.start_sign_in_failed));
            }
        });
        // The login screen's result returns through onActivityResult to the callback manager, and
        // from there to onSuccess.
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    private void signInWithNaver() {
        // The guard is against a repeated callback of one sign-in; a new tap starts afresh.
        StatusCheckManager.clearIsProcessingLogin();
        OAuthLogin.getInstance().startOauthLoginActivity(this, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    // The token is read from the OAuthLogin singleton after success, and the
                    // account lookup runs in NaverUserInfoTask.
                    new NaverUserInfoTask().execute(OAuthLogin.getInstance().getAccessToken(getApplicationContext()));
                } else {
                    Util.showToast(LoginActivity.this, getString(R.string.start_sign_in_failed));
                }
            }
        });
    }

    /**
     * Reads the Naver account behind the token, off the main thread.
     */
    private class NaverUserInfoTask extends AsyncTask<String, Void, ProviderLoginInfo> {
        @Override
        protected ProviderLoginInfo doInBackground(String... tokens) {
            return SNSLoginUtil.getNaverProviderUserInfo(getApplicationContext(), OAuthLogin.getInstance(), tokens[0], true);
        }

        @Override
        protected void onPostExecute(ProviderLoginInfo info) {
            // null is a repeated callback of a sign-in that is already under way.
            if (info == null || !Util.isActivityAlive(LoginActivity.this)) {
                return;
            }
            // The flag is set right before the sign-in begins; the completion callback, a refusal
            // of the terms or a failed sign-up clears it.
            StatusCheckManager.setProcessingLogin();
            signInWithProvider(info);
        }
    }

    private void signInWithProvider(ProviderLoginInfo info) {
        // The same params serve both the sign-up request and the sign-in that follows it.
        final SignUpProviderParams params = new SignUpProviderParams(info.getProvider(), info.getAccessToken(), info.getEmail());
        // In sign-up mode the backend is called only once the terms are agreed to. Refusing them
        // clears the flag and keeps this screen open.
        if (mSignUpProvider != null) {
            new TermsDialog.Builder(this).setListener(new TermsDialog.OnTermsButtonClickListener() {
                @Override
                public void setOk(TermsDialog dialog) {
                    dialog.dismiss();
                    new ProviderSignUpTask().execute(params);
                }

                @Override
                public void setDenial(TermsDialog dialog) {
                    dialog.dismiss();
                    StatusCheckManager.clearIsProcessingLogin();
                }
            }).show();
            return;
        }
        // This call goes to the overload that takes SignUpProviderParams; it does not recurse.
        signInWithProvider(params);
    }

    /**
     * Signs the provider account up, then in as any provider account.
     */
    private class ProviderSignUpTask extends AsyncTask<SignUpProviderParams, Void, BackendResult<SignInResult>> {
        private SignUpProviderParams mParams;

        @Override
        protected BackendResult<SignInResult> doInBackground(SignUpProviderParams... params) {
            // Kept so that onPostExecute can sign in with the same params. AsyncTask runs
            // onPostExecute after doInBackground has returned.
            mParams = params[0];
            return Auth.signUpByProvider(mParams);
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            // The screen may have finished while the request ran; in that case there is no window
            // to show anything in.
            if (!Util.isActivityAlive(LoginActivity.this)) {
                return;
            }
            if (result.isOk()) {
                // Once sign-up succeeds, the same token signs in through the normal provider path.
                signInWithProvider(mParams);
            } else {
                StatusCheckManager.clearIsProcessingLogin();
                BackendApi.authErrorDialog(LoginActivity.this, result.getBackendError());
            }
        }
    }

    private void signInWithProvider(SignUpProviderParams params) {
        BackendApi.runForceLoginProviderTask(this, params, new BackendApi.ForceLoginProviderTask.OnTaskCompleted() {
            @Override
            public void onForceLoginComplete(BackendResult<SignInResult> backendResult) {
                // Cleared before the result is handled, whether it is ok or not.
                StatusCheckManager.clearIsProcessingLogin();
                onSignInComplete(backendResult);
            }
        });
    }

    private void onSignInComplete(BackendResult<SignInResult> result) {
        if (!result.isOk()) {
            // A wrong password or an unknown account: the error is shown and the form stays.
            BackendApi.authErrorDialog(this, result.getBackendError());
            return;
        }

        String status = result.getData().getStatus();
        // These three statuses end the screen with RESULT_FAIL and a readable message, which is
        // also shown as a toast.
        if (Auth.SIGN_IN_STATUS_INACTIVE.equals(status)
                || Auth.SIGN_IN_STATUS_CANCELED.equals(status)
                || Auth.SIGN_IN_STATUS_BLOCKED.equals(status)) {
            String message = BackendApi.getMessageLoginStatus(this, status);
            Util.showToast(this, message);
            Intent data = new Intent();
            data.putExtra(ModeChangeActivity.EXTRA_ERR_MESSAGE, message);
            setResult(ModeChangeActivity.RESULT_FAIL, data);
            finish();
            return;
        }

        // Any other status counts as a registered account.
        StatusCheckManager.setRegistered(true);
        // The profile step is started before finish(), so it opens over the caller as this screen
        // closes. Any other status simply finishes.
        if (Auth.SIGN_IN_STATUS_NEED_PROFILE.equals(status)) {
            startProfileActivity(ProfileActivity.FRAGMENT_USER_PROFILE);
        } else if (Auth.SIGN_IN_STATUS_HAS_NO_BABY.equals(status)) {
            // A baby profile kept from before (such as one moved from the legacy data) is offered first.
            startProfileActivity(BackendApi.getNextActionForceLogin(ProfileActivity.getBabyProfileTempForCreateBaby()));
        }
        // RESULT_OK is set even when a profile step has just been opened.
        setResult(ModeChangeActivity.RESULT_OK);
        finish();
    }
}
