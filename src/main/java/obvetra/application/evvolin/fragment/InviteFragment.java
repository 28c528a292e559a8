/*
 * Drives the three invite-code screens of the profile flow, choosing a layout by fragment id: a
 * yes/no question about having a code, a screen that creates a code to share for the current baby,
 * and a screen where a received code is entered. onCreateView builds the view through
 * getViewFromFragmentId, then sets the toolbar and the title by the same id. Server calls run in
 * AsyncTask subclasses whose onPostExecute touches fields and views only while the activity is
 * alive and the fragment is attached. The created code's expiry time is shared by the create task,
 * the countdown handler and a per-baby preference. A successfully checked code hands a filled
 * BabyProfile to ProfileActivity before the confirm screen opens.
 */
package obvetra.application.evvolin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyShareCodeCheckResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.BabyListItem;

public class InviteFragment extends ProfileFragment
{
    private static final String TAG = "InviteFragment";

    /**
     * Set only by the code-input layout; doInviteCodeInput and the register task read it, so they
     * apply to that screen alone.
     */
    private EditText etCode;
    /**
     * Set only by the create layout; copy, share and cancel all read the code back from this
     * view's text.
     */
    private TextView tvCode;
    /**
     * Countdown text, first set when the create screen is built and by the create task, then
     * refreshed by mCodeRemainTimerHandler.
     */
    private TextView tvRemain;
    private TextView tvDescription;
    /**
     * Looked up only when a current baby exists; the create task later writes the valid minutes
     * into it.
     */
    private TextView tvDescription2;
    /**
     * Used to hide the soft keyboard when the code field loses focus.
     */
    private InputMethodManager mImManager;

    // timer
    private int duration = 5000;

    /**
     * Creation time in epoch milliseconds, converted from the server's created_at seconds.
     */
    private long mCreateMilli;
    /**
     * Expiry in epoch milliseconds; it stays 0 until a code is created, and getRemainTime reports
     * 0 minutes in that state.
     */
    private long mWillExpiredMilli;
    /**
     * Whole minutes the code stays valid, shown in the second description line.
     */
    private int mValidDurationMin;
    /**
     * Relation read once from preferences on the create screen; kept so that the retry dialog can
     * ask for a new code with the same value.
     */
    private String mWillShareRelation;

    /**
     * Root content view of whichever layout was inflated; the code-input screen moves focus to it
     * to take focus off the code field.
     */
    private View mMainContent;

    /**
     * The baby id lets the task clear that baby's stored expiry afterwards; the code sent for
     * cancelling is the exact text shown, zero padding included.
     */
    private void cancelInviteCode()
    {
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

        new CancelInviteCodeTask(currentBabyId).execute(tvCode.getText().toString());
    }

    /**
     * Puts the displayed code on the clipboard as plain text under a titled label, then confirms
     * with a short toast that names the code.
     */
    private void copyInviteCode()
    {
        String strCode = tvCode.getText().toString();

        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.code_copy_title), strCode));

        Util.showToast(getActivity(), getString(R.string.code_copyed, strCode), Toast.LENGTH_SHORT);
    }

    /**
     * Input shorter than six characters gets a toast and no request; anything longer than that is
     * passed to the server check as typed.
     */
    public void doInviteCodeInput()
    {
        if (etCode.getText().length() < 6)
        {
            Util.showToast(mCallerActivity, getResources().getString(R.string.tr_signUp_inputCode_inputCodeDetail), Toast.LENGTH_SHORT);
        } else
        {
            // When the content view takes focus, etCode loses it and its focus listener hides the
            // keyboard before the progress dialog appears.
            mMainContent.requestFocus();

            new RegisterShareCodeTask().execute(etCode.getText().toString());
        }
    }

    /**
     * Builds the question screen; yes leads to code input and no to the was-born check, both
     * through goNextAction_inviteCode.
     */
    public View getViewInviteCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_invitecode, container, false);

        mMainContent = view.findViewById(R.id.main_contents);

        TextView tvUserSetting = (TextView) mMainContent.findViewById(R.id.tvUserSetting);
        // The user-setting link appears only when there are no babies yet, and it opens the
        // profile activity on its edit-user-profile fragment.
        if (BabyListManager.getInstance().isExistBabies())
        {
            tvUserSetting.setVisibility(View.GONE);
        } else
        {
            tvUserSetting.setVisibility(View.VISIBLE);

            tvUserSetting.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intentProfile = new Intent(getActivity(), ProfileActivity.class);
                    intentProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentProfile.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
                    getActivity().startActivity(intentProfile);
                }
            });
        }

        Button btnYes = (Button) mMainContent.findViewById(R.id.btYes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goNextAction_inviteCode(true);
            }
        });

        Button btnNo = (Button) mMainContent.findViewById(R.id.btNo);
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goNextAction_inviteCode(false);
            }
        });

        return view;
    }

    /**
     * Builds the create screen and, after a short delay, requests a new code for the current baby.
     * The relation comes from a preference that is read and removed here; if it is empty, a
     * blocking dialog sends the user back instead.
     */
    public View getViewInviteCodeCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_invitecode_create, container, false);

        mMainContent = view.findViewById(R.id.main_contents);

        tvCode = (TextView) mMainContent.findViewById(R.id.tvCode);

        tvRemain = (TextView) mMainContent.findViewById(R.id.tvRemain);
        // Before a code exists mWillExpiredMilli is 0, so this first shows 0 minutes until the
        // create task writes the real value.
        tvRemain.setText(getResources().getString(R.string.tr_profile_generateCodeExpirationTime, getRemainTime()));

        BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        // With no current baby both description views stay unassigned; tvDescription2 is written
        // again by the create task.
        if (babyListItem != null)
        {
            tvDescription = (TextView) mMainContent.findViewById(R.id.tvDescription);
            tvDescription2 = (TextView) mMainContent.findViewById(R.id.tvDescription2);

            tvDescription.setText(getString(R.string.tr_profile_generateCodeDescription, babyListItem.getBabyName()));
            tvDescription2.setText(getString(R.string.tr_profile_generateCodeDescription_2, "**"));
        }

        Button btCopy = (Button) mMainContent.findViewById(R.id.btCopy);
        btCopy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                copyInviteCode();
            }
        });

        Button btCancel = (Button) mMainContent.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancelInviteCode();
            }
        });

        String relation = BackendApi.getSharedPreferences().getString("pref_key_selected_caregiver", null);

        // An empty result from this conversion counts as a missing relation below.
        relation = BabyListItem.getRelationTypeFromScreen(mCallerActivity, relation);

        // Removed right after reading, so a later visit to this screen finds a relation only if
        // one has been stored again.
        BackendApi.getSharedPreferences().edit().remove("pref_key_selected_caregiver").apply();

        mWillShareRelation = relation;
        if (!TextUtils.isEmpty(relation))
        {
            // The request starts 700 ms later, so the runnable checks again that the activity is
            // alive and the fragment attached, since either may have changed during the wait.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Util.isActivityAlive(mCallerActivity) && !isDetached())
                    {
                        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

                        new CreateShareCodeTask(currentBabyId).execute(mWillShareRelation);
                    }
                }
            }, 700);
        } else
        {
            showDialogMissingWillShareRelation();
        }

        // Marks the caller's baby list as needing a refresh.
        mCallerActivity.setNeedUpdateBabyList(true);

        return view;
    }

    /**
     * Builds the entry screen: tapping the background or leaving the field hides the keyboard, and
     * both the keyboard's Done action and the Next button submit through doInviteCodeInput.
     */
    public View getViewInviteCodeInput(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_invitecode_input, container, false);
        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mMainContent = view.findViewById(R.id.main_contents);
        // Tapping the background moves focus there, which takes it off etCode and so hides the
        // keyboard through the focus listener below.
        mMainContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mMainContent.requestFocus();

            }
        });

        etCode = (EditText) view.findViewById(R.id.etCode);

        etCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    mImManager.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
                }
            }
        });

        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returning true only for Done consumes that action; every other action keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    doInviteCodeInput();

                    return true;
                }

                return false;
            }
        });

        Button btnNext = (Button) view.findViewById(R.id.btNext);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doInviteCodeInput();
            }
        });

        return view;
    }

    /**
     * Runs after a successful cancel; the dialog's OK button then finishes the activity.
     */
    public void goNextAction_cancelInviteCode()
    {
        showDialogSuccessCancelInviteCode();
    }

    /**
     * Yes opens the code-entry fragment and no opens the was-born check; both replace the current
     * fragment with the flag set to true.
     */
    public void goNextAction_inviteCode(boolean isYes)
    {
        if (isYes)
            mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CODE_INPUT, true);
        else
            mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_WAS_BORN_CHECK, true);
    }

    public void goNextAction_invitecodeInput()
    {
        mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY, true);
    }

    /**
     * On the create screen, back opens the baby profile activity. On the question screen with no
     * babies it returns true with no other action, in line with the up arrow that
     * setToolbarSetting hides there. Every other case returns false.
     */
    @Override
    public boolean onBack()
    {
        if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CAREGIVER)
        {
            Util.showBabyProfileActivity(getActivity());
            return true;
        } else if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CODE_EXIST)
        {
            if (!BabyListManager.getInstance().isExistBabies())
                return true;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Only the create screen inflates the share menu; every other screen inflates the
        // menu_none resource.
        if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CAREGIVER)
        {
            inflater.inflate(R.menu.invitecode_create_menu, menu);
        } else
        {
            inflater.inflate(R.menu.menu_none, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setupToolbar runs before setToolbarSetting and setTitleFromFragmentId, which both work
        // on the toolbar of the view just built.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getViewFromFragmentId(inflater, container, savedInstanceState);

        setupToolbar(view);

        setToolbarSetting();

        setTitleFromFragmentId();

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Drops pending countdown messages, so the handler no longer updates tvRemain once the
        // fragment is destroyed.
        mCodeRemainTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The share item sends the displayed code through a chooser; every other item goes to
            // the superclass.
            case R.id.ID_SHARE:
                shareInviteCode();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void optionButtonPressed()
    {
        if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CAREGIVER)
        {
            shareInviteCode();
        }
    }

    /**
     * Fragment ids outside the three invite screens leave the result null.
     */
    private View getViewFromFragmentId(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v_return = null;
        switch (getFragmentId())
        {
            case ProfileActivity.FRAGMENT_INVITE_CODE_EXIST:
                v_return = getViewInviteCode(inflater, container, savedInstanceState);
                break;

            case ProfileActivity.FRAGMENT_INVITE_CAREGIVER:
                v_return = getViewInviteCodeCreate(inflater, container, savedInstanceState);
                break;

            case ProfileActivity.FRAGMENT_INVITE_CODE_INPUT:
                v_return = getViewInviteCodeInput(inflater, container, savedInstanceState);
                break;
        }
        return v_return;
    }

    /**
     * Sets the toolbar title for the three invite screens; the method always returns null.
     */
    private View setTitleFromFragmentId()
    {
        switch (getFragmentId())
        {
            case ProfileActivity.FRAGMENT_INVITE_CODE_EXIST:
                setToolbarTitle(getString(R.string.tr_signUp_checkCode_title));
                break;

            case ProfileActivity.FRAGMENT_INVITE_CAREGIVER:
                setToolbarTitle(getString(R.string.tr_profile_generateCodeTitle));
                break;

            case ProfileActivity.FRAGMENT_INVITE_CODE_INPUT:
                setToolbarTitle(getString(R.string.tr_signUp_inputCode_title));
                break;
        }
        return null;
    }

    /**
     * The up arrow is hidden only on the question screen while the baby list is null or empty.
     * Otherwise the navigation icon runs the activity's back handling, and only the create screen
     * turns on its options menu.
     */
    @Override
    protected void setToolbarSetting()
    {
        boolean isNoBack = false;

        if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CODE_EXIST)
        {
            BabyListManager babyListManager = BabyListManager.getInstance();
            if (babyListManager.getBabyListItems() == null || babyListManager.getBabyListItems().size() < 1)
                isNoBack = true;
        }

        if (isNoBack)
        {
            mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else
        {
            mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_navback);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallerActivity.doOnBackPressed();
                }
            });

            if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CAREGIVER)
                setHasOptionsMenu(true);
            else
                setHasOptionsMenu(false);
        }
    }

    /**
     * Builds a plain-text message from the current baby's name and the displayed code and offers
     * it through a system chooser.
     */
    public void shareInviteCode()
    {
        BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();

        String message = getResources().getString(R.string.code_share_message, babyListItem.getBabyName(), tvCode.getText());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.code_share_dialog_title)));
    }

    /**
     * Clears this baby's stored expiry after its code is cancelled; the key is built the same way
     * as in saveToPrefInviteCodeExpireTime.
     */
    private void removeToPrefInviteCodeExpireTime(String babyId)
    {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        if (sharedPref.contains("pref_key_expire_time_of_invite_code_by_baby_id_" + babyId))
        {
            sharedPref.edit().remove("pref_key_expire_time_of_invite_code_by_baby_id_" + babyId).apply();
        }
    }

    /**
     * The key includes the baby id, so each baby keeps its own expiry time in "evvolin_pref".
     */
    private void saveToPrefInviteCodeExpireTime(String babyId, long expireMilli)
    {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("pref_key_expire_time_of_invite_code_by_baby_id_" + babyId, expireMilli);
        editor.apply();
    }

    /**
     * Turns the milliseconds left until expiry into whole minutes, rounding down and clamping past
     * times to 0. For example, 659999 ms left gives 659 s and then 10 minutes, while 59000 ms left
     * gives 0.
     */
    private int getRemainTime()
    {
        if (mWillExpiredMilli != 0)
        {
            int remainTime = (int) (mWillExpiredMilli - System.currentTimeMillis()) / 1000 / 60;

            return remainTime >= 0 ? remainTime : 0;
        }
        return 0;
    }

    // timer
    Handler mCodeRemainTimerHandler = new Handler()
    {
        // Each message redraws the remaining minutes and schedules the next tick duration ms
        // later, so the text refreshes every five seconds. Once fewer than 60 seconds remain, the
        // rounded value is 0, the expired text is shown and no further tick is scheduled.
        public void handleMessage(Message msg)
        {

            int remainTime = getRemainTime();
            if (remainTime <= 0)
            {
                tvRemain.setText(R.string.code_expired);
            } else
            {
                tvRemain.setText(getResources().getString(R.string.tr_profile_generateCodeExpirationTime, remainTime));

                mCodeRemainTimerHandler.sendEmptyMessageDelayed(0, duration);
            }
        }
    };

    /**
     * The notice shows a title only; OK dismisses it and finishes the caller activity.
     */
    private void showDialogSuccessCancelInviteCode()
    {
        final Dialog alertDialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        alertDialog.setContentView(R.layout.dialog_onebutton_notice);

        TextView tvTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
        TextView tvMessage = (TextView) alertDialog.findViewById(R.id.dialog_msg);

        tvTitle.setText(getResources().getString(R.string.canceled));
        tvMessage.setVisibility(View.GONE);

        ImageButton btOk = (ImageButton) alertDialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();

                mCallerActivity.finish();
            }
        });

        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK, which dismisses it and runs the
     * activity's back handling.
     */
    private void showDialogMissingWillShareRelation()
    {
        final Dialog alertDialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        alertDialog.setContentView(R.layout.dialog_onebutton_notice);
        alertDialog.setCancelable(false);

        TextView tvTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
        TextView tvMessage = (TextView) alertDialog.findViewById(R.id.dialog_msg);

        tvTitle.setText(getResources().getString(R.string.error_code_share_missing_relation));
        tvMessage.setVisibility(View.GONE);

        ImageButton btOk = (ImageButton) alertDialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();

                mCallerActivity.doOnBackPressed();
            }
        });

        alertDialog.show();
    }

    /**
     * Requests a new share code for the baby id given at construction, with the relation as the
     * single execute argument.
     */
    private class CreateShareCodeTask extends AsyncTask<String, Void, BackendResult<BabyShareCodeResult>>
    {
        ProgressDialog progress;
        String currentBabyId;

        public CreateShareCodeTask(String currentBabyId)
        {
            this.currentBabyId = currentBabyId;
        }

        @Override
        protected void onPreExecute()
        {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<BabyShareCodeResult> doInBackground(String... relation)
        {
            return Baby.createShareCode(currentBabyId, relation[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<BabyShareCodeResult> result)
        {
            // If the activity has died or the fragment has detached in the meantime, nothing is
            // touched, not even the progress dialog.
            if (!Util.isActivityAlive(mCallerActivity) || isDetached())
            {
                return;
            }
            progress.dismiss();

            if (result.isOk())
            {
                BabyShareCodeResult shareCodeResult = result.getData();

                // Both server values are in seconds. For example, created_at 1000 and a period of
                // 1800 s give mCreateMilli 1000000, 30 valid minutes and mWillExpiredMilli
                // 2800000; a period of 1799 s truncates to 29 minutes.
                mCreateMilli = (long) (shareCodeResult.getCreated_at()) * 1000;
                mValidDurationMin = (int) ((double) shareCodeResult.getValid_period_in_sec() / 60.0);
                mWillExpiredMilli = mCreateMilli + (long) (1000.0 * (double) shareCodeResult.getValid_period_in_sec());

                // %06d pads to six digits, so 4213 is shown as 004213, and this text is what copy,
                // share and cancel later read.
                tvCode.setText(String.format("%06d", shareCodeResult.getCode()));
                tvDescription2.setText(getString(R.string.tr_profile_generateCodeDescription_2, String.valueOf(mValidDurationMin)));

                // timer
                tvRemain.setText(getResources().getString(R.string.tr_profile_generateCodeExpirationTime, getRemainTime()));

                // Starts the countdown; the first tick comes duration ms after the text set just
                // above.
                mCodeRemainTimerHandler.sendEmptyMessageDelayed(0, duration);

                // Stores the expiry under this baby's id, so each baby keeps its own value.
                saveToPrefInviteCodeExpireTime(currentBabyId, mWillExpiredMilli);
            } else
            {
                // Errors that the general handler does not take get a blocking retry dialog:
                // cancel goes back, and retry starts a new task for the same baby id and
                // mWillShareRelation.
                if (!BackendApi.handleGeneralError(mCallerActivity, result.getBackendError()))
                {
                    final Dialog alertDialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
                    alertDialog.setContentView(R.layout.dialog_twobutton_warning);
                    alertDialog.setCancelable(false);

                    TextView tvTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
                    TextView tvMessage = (TextView) alertDialog.findViewById(R.id.dialog_msg);

                    tvTitle.setText("");
                    tvMessage.setText(R.string.code_create_error_retry);

                    ImageButton btCancel = (ImageButton) alertDialog.findViewById(R.id.btCancel);
                    ImageButton btOkRetry = (ImageButton) alertDialog.findViewById(R.id.btOk);

                    btCancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();

                            mCallerActivity.doOnBackPressed();
                        }
                    });

                    btOkRetry.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();

                            new CreateShareCodeTask(currentBabyId).execute(mWillShareRelation);
                        }
                    });

                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Checks an entered code and, when it is accepted, prepares the profile and image used to add
     * the shared baby in the following steps.
     */
    private class RegisterShareCodeTask extends AsyncTask<String, Void, BackendResult<BabyShareCodeCheckResult>>
    {
        ProgressDialog progress;
        File downloadImageFile = null;

        @Override
        protected void onPreExecute()
        {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<BabyShareCodeCheckResult> doInBackground(String... param)
        {
            BackendResult<BabyShareCodeCheckResult> backendResult = Baby.checkShareCode(param[0]);

            // Only after the code is accepted is the first image fetched in small size; a failed
            // download leaves downloadImageFile null and does not fail the returned result.
            if (backendResult.isOk())
            {
                Image[] images = backendResult.getData().getImages();

                if (images != null && images.length > 0)
                {
                    BackendResult<File> backendDownloadResult = ImageApi.downloadBabyProfileImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);

                    if (backendDownloadResult.isOk())
                    {
                        downloadImageFile = backendDownloadResult.getData();
                    }
                }
            }

            return backendResult;
        }

        @Override
        protected void onPostExecute(BackendResult<BabyShareCodeCheckResult> result)
        {
            if (!Util.isActivityAlive(mCallerActivity) || isDetached())
            {
                return;
            }
            progress.dismiss();

            if (result.isOk())
            {
                BabyShareCodeCheckResult shareCodeResult = result.getData();

                // Copies the checked baby's fields into a BabyProfile stored by ProfileActivity
                // for the confirm step, and the entered code is kept under invite_code next to it.
                BabyProfile babyProfile = new BabyProfile();
                babyProfile.set_id(shareCodeResult.get_id());
                babyProfile.setName(shareCodeResult.getName());
                babyProfile.setBirthday(shareCodeResult.getBirthday());
                babyProfile.setDue_date(shareCodeResult.getDue_date());
                babyProfile.setHuman_race(shareCodeResult.getHuman_race());
                babyProfile.setWas_born(shareCodeResult.isWas_born());
                babyProfile.setTz(shareCodeResult.getTz());
                babyProfile.setImages(shareCodeResult.getImages());
                babyProfile.setRelation(shareCodeResult.getRelation());

                ProfileActivity.putBabyProfileTempForCreateBaby(babyProfile);
                BackendApi.getSharedPreferences().edit().putString("invite_code", etCode.getText().toString()).apply();

                // The downloaded image is copied into the temporary file used when a baby is
                // created; without an image nothing is copied.
                if (downloadImageFile != null)
                {
                    File bitmapTempFile = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
                    Util.copyFile(mCallerActivity, downloadImageFile, bitmapTempFile);
                }

                goNextAction_invitecodeInput();
            } else
            {
                // Known codes get their own messages, with CODE_INVALID and CODE_TRY_LIMIT sharing
                // one. Any other code shows the generic text for the error, plus the code on a new
                // line when it is not empty.
                String errorDetail = result.getBackendError().getCode();

                if (!BackendApi.handleGeneralError(mCallerActivity, result.getBackendError()))
                {
                    if ("CODE_INVALID".equals(errorDetail) || "CODE_TRY_LIMIT".equals(errorDetail))
                    {
                        Util.showErrorDefaultDialog(mCallerActivity, errorDetail, getResources().getString(R.string.tr_signUp_invaildCodeDetail));
                    } else if ("CODE_EXPIRED".equals(errorDetail))
                    {
                        Util.showErrorDefaultDialog(mCallerActivity, errorDetail, getResources().getString(R.string.tr_signUp_expiredCodeDetail));
                    } else if ("CODE_RETRY_WARNING".equals(errorDetail))
                    {
                        Util.showErrorDefaultDialog(mCallerActivity, errorDetail, getResources().getString(R.string.tr_signUp_retryWarningCodeDetail));
                    } else if ("CANNOT_INVITE_FOR_ONESELF".equals(errorDetail))
                    {
                        Util.showErrorDefaultDialog(mCallerActivity, errorDetail, getResources().getString(R.string.tr_signUp_cannotInviteOneselfDetail));
                    } else
                    {
                        String errorMsg = result.getBackendError().getStringFromErrorCode(getContext());
                        errorMsg += TextUtils.isEmpty(errorDetail) ? "" : ("\n" + errorDetail);

                        Util.showErrorDefaultDialog(mCallerActivity, errorDetail, errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Cancels the displayed code on the server, then shows the canceled dialog if that worked.
     */
    private class CancelInviteCodeTask extends AsyncTask<String, Void, BackendResult<Void>>
    {
        ProgressDialog progress;
        String currentBabyId;

        public CancelInviteCodeTask(String currentBabyId)
        {
            this.currentBabyId = currentBabyId;
        }

        @Override
        protected void onPreExecute()
        {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... code)
        {
            // The code is the displayed text, zero padding included.
            return Baby.cancelInviteCode(code[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result)
        {
            if (!Util.isActivityAlive(mCallerActivity) || isDetached())
            {
                return;
            }
            progress.dismiss();

            if (result.isOk())
            {
                removeToPrefInviteCodeExpireTime(currentBabyId);
            }
            else
            {
                // A failed cancel keeps the screen and the code, and says why.
                BackendApi.defaultCheckErrorDialog(mCallerActivity, result.getBackendError());
                return;
            }

            // The "canceled" dialog and the finish follow a successful request, which also removes
            // the stored expiry time for this baby.
            goNextAction_cancelInviteCode();
        }
    }
}
