/*
 * Lets a user request a password reissue for an email address. The form is prefilled from the
 * cached user profile. The address is checked locally, then ChangePasswordTask calls
 * User.requestToChangePassword off the UI thread. On success a notice dialog is shown, and its OK
 * button leaves the screen through the activity's back path. On failure, general errors go to
 * BackendApi, a missing-email code gets a toast, and anything else gets the default error dialog.
 */
package obvetra.application.evvolin.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.annotation.Nullable;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

public class ReissuePasswordFragment extends ProfileFragment
{
	private static final String TAG = "ReissuePasswordFragment";

	private int fragmentId;
	private EditText etEmail;

	private UserProfile mUserProfile;
	private InputMethodManager mImManager;

	/**
	 * Stores the id under "arg_id", the key that ProfileFragment.initData reads back into
	 * mFragmentId.
	 */
	public static ReissuePasswordFragment newInstance(int id)
	{
		ReissuePasswordFragment f = new ReissuePasswordFragment();

		Bundle args = new Bundle();
		args.putInt("arg_id", id);
		f.setArguments(args);
		return f;
	}

	/**
	 * Runs at the end of onCreateView, after etEmail has been looked up; with no cached user the
	 * field stays empty.
	 */
	private void setDataFromExist() {
		if(mUserProfile!=null)
		{
			etEmail.setText(mUserProfile.getEmail());
		}
	}

	@Override
	protected void initData()
	{
		super.initData();
		// The cached user may be null, for example when nobody is signed in; setDataFromExist
		// handles that case.
		mUserProfile = User.getCurrentUserFromCache();
	}
	
    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		// The super call runs initData, so mUserProfile is loaded before setDataFromExist uses it.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_reissue_password,
				container, false);

        // setupToolbar must run before setToolbarSetting, because the override sets the title
        // through mToolbarTitle.
        setupToolbar(view);
        setToolbarSetting();
		setHasOptionsMenu(false);
		
		mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		final View mainContent = view.findViewById(R.id.main_contents);
		// Tapping the background takes focus away from etEmail, which fires its focus listener and
		// hides the keyboard.
		mainContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainContent.requestFocus();
			}
		});
		

		etEmail = (EditText) view.findViewById(R.id.etEmail);
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Hides the soft keyboard whenever the email field loses focus.
					mImManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
				}
			}
		});
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// The keyboard's Done key first moves focus off the field, which hides the
				// keyboard, and then submits the same way as the Next button.
				case EditorInfo.IME_ACTION_DONE:
					mainContent.requestFocus();
					doReissuePassword();
					return true;
				}
				// Other editor actions return false so the default handling still applies.
				return false;
			}
		});

		final Button next = (Button) view.findViewById(R.id.btNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doReissuePassword();
			}
		});

        setDataFromExist();
		return view;
	}
	
	private void doReissuePassword()
	{
		// overall validation check
		if (etEmail.getText().toString().length() <= 0) {
			// An empty field gets the same invalid-address toast as a malformed one.
			Util.showToast(mCallerActivity, getResources().getString(R.string.err_invalid_email_address));
			return;
		}

		if (Util.isValidEmail(etEmail.getText().toString())==false) {
			Util.showToast(mCallerActivity, getResources().getString(R.string.err_invalid_email_address));
			return;
		}
		
		
		ChangePasswordTask changePwd = new ChangePasswordTask();
		// The address becomes params[0] in doInBackground.
		changePwd.execute(etEmail.getText().toString());
	}

	private class ChangePasswordTask extends AsyncTask<String, Void, BackendResult<Void>> {
		ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			// Shows the progress dialog on the UI thread before the request starts; onPostExecute
			// dismisses it.
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}
		
		@Override
		protected BackendResult<Void> doInBackground(String... params) {
			// Runs on a background thread, so the network call does not block the UI.
			return User.requestToChangePassword(params[0]);
		}
		
		@Override
		protected void onPostExecute(BackendResult<Void> result) {
			// Skip UI work when the fragment is detached, since getActivity() is null then.
			if (!Util.isActivityAlive(getActivity()) || !isAdded()) {
				return;
			}
			progress.dismiss();
			// Success and failure are told apart only by result.isOk().
			if (result.isOk()) {
        		goNextAction();
        	}
        	else {
        		etEmail.requestFocus();
        		BackendError err = result.getBackendError();
        		// If the general handler reports the error as handled, no further message is
        		// shown.
        		if (BackendApi.handleGeneralError(mCallerActivity, err))
        			return;

                Context ctx = getActivity().getApplicationContext();
        		// A "HAS_NO_EMAIL" error code gets a short toast; any other code falls through to
        		// the default error dialog.
        		if ("HAS_NO_EMAIL".equals(err.getCode())) {
        			Util.showToast(mCallerActivity,
								ctx.getResources().getString(R.string.has_no_email),
        					Toast.LENGTH_SHORT);
        		}
        		else {
        			BackendApi.defaultCheckErrorDialog(mCallerActivity, result.getBackendError());
        		}
        	}
		}
	}
	

	
	private void goNextAction() {

		// The dialog is not cancelable, so the OK button is the only way out, and it also leaves
		// the screen.
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_onebutton_notice);
		dialog.setCancelable(false);
		
		TextView tvTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView)dialog.findViewById(R.id.dialog_msg);
		
		tvTitle.setText(R.string.tr_signIn_forgotPasswordAlret_detail);
		// Only the title is used; the message line is hidden.
		tvMsg.setVisibility(View.GONE);

		ImageButton btOk = (ImageButton)dialog.findViewById(R.id.btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                // Closes the reissue screen through the activity's back path once the user has
                // read the notice.
                mCallerActivity.doOnBackPressed();
			}
		});
		
		dialog.show();
	}
	
	@Override
	protected void setToolbarSetting()
	{
		// The super call adds the back arrow and its click handler, then this sets the screen
		// title.
		super.setToolbarSetting();
		setToolbarTitle(getString(R.string.tr_signIn_main_forgetPassword));
	}
}
