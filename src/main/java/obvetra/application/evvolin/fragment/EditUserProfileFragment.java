/*
 * Shows the signed-in user's account details and handles name edits, password change, the
 * email-verification entry, logout and account deletion. onCreateView binds the views, draws them
 * at once from the cached profile through setDataFromExistUser, then starts GetUserProfileTask,
 * which reloads the profile and draws again. mUserProfile is the shared state: initData and the
 * refresh task fill it from the user cache, the name dialog changes only tvName and isChanged, and
 * onBack copies that name into mUserProfile before UpdateProfileTask sends it. GetUserProfileTask,
 * UpdateProfileTask, LogoutTask and ChangePasswordTask run their backend calls off the main
 * thread, and their onPostExecute returns early once the host activity is gone or the fragment is
 * detached.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nhn.android.naverlogin.OAuthLogin;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.api.UserSyncManager;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;

/**
 * Account settings screen. A name edit stays local until back is pressed, which sends the whole
 * profile; logout and unregister restart the app at EvvoLin.
 */
public class EditUserProfileFragment extends ProfileFragment {
    /**
     * Log tag written when the profile update fails in the background.
     */
    private static final String TAG = "EditUserProfileFragment";

    private View mainContent;
    /**
     * Profile that is drawn on screen and sent on save. It comes from the user cache, so it is
     * null when nothing is cached, and both setDataFromExistUser and onBack check for that.
     */
    private UserProfile mUserProfile;
    private TextView tvName; // 사용자 이름
    private View ly_email;
    private View ly_secondEmail;
    private View ly_verifyEmail;
    private TextView tvEmail;
    private TextView tvSecondEmail;
    private View ly_changePassword;
    /**
     * Set only when the name dialog accepts a non-empty name. onBack reads it to decide between
     * closing at once and saving first.
     */
    boolean isChanged = false;
    private View ly_login; //로그인 타입
    private TextView tvShortID;
    private int BASE_YEAR;

    /**
     * Obtained in onCreateView. The name and password dialogs use it to show and hide the soft
     * keyboard, and they can only be opened from listeners that onCreateView installs.
     */
    private InputMethodManager mImManager;

    String mChangedPassword;
    @Override
    protected void initData() {
        super.initData();
        // Takes the cached copy only. The fresh profile arrives later through GetUserProfileTask,
        // which replaces this field and redraws.
        mUserProfile = User.getCurrentUserFromCache();
    }

    // 데이터를 다시 가져오고 update 해서 데이터 새로고침
    private void doGetUserProfile(){
        // A progress dialog shows while the task runs. On failure a network-error dialog appears
        // and the cached values stay on screen.
        new GetUserProfileTask().execute();
    }

    private void doUnregister() {
        //해지 동의 다이얼로그 출력
        showUnregisterDialog();
    }

    /**
     * Copies only the on-screen name into mUserProfile and keeps every other field as last loaded.
     * mUserProfile must be non-null, which onBack ensures before it calls this.
     */
    private void doUpdateUserProfile() {
        mUserProfile.setNickname(tvName.getText().toString());
        new UpdateProfileTask().execute(mUserProfile);
    }

    /**
     * Draws the login-method badge and the profile fields. It runs both from onCreateView and
     * after a refresh, and each branch overwrites the text, colour and drawables rather than
     * adding to them. For a stored method that matches no branch, the badge keeps its layout
     * defaults and isEmailLogin stays false.
     */
    private void setDataFromExistUser() {
        String loginMethodValue = Auth.getLoginMethodFromStore();
        boolean isEmailLogin = false;
        TextView tvLoginMethodTitle = ly_login.findViewById(R.id.tvLoginMethod);
        TextView tvLoginMethodMessage = ly_login.findViewById(R.id.tvLoginTitle);
        // The constant comes first in each equals call, so a null stored login method falls
        // through every branch without throwing.
        if("facebook".equals(loginMethodValue)){
            tvLoginMethodTitle.setText(getString(R.string.sns_account_connection));
            tvLoginMethodMessage.setText(getString(R.string.facebook));
            tvLoginMethodMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.whiteFixed));
            tvLoginMethodMessage.setBackgroundResource(R.drawable.button_facebook_notclickable);
            tvLoginMethodMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconfacebook,0, 0,0);
        }else if("naver".equals(loginMethodValue)){
            tvLoginMethodTitle.setText(getString(R.string.sns_account_connection));
            tvLoginMethodMessage.setText(getString(R.string.naver));
            tvLoginMethodMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.whiteFixed));
            tvLoginMethodMessage.setBackgroundResource(R.drawable.button_naver_notclickable);
            tvLoginMethodMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconnaver,0, 0,0);
        }else if("apple".equals(loginMethodValue)){
            tvLoginMethodTitle.setText(getString(R.string.sns_account_connection));
            tvLoginMethodMessage.setText(getString(R.string.apple));
            tvLoginMethodMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.sign_in_with_apple_button_black));
            tvLoginMethodMessage.setBackgroundResource(R.drawable.button_apple_notclickable);
            tvLoginMethodMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.apple_icon,0, 0,0);
        }else if("google".equals(loginMethodValue)){
            tvLoginMethodTitle.setText(getString(R.string.sns_account_connection));
            tvLoginMethodMessage.setText(getString(R.string.google));
            tvLoginMethodMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.blackFixed));
            tvLoginMethodMessage.setBackgroundResource(R.drawable.button_google_notclickable);
            tvLoginMethodMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icongoogle,0, 0,0);
        }else if("email".equals(loginMethodValue)){
            // Password change is offered only for email logins. For other methods
            // ly_changePassword keeps the visibility given by the layout.
            ly_changePassword.setVisibility(View.VISIBLE);
            tvLoginMethodTitle.setText(getString(R.string.email_account_connection));
            tvLoginMethodMessage.setText(getString(R.string.email));
            tvLoginMethodMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.whiteFixed));
            tvLoginMethodMessage.setBackgroundResource(R.drawable.button_email_notclickable);
            tvLoginMethodMessage.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
            isEmailLogin = true;
        }

        // With no cached profile, the name, short ID and email fields keep whatever they showed
        // before.
        if(mUserProfile != null) {
            //이름
            tvName.setText(mUserProfile.getNickname());
            //Short ID
            tvShortID.setText(mUserProfile.getShort_id());

            // 이메일 로그인인 경우
            if (isEmailLogin) {
                // 이메일 인증이 되어 있지 않은 경우 (false)
                // ⚠ 를 입력
                if (!mUserProfile.getEmail_verified()) {
                    // The format puts the warning sign, which carries its own trailing space, then
                    // one more space, then the address. An unverified email value E is therefore
                    // shown as the sign, two spaces and E, in warning red.
                    tvEmail.setText(String.format("%s %s", "⚠ ", mUserProfile.getEmail()));
                    tvEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.warningRed));
                } else { // 이메일 인증이 되어 있는 경우 (true)
                    tvEmail.setText(mUserProfile.getEmail());
                    tvEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
                }
            } else { // 이메일 로그인이 아닌 경우
                // Covers a social login whose account has no primary email. A fixed notice fills
                // the email row, and the secondary-email row is revealed so an address can be
                // supplied there.
                if (TextUtils.isEmpty(mUserProfile.getEmail())) {
                    String defaultInfoMessage = getString(R.string.tr_signIn_findAccountResult_noAccountEmail);
                    tvEmail.setText(defaultInfoMessage);
                    //ly_secondEmail 사용 (가입 이메일 입력)
                    ly_secondEmail.setVisibility(View.VISIBLE);
                    // 보조 이메일이 인증 되어 있을 경우
                    if(mUserProfile.getEmail_verified() && !TextUtils.isEmpty(mUserProfile.getEmail_second())){
                        tvSecondEmail.setText(mUserProfile.getEmail_second());
                        tvSecondEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
                    }else{// 보조 이메일이 인증되거나 등록 되지 않았을때
                        String secondEmail = !TextUtils.isEmpty(mUserProfile.getEmail_second()) ? mUserProfile.getEmail_second() : defaultInfoMessage;
                        tvSecondEmail.setText(String.format("%s %s", "⚠ ", secondEmail));
                        tvSecondEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.warningRed));
                    }

                } else {
                    tvEmail.setText(mUserProfile.getEmail());
                    // Once a primary email exists, the secondary row is hidden again, which
                    // matters when a refresh follows an earlier draw that showed it.
                    ly_secondEmail.setVisibility(View.GONE);
                }
            }

            //이메일 인증하기 (이메일 로그인인 경우에도 필요하고 이메일 없는 일반 인증에도 필요함)
            ly_verifyEmail.setVisibility(isEmailLogin ? mUserProfile.getEmail_verified() ? View.GONE : View.VISIBLE : !mUserProfile.getEmail_verified() && TextUtils.isEmpty(mUserProfile.getEmail()) ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * onPostExecute reads the new profile back from the user cache, not from the returned result.
     * The redraw therefore depends on User.getUserProfile having refreshed that cache.
     */
    private class GetUserProfileTask extends AsyncTask<UserProfile, Void, BackendResult<UserProfileResult>> {
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        protected BackendResult<UserProfileResult> doInBackground(UserProfile... cred) {
            return User.getUserProfile();
        }

        protected void onPostExecute(BackendResult<UserProfileResult> result) {
            // The progress dialog belongs to mCallerActivity's window, so it is dismissed only
            // while that activity lives. The redraw is skipped because setDataFromExistUser calls
            // getString, which needs an attached fragment.
            if(!Util.isActivityAlive(getActivity()) || !isAdded()){
                if(Util.isActivityAlive(mCallerActivity)) {
                    progress.dismiss();
                }
                return;
            }
            progress.dismiss();
            if(result.isOk()) {
                //데이터 갱신 후 관련 아이템들 갱신
                mUserProfile = User.getCurrentUserFromCache();
                setDataFromExistUser();
            }else{
                showDialogNetworkError();
            }
        }
    }

    /**
     * Sends the given profile. On success it also refetches the profile and refreshes the baby
     * list, still off the main thread, so both caches are current before the screen closes.
     */
    private class UpdateProfileTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        protected BackendResult<Void> doInBackground(UserProfile... cred) {
           // Reads only the first argument, so the task must be executed with one profile. Both
           // callers pass mUserProfile.
           BackendResult<Void> ret =  User.updateUserProfile(cred[0]);
            if(ret.isOk()) {
                // The refetch runs for its effect on the cache, and its result is not checked. A
                // failed refetch therefore still counts as a successful save.
                User.getUserProfile();
                BabyListManager.getInstance().refresh(false);
            }else{
                Log.e(TAG, "Error: updateUserProfile");
            }
            return ret;
        }

        protected void onPostExecute(BackendResult<Void> rc) {
            if(!Util.isActivityAlive(getActivity()) || !isAdded()){
                return;
            }
            progress.dismiss();
            if (rc.isOk()) {
                // Stores mUserProfile in the caches and finishes the host activity with RESULT_OK.
                goNextAction_updateProfile();
            }else {
               // A CANCELED_RELATION error code opens the relation-removed screen instead of
               // offering a retry. Any other error shows the retry dialog.
               if("CANCELED_RELATION".equals(rc.getBackendError().getCode())) {
                    //연결 해제 되었음
                  Util.showDeleteRelationConfirmActivity(mCallerActivity);
                } else {
                    showNotSavedDialog();
                }
            }
        }
    }

    /**
     * One-button notice with its message line hidden. Neither back nor an outside touch closes it,
     * so only OK does.
     */
    public void showDialogNetworkError() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_onebutton_notice);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        title.setText(R.string.network_error_client_default);
        msg.setVisibility(View.GONE);

        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Retry prompt for a failed save. Cancel gives up the retry but still runs
     * goNextAction_updateProfile, so the edited name goes into the local caches and the activity
     * closes with RESULT_OK. OK resends mUserProfile, which already holds the new name set by
     * doUpdateUserProfile.
     */
    public void showNotSavedDialog() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        dialog.setCancelable(false);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        title.setText(R.string.fail_edit_profile_retry_title);
        msg.setText(R.string.fail_edit_profile_retry_message);

        ImageButton btCancel = (ImageButton) dialog.findViewById(R.id.btCancel);
        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction_updateProfile();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new UpdateProfileTask().execute(mUserProfile);
            }
        });
        dialog.show();
    }
    /**
     * Keeps the base toolbar setup, then sets this screen's title.
     */
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        setToolbarTitle(getString(R.string.tr_settings_accountSettings_title));
    }

    /**
     * Builds the confirmation text from the sign-out title, a line naming the stored login method,
     * a blank line and the help title. For a Google login it reads: title, newline, then in
     * parentheses the provider label, a colon, the Google label and the login word, then two
     * newlines and the help title. An unknown method adds no provider line.
     */
    public void doLogout() {
        //백엔드 호출해서 로그아웃 하는 부분 추가
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_logout);

        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        String message = getString(R.string.tr_settings_signOut_title);
        String loginMethodValue = Auth.getLoginMethodFromStore();
        if("facebook".equals(loginMethodValue)){
            message = message + "\n(" + getString(R.string.login_type_provider)  + ": " +  getString(R.string.facebook) + " " + getString(R.string.login) + ")";
        }else if("naver".equals(loginMethodValue)){
            message = message + "\n(" + getString(R.string.login_type_provider)  + ": " +  getString(R.string.naver) + " " + getString(R.string.login) + ")";
        }else if("apple".equals(loginMethodValue)){
            message = message + "\n(" + getString(R.string.login_type_provider)  + ": " +  getString(R.string.apple) + " " + getString(R.string.login) + ")";
        }else if("google".equals(loginMethodValue)){
            message = message + "\n(" + getString(R.string.login_type_provider)  + ": " +  getString(R.string.google) + " " + getString(R.string.login) + ")";
        }else if("email".equals(loginMethodValue)){
            message = message + "\n(" + getString(R.string.login_type_provider)  + ": " +  getString(R.string.email) + " " + getString(R.string.login) + ")";
        }
        message = message + "\n\n";

        message = message + getString(R.string.help_of_account_title);
        msg.setText(message);

        TextView  help = (TextView) dialog.findViewById(R.id.tvHelp);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help link opens in whatever app handles ACTION_VIEW for that URI, usually a
                // browser.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_of_account_link) ));
                startActivity(i);
            }
        });

        ImageButton btCancel = (ImageButton) dialog.findViewById(R.id.btCancel);
        ImageButton btOk= (ImageButton) dialog.findViewById(R.id.btOk);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation closes before the backend call, so only the progress dialog
                // remains while LogoutTask runs.
                dialog.dismiss();
                // 백엔드 로그아웃 호출
                new LogoutTask().execute();
            }
        });
        dialog.show();
    }

    public void goNextAction_logout() {
        Intent main = new Intent(mCallerActivity.getApplicationContext(), EvvoLin.class);
        // makeRestartActivityTask clears the task and starts EvvoLin as its new root, so no
        // screen from the signed-in session stays on the back stack.
        startActivity(Intent.makeRestartActivityTask(main.getComponent()));
    }

    /**
     * Called after a successful save or when the retry is declined. It updates the user cache and
     * the relation cache, then returns RESULT_OK to the caller and closes the host activity.
     */
    public void goNextAction_updateProfile() {
        // 사용자 캐시 업데이트
        User.setCurrentUserToCache(mUserProfile);
        BabyListManager.getInstance().updateRelationCache(mCallerActivity, mUserProfile);
        mCallerActivity.setResult(Activity.RESULT_OK);
        mCallerActivity.finish();
    }

    public void goNextAction_unRegister() {
        // Restarts at EvvoLin as a fresh task in the same way as goNextAction_logout.
        Intent main = new Intent(mCallerActivity.getApplicationContext(), EvvoLin.class);
        startActivity(Intent.makeRestartActivityTask(main.getComponent()));
    }

    /**
     * Signs out of the social provider's SDK first, then calls the backend. Only the result of
     * Auth.logout decides whether logout succeeded.
     */
    private class LogoutTask extends AsyncTask<String, Void, BackendResult<Void>> {
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... ids) {

            String loginMethodValue = Auth.getLoginMethodFromStore();
            // Apple and email logins have no SDK step and go straight to the backend. Each SDK
            // step is skipped once the host activity is gone, since each needs a context.
            switch (loginMethodValue) {
                case "facebook":
                    if(Util.isActivityAlive(getActivity())) {
                        // Runs on the background thread, but it only queues an asynchronous Graph
                        // request and does not wait for it.
                        disconnectFromFacebook();
                    }
                    break;
                case "naver":
                    if(Util.isActivityAlive(getActivity())) {
                        Context mContext = getActivity().getApplicationContext();
                        OAuthLogin mOAuthLoginInstance = OAuthLogin.getInstance();
                        mOAuthLoginInstance.logout(mContext);
                    }
                    break;
                case "google":
                    if(Util.isActivityAlive(getActivity())) {
                        disconnectFromGoogle();
                    }
                    break;
            }
            return Auth.logout();
        }

        @Override
        protected void onPostExecute(final BackendResult<Void> result) {
            if(!Util.isActivityAlive(getActivity()) || !isAdded()){
                return;
            }
            progress.dismiss();
            if(result.isOk()) {
                // Logs Logout_ok or Logout_error to Firebase Analytics with a success parameter of
                // true or false.
                Bundle param_res = new Bundle();
                param_res.putString("success", "true");
                FirebaseAnalytics.getInstance(mCallerActivity).logEvent("Logout_ok", param_res);
                //login 정보 삭제
                BackendApi.deleteUserAndBabyDatas(mCallerActivity.getApplicationContext(), true, true, true, true);
                final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
                dialog.setContentView(R.layout.dialog_onebutton_notice);
                // The dialog cannot be cancelled, so tapping OK, and with it the restart, is the
                // only way forward.
                dialog.setCancelable(false);

                TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

                title.setText(R.string.tr_settings_signOut_success);
                msg.setText("");

                ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
                btOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        goNextAction_logout();
                    }
                });

                dialog.show();
            } else {
                Bundle param_res = new Bundle();
                param_res.putString("success", "false");
                FirebaseAnalytics.getInstance(mCallerActivity).logEvent("Logout_error", param_res);
                // On failure the user stays on this screen and is still signed in, and the helper
                // reports the backend error.
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
            }
        }

        /**
         * Revokes the app's permissions with a DELETE on /me/permissions and clears the SDK login
         * in the request callback. fullyInitialize runs first so the SDK can supply the current
         * token. With no token there is nothing to revoke.
         */
        private void disconnectFromFacebook() {

            FacebookSdk.fullyInitialize();
            if (AccessToken.getCurrentAccessToken() == null) {
                return; // already logged out
            }

            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {

                    LoginManager.getInstance().logOut();//logout

                }
            }).executeAsync();
        }

        private void disconnectFromGoogle() {

            // Builds the default sign-in options to get a client, then starts sign-out. The
            // returned task is not awaited, so the backend logout proceeds at once.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient gsc = GoogleSignIn.getClient(getActivity(), gso);
            gsc.signOut();
        }
    }

    /**
     * Expects the old password first and the new one second. setParentDialog must be called before
     * execute, because a successful result dismisses that dialog.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, BackendResult<Void>> {
        ProgressDialog progress;
        Dialog parentDialog;
        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        public void setParentDialog(Dialog dialog) {
            this.parentDialog = dialog;
        }

        @Override
        protected BackendResult<Void> doInBackground(String... passwords) {
            BackendResult<Void> ret = User.changePassword(passwords[0], passwords[1]);
            return ret;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            if(!Util.isActivityAlive(getActivity()) || !isAdded()){
                if(Util.isActivityAlive(mCallerActivity)) {
                    progress.dismiss();
                }
                return;
            }
            progress.dismiss();
            if(result.isOk()) {
                parentDialog.dismiss();
                Toast.makeText(mCallerActivity, R.string.success_change_password, Toast.LENGTH_SHORT).show();
            } else {
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
            }
        }
    }

    /**
     * Type-to-confirm deletion dialog. OK stays disabled until the input equals the keyword
     * exactly, with no trimming or case folding. For example, the keyword plus a trailing space
     * keeps OK disabled.
     */
    private void showUnregisterDialog() {
        final String deletekeyword = getString(R.string.delete_account_check_keyword);
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_unregister);

        TextView msg = (TextView) dialog.findViewById(R.id.dialog_info);

        msg.setText(getString(R.string.unregister_dialog_input_delete, getString(R.string.delete_account_check_keyword)));

        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        final Button dialogButtonOk = (Button) dialog.findViewById(R.id.btOk);
        dialogButtonOk.setEnabled(false);
        final EditText etDeleteValue = dialog.findViewById(R.id.etDelete);
        etDeleteValue.setHint(deletekeyword);
        etDeleteValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(deletekeyword.equals(etDeleteValue.getText().toString())){
                    dialogButtonOk.setEnabled(true);
                }else{
                    dialogButtonOk.setEnabled(false);
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = etDeleteValue.getText().toString();
                // The input is checked again at click time, so deletion starts only when the text
                // still matches the keyword.
                if(data.length() <= 0 || !deletekeyword.equals(data) ) {
                    return;
                }
                // Only a true result shows the success dialog. A false result shows nothing from
                // this listener.
                UserSyncManager.getInstance().runUnregisterTask(mCallerActivity, mUserProfile, new UserSyncManager.OnResultListener() {
                    @Override
                    public void done(boolean result) {
                        if(result) {
                            showDialogSuccessUnregister();
                        }
                    }
                });
                // The input dialog closes right after the request starts, without waiting for its
                // result.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showCannotRegisterDialog() {
        // Built on getActivity with a transparent-background theme, unlike the other
        // dialogs here.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        msg.setVisibility(View.GONE);

        title.setText(getString(R.string.unregister_dialog_beforeDeleteBabyRelation));

        Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
        btOk.setText(getString(R.string.goBack));
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Cannot be cancelled, so OK, which restarts the app at EvvoLin, is the only way out.
     */
    private void showDialogSuccessUnregister() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_onebutton_notice);
        dialog.setCancelable(false);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        title.setText(R.string.unregister_done);
        msg.setText("");

        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction_unRegister();
            }
        });
        dialog.show();
    }

    /**
     * Prefilled with the shown name. Only tvName and isChanged change here, and nothing reaches
     * the backend until back is pressed.
     */
    private void  showDialogForNameChange()
    {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_name_input);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final EditText etName = (EditText) dialog.findViewById(R.id.etName);
        etName.setText(tvName.getText());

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
                mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);

                String name = etName.getText().toString();
                if (name != null) {
                    // Surrounding spaces are dropped, so "  abc  " is stored as "abc", while input
                    // of only spaces becomes empty, shows a toast and leaves the dialog open.
                    name = name.trim();
                }
                if (TextUtils.isEmpty(name)) {
                    String information = getString(R.string.tr_generic_userName);
                    Util.showToastDefaultMessage(getActivity(), information);
                } else {
                    tvName.setText(name);
                    isChanged = true;
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
        mImManager.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Collects the old password and the new one twice, and checks length and match locally before
     * any backend call.
     */
    private void showDialogForPasswordChange()
    {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_password_input);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText etOldPass = (EditText) dialog.findViewById(R.id.etOldPassword);
        final EditText etNewPass = (EditText) dialog.findViewById(R.id.etNewPassword);
        final EditText etNewPassAgain = (EditText) dialog.findViewById(R.id.etNewPasswordAgain);

        etNewPassAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Hides the keyboard once the new password has at least eight characters and the
                // confirmation equals it. For example, "abcdefgh" typed in both fields closes the
                // keyboard. The watcher is attached only to the confirmation field, so later edits
                // to the new-password field do not trigger it.
                if(etNewPass.length() >= 8 && etNewPass.getText().toString().equals(etNewPassAgain.getText().toString())) {
                    mImManager.hideSoftInputFromWindow(etNewPassAgain.getWindowToken(), 0);
                }
            }
        });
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

                // Checks run in a fixed order: old password empty, old password shorter than 8,
                // new password empty, new password shorter than 8, confirmation mismatch. Only the
                // first failure is reported, with a toast, and focus moves to that field.
                if (etOldPass.length() <= 0) {
                    showErrorToast(etOldPass, getResources().getString(R.string.err_password_not_inputed));
                } else if (etOldPass.length() < 8) {
                    showErrorToast(etOldPass, getResources().getString(R.string.err_password_not_enough));
                } else if (etNewPass.length() <= 0) {
                    showErrorToast(etNewPass, getResources().getString(R.string.err_password_not_inputed));
                } else if (etNewPass.length() < 8) {
                    showErrorToast(etNewPass, getResources().getString(R.string.err_password_not_enough));
                } else if (!etNewPassAgain.getText().toString().equals(etNewPass.getText().toString())) {
                    showErrorToast(etNewPassAgain, getResources().getString(R.string.err_password_not_match));
                } else {
                    etOldPass.hasFocus();
                    mImManager.hideSoftInputFromWindow(etOldPass.getWindowToken(), 0);
                    ChangePasswordTask task = new ChangePasswordTask();
                    task.setParentDialog(dialog);
                    task.execute(etOldPass.getText().toString(), etNewPass.getText().toString());
                }
            }
        });

        dialog.show();
        mImManager.showSoftInput(etOldPass, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the message and moves focus to the field that failed.
     */
    private void showErrorToast(View viewFocus, String errMessage) {
        Toast.makeText(mCallerActivity,errMessage, Toast.LENGTH_SHORT).show();
        viewFocus.requestFocus();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The views must all be bound before setDataFromExistUser runs near the end, since it
        // writes to them directly.
        super.onCreateView(inflater, container, savedInstanceState);
        android.view.View v = inflater.inflate(R.layout.fragment_edit_userprofile, container, false);
        // Common 설정
        setupToolbar(v);
        setToolbarSetting();
        setHasOptionsMenu(false);
        BASE_YEAR = getResources().getInteger(R.integer.base_parent_year_before);
        // init view
        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mainContent = v.findViewById(R.id.main_contents);
        // Tapping empty space in the main content moves focus there, away from any focused field.
        mainContent.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                mainContent.requestFocus();
            }
        });

        //User settings
        v.findViewById(R.id.ly_profile_name).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showDialogForNameChange();
            }
        });

        tvName = (TextView) v.findViewById(R.id.tvName);
        ly_email = v.findViewById(R.id.ly_profile_email);
        tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        ly_secondEmail = v.findViewById(R.id.ly_profile_second_email);
        tvSecondEmail = (TextView) v.findViewById(R.id.tvSecondEmail);
        ly_changePassword = v.findViewById(R.id.ly_profile_change_password);
        ly_changePassword.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showDialogForPasswordChange();
            }
        });
        ly_login = v.findViewById(R.id.layout_login);

        tvShortID = v.findViewById(R.id.tvShortId);
        // Loads the short-ID typeface from the app's assets each time the view is created.
        Typeface typeface= Typeface.createFromAsset(mCallerActivity.getApplicationContext().getAssets(), "fonts/Baskerv1.ttf");
        tvShortID.setTypeface(typeface);

        ly_verifyEmail= v.findViewById(R.id.ly_profile_verify_email);
        ly_verifyEmail.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Opens the email-verification screen inside the host ProfileActivity.
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_VERIFY_EMAIL, true, null);
            }
        });

        //logout, unregister
        Button btlogout = v.findViewById(R.id.btLogout);
        btlogout.setOnClickListener(new android.view.View .OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                doLogout();
            }
        });
        Button btUnregister = v.findViewById(R.id.btUnregister);
        btUnregister.setOnClickListener(new android.view.View .OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                doUnregister();
            }
        });

        // Draws the cached profile first so the screen is filled immediately, then starts the
        // backend refresh, which redraws on success.
        setDataFromExistUser();
        doGetUserProfile();

        return v;
    }

    /**
     * Returning false lets default back handling close the screen; with a pending name change and
     * a loaded profile, back is consumed and the save task finishes the activity itself.
     */
    @Override
    public boolean onBack() {
        //UserProfile.. 전부 set해서 넘기도록하고 갱신 요청 하는 것으로...
        if(!isChanged || mUserProfile == null){
            return false;
        }

        // doUpdateUserProfile reads tvName, so a name accepted in the dialog reaches the backend
        // only at this point.
        doUpdateUserProfile();
        return true;//설정값 업데이트
    }
}
