/*
 * Shows a baby's profile summary and runs one of four confirmation flows, picked by the fragment
 * id from ProfileActivity: creating a baby, joining a baby with an invite code, disconnecting from
 * a baby, or choosing a relation before generating a share code. initData loads the current baby
 * and the profile to show. onCreateView inflates the layout for the id, sets up the toolbar and
 * fills the views. A confirm button starts an AsyncTask that calls the backend off the main thread
 * and refreshes BabyListManager. Its onPostExecute then either finishes the activity or shows the
 * error and re-enables the button. The flows share the view fields and the shared-preference keys
 * "invite_code" and "pref_key_selected_caregiver".
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.BabyListItem;

public class ConfirmBabyFragment extends ProfileFragment {

    private static final String TAG = ConfirmBabyFragment.class.getSimpleName();

    /**
     * Profile shown and submitted by this screen, set in initData; null when the fragment id
     * matches no branch or no current baby exists, and setDataFromBaby then leaves the views at
     * their layout defaults.
     */
    private BabyProfile mBabyProfile;
    /**
     * Currently selected baby from BabyListManager; the disconnect and caregiver flows take their
     * profile, image and relation data from it.
     */
    private BabyListItem mCurrentBaby;

    private ImageView ivPicture;
    private TextView tvName;
    private TextView tvBirthday;
    private ImageView ivGender;
    private TextView tvWeight;
    private TextView tvRelation;
    private Button mBtYes;
    private Button mBtSelectRelation;
    private Button mBtCreateShareCode;

    private String mSelectedInviteRelation;
    private SettingsUtil mSettingsUtil;

    // Fragment ids: 6 = create baby confirm, 7 = invite baby register,
    // 8 = baby disconnect, 14 = invite caregiver select
    private BabyProfile getBabyProfileByFragmentId() {
        // Stays null for any fragment id not listed below, and for the disconnect and caregiver
        // ids when there is no current baby.
        BabyProfile babyProfile = null;
        final int fragmentId = getFragmentId();
        if (fragmentId == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY ||
            fragmentId == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
            // Create and invite share one temporary profile held by ProfileActivity; in the invite
            // flow its id is later sent together with the stored invite code.
            babyProfile = ProfileActivity.getBabyProfileTempForCreateBaby();
        } else if (fragmentId == ProfileActivity.FRAGMENT_DISCONNECT_BABY ||
                   fragmentId == ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER) {
            if (mCurrentBaby != null) {
                // The list item's backend result is converted to a BabyProfile, so the screen
                // renders an existing baby in the same way as a new one.
                babyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
            }
        }
        return babyProfile;
    }

    private File getBabyImageByFragmentId() {
        File file = null;
        final int fragmentId = getFragmentId();
        if (fragmentId == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY ||
                fragmentId == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
            // Creation and invite flows use the temporary image file picked during sign-up; every
            // other id falls through to the else branch, which requires mCurrentBaby to be
            // non-null.
            file = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
        } else {
            file = mCurrentBaby.getDownloadedImageForIcon();
        }
        return file;
    }

    private void setDataFromBaby(View rootView) {
        if (mBabyProfile == null) {
            return;
        }

        File file = getBabyImageByFragmentId();
        // A null or missing file falls back to the default profile icon; both branches crop the
        // image to a circle.
        if (file != null && file.exists()) {
            // The lastModified timestamp is used as the Glide cache signature, so a file rewritten
            // at the same path is loaded fresh instead of showing the old cached bitmap.
            Glide.with(getActivity())
                    .load(file)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(ivPicture);
        } else {
            Glide.with(getActivity())
                    .load(R.drawable.icn_profile_default)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(ivPicture);
        }

        tvName.setText(mBabyProfile.getName());
        ivGender.setImageResource(BabyListItem.getBabySexDrawable(mBabyProfile.getGender()));
        // Birthday and due date are stored as eight-digit year-month-day strings; the parsed Date
        // is rendered as a long day string with year, followed by a localized suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        try {
            // A born baby shows its birthday with the birth suffix; an unborn one shows the due
            // date with the before-birth suffix.
            if (mBabyProfile.isWas_born()) {
                Date date = sdf.parse(mBabyProfile.getBirthday());
                tvBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), date.getTime()) +
                                   mCallerActivity.getResources().getString(R.string.tr_generic_birth));
            } else {
                Date date = sdf.parse(mBabyProfile.getDue_date());
                tvBirthday.setText(EvvoLinUtils.getDayStringLongWithYear(mCallerActivity.getApplicationContext(), date.getTime()) +
                           mCallerActivity.getResources().getString(R.string.tr_generic_before_birth));
            }
        } catch (ParseException e) {
            // On a parse failure the birthday text is left unchanged and only the stack trace is
            // printed.
            e.printStackTrace();
        }

        // Only the confirm and disconnect layouts assign tvWeight and tvRelation, so these null
        // checks cover the caregiver-select view.
        if (tvWeight != null) {
            // Weight appears only when positive; the stored value is converted from its stored
            // unit and paired with the user's current weight unit label inside a formatted
            // resource string.
            if(mBabyProfile.getGrowthDataWeight() > 0) {
                float weightValue = UnitUtils.convertWeightValue(mBabyProfile.getGrowthDataWeight(),
                        mBabyProfile.getGrowthDataWeightUnit());
                tvWeight.setVisibility(View.VISIBLE);
                tvWeight.setText(getString(R.string.growth_report_weight_label) + " : " + getString(R.string.format_float_value_and_unit_d_point_2, weightValue,
                        UnitUtils.getWeightUnit(getContext())));
            }else{
                tvWeight.setVisibility(View.GONE);
            }
        }

        if (tvRelation != null) {
            // Relation key from the profile is translated to display text by BabyListItem and
            // prefixed with the relationship label.
            tvRelation.setText(mCallerActivity.getResources().getString(R.string.tr_generic_relationshipWithMe) +
                " : " + BabyListItem.getRelationForScreen(mCallerActivity, mBabyProfile.getRelation()));
        }
    }

    /**
     * Ids not matched here leave the toolbar title untouched.
     */
    private void setTitleFromFragmentId() {
        final int fragmentId = getFragmentId();
        if (fragmentId == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY ||
                fragmentId == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
            setToolbarTitle(getString(R.string.tr_signUp_babyData_title));
        } else if (fragmentId == ProfileActivity.FRAGMENT_DISCONNECT_BABY) {
            setToolbarTitle(getString(R.string.tr_notification_disconnectTitle));
        } else if (fragmentId == ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER) {
            setToolbarTitle(getString(R.string.tr_profile_generateCodeTitle));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void setToolbarSetting() {

        // The disconnect screen has no up arrow; every other screen gets a back icon that goes
        // through the activity's doOnBackPressed rather than the default back handling.
        if (getFragmentId() == ProfileActivity.FRAGMENT_DISCONNECT_BABY) {
            mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mToolbar.setNavigationIcon(R.drawable.ic_navback);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallerActivity.doOnBackPressed();
                }
            });
        }
    }

    /**
     * mCurrentBaby is assigned before getBabyProfileByFragmentId is called because that method
     * reads it for the disconnect and caregiver ids.
     */
    @Override
    protected void initData() {
        super.initData();

        mSettingsUtil = SettingsUtil.getInstance();
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        mBabyProfile = getBabyProfileByFragmentId();
    }

    /**
     * Each branch assigns its own subset of the view fields; an unknown id yields no view.
     */
    private View getViewFromFragmentId(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int fragmentId = getFragmentId();
        if (fragmentId == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY ||
            fragmentId == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
            return getViewConfirmBaby(inflater, container, savedInstanceState);
        } else if (fragmentId == ProfileActivity.FRAGMENT_DISCONNECT_BABY) {
            return getViewDisconnectBaby(inflater, container, savedInstanceState);
        } else if (fragmentId == ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER) {
            return getViewInviteCaregiverSelect(inflater, container, savedInstanceState);
        }

        return null;
    }

    /**
     * Caregiver selection shows only picture, name, birthday and gender, plus a relation chooser
     * that gates the share-code button.
     */
    private View getViewInviteCaregiverSelect(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_caregiver_select, container, false);

        ivPicture = (ImageView) rootView.findViewById(R.id.ivBabyPicture);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvBirthday = (TextView) rootView.findViewById(R.id.tvBirthday);
        ivGender = (ImageView) rootView.findViewById(R.id.ivGender);

        mBtSelectRelation = (Button) rootView.findViewById(R.id.btSelectRelation);
        mBtSelectRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mCurrentBaby.getMyRelation();
                mCurrentBaby.getBabyProfileResult().getRelations();
                User.getCurrentUserFromCache().get_id();

                // Four fixed relation keys are turned into display strings; the list order defines
                // the dialog item indices used in the click handler.
                final List<String> selecteRels = new ArrayList<>();
                String item = BabyListItem.getRelationForScreen(mCallerActivity, "mom");
                selecteRels.add(item);
                item = BabyListItem.getRelationForScreen(mCallerActivity, "dad");
                selecteRels.add(item);
                item = BabyListItem.getRelationForScreen(mCallerActivity, "family");
                selecteRels.add(item);
                item = BabyListItem.getRelationForScreen(mCallerActivity, "sitter");
                selecteRels.add(item);

                CharSequence[] items = selecteRels.toArray(new CharSequence[selecteRels.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity);
                builder.setTitle(R.string.tr_profile_inviteCaregiverRelationshipWithBaby);
                // A checked item of -1 starts the dialog with nothing selected; which indexes
                // selecteRels, and the display text (not the key) is stored under the preference
                // key.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackendApi.getSharedPreferences().edit().putString("pref_key_selected_caregiver",
                                selecteRels.get(which)).apply();
                        mBtSelectRelation.setText(selecteRels.get(which));
                        // Choosing any relation is the only place that enables the share-code
                        // button.
                        mBtCreateShareCode.setEnabled(true);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        mBtCreateShareCode = (Button) rootView.findViewById(R.id.btCreateShareCode);
        // Disabled until a relation is chosen, so the invite caregiver screen cannot be opened
        // before a relation choice has been stored.
        mBtCreateShareCode.setEnabled(false);
        mBtCreateShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CAREGIVER, true);
            }
        });

        return rootView;
    }

    /**
     * Reuses the profile confirmation layout, changing only the title text and the confirm button
     * label.
     */
    private View getViewDisconnectBaby(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirm_babyprofile, container, false);

        ivPicture = (ImageView) rootView.findViewById(R.id.ivBabyPicture);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvBirthday = (TextView) rootView.findViewById(R.id.tvBirthday);
        ivGender = (ImageView) rootView.findViewById(R.id.ivGender);
        tvWeight = (TextView) rootView.findViewById(R.id.tvWeight);
        tvRelation = (TextView) rootView.findViewById(R.id.tvRelation);
        tvWeight.setVisibility(View.GONE);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tr_notification_disconnect);

        mBtYes = (Button) rootView.findViewById(R.id.btYes);
        mBtYes.setText(R.string.ok);
        mBtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks duplicate disconnect requests;
                // DeleteRelationConfirmTask re-enables it only on failure.
                mBtYes.setEnabled(false);

                final String babyId = mBabyProfile.get_id();
                new DeleteRelationConfirmTask().execute(babyId);
            }
        });

        return rootView;
    }

    /**
     * Create and invite share this layout and button; the task started on click depends on the
     * fragment id at click time.
     */
    private View getViewConfirmBaby(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirm_babyprofile, container, false);

        ivPicture = (ImageView) rootView.findViewById(R.id.ivBabyPicture);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvBirthday = (TextView) rootView.findViewById(R.id.tvBirthday);
        ivGender = (ImageView) rootView.findViewById(R.id.ivGender);
        tvWeight = (TextView) rootView.findViewById(R.id.tvWeight);
        tvRelation = (TextView) rootView.findViewById(R.id.tvRelation);

        mBtYes = (Button) rootView.findViewById(R.id.btYes);
        mBtYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same duplicate-request guard as the disconnect button; both tasks re-enable it
                // when the backend reports an error.
                mBtYes.setEnabled(false);

                if (getFragmentId() == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY) {
                    new CreateBabyInfoTask().execute(mBabyProfile);
                } else if (getFragmentId() == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
                    new InviteRegistTask().execute(mBabyProfile);
                }
            }
        });

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // Views must be inflated first because setDataFromBaby writes into the view fields that
        // these builder methods assign.
        View rootView = getViewFromFragmentId(inflater, container, savedInstanceState);
        setupToolbar(rootView);
        setToolbarSetting();
        setTitleFromFragmentId();

        setDataFromBaby(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the invite code on destroy keeps a code from one invite attempt from being
        // reused by a later one.
        BackendApi.getSharedPreferences().edit().remove("invite_code").apply();
    }

    /**
     * Uploads the temporary baby image if one exists, creates the baby on the backend, logs an
     * analytics event for the outcome and refreshes that baby in BabyListManager.
     */
    private class CreateBabyInfoTask extends AsyncTask<BabyProfile, Void, BackendResult<String>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(ConfirmBabyFragment.this.mCallerActivity);
        }

        @Override
        protected BackendResult<String> doInBackground(BabyProfile... params) {
            BabyProfile bp = params[0];

            File file = getBabyImageByFragmentId();
            // A failed upload does not stop creation; the baby is then created with an empty image
            // array, and the temporary file is deleted after any upload attempt.
            if (file.exists()) {
                BackendResult<Image> uploadResult = ImageApi.uploadBabyImage(file);
                if (uploadResult.isOk()) {
                    Image img = uploadResult.getData();
                    Image[] arr = new Image[1];
                    arr[0] = img;
                    bp.setImages(arr);
                } else {
                    Image[] arr = new Image[0];
                    bp.setImages(arr);
                }

                file.delete();
            } else {
                Image[] arr = new Image[0];
                bp.setImages(arr);
            }

            // On success the result data is the new baby's id, used both for the refresh below and
            // in onPostExecute.
            BackendResult<String> result = Baby.createBabyInfo(bp);
            if (result.isOk()) {
                Bundle params2 = new Bundle();
                params2.putBoolean("success", true);
                FirebaseAnalytics.getInstance(ConfirmBabyFragment.this.mCallerActivity.getApplicationContext()).logEvent("CreateBaby_ok", params2);

                final String babyId = result.getData();
                // The refresh runs here on the background thread, before onPostExecute marks the
                // baby as current on the main thread.
                BabyListManager.getInstance().refreshBaby(babyId, true);
            } else {
                Bundle params3 = new Bundle();
                params3.putBoolean("success", false);
                FirebaseAnalytics.getInstance(ConfirmBabyFragment.this.mCallerActivity.getApplicationContext()).logEvent("CreateBaby_error", params3);
            }

            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<String> result) {
            // The progress dialog is dismissed before either branch so it never stays on screen
            // after the request ends.
            progress.dismiss();

            if (result.isOk()) {
                // success
                String babyId = result.getData();

                // Making the new baby current before finishing lets the activity that receives
                // result 101 see it as the selected baby.
                BabyListManager.getInstance().setCurrentBabyId(babyId);

                goNextAction_createBaby();

                Util.showToast(ConfirmBabyFragment.this.mCallerActivity,
                        ConfirmBabyFragment.this.getResources().getString(R.string.success_create_baby));
            } else {
                // Errors are shown through the shared backend error handler and the button is
                // re-enabled so the user can retry.
                BackendApi.defaultCheckErrorAndToast(ConfirmBabyFragment.this.mCallerActivity, result.getBackendError());
                mBtYes.setEnabled(true);
            }
        }
    }

    /**
     * Registers the temporary profile's baby id together with the stored invite code, then
     * refreshes that baby on success.
     */
    private class InviteRegistTask extends AsyncTask<BabyProfile, Void, BackendResult<Void>> {
        ProgressDialog progress;
        /**
         * Stored in doInBackground so onPostExecute can mark the same baby current; AsyncTask
         * makes this value visible to the main thread.
         */
        String babyId;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(ConfirmBabyFragment.this.mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(BabyProfile... params) {
            BabyProfile bp = params[0];
            this.babyId = bp.get_id();
            // An absent invite code is sent as an empty string rather than stopping the request.
            String inviteCode = BackendApi.getSharedPreferences().getString("invite_code", "");

            BackendResult<Void> result = Baby.registerShareCode(bp.get_id(), inviteCode);
            if (result.isOk()) {
                BabyListManager.getInstance().refreshBaby(this.babyId, true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            progress.dismiss();

            if (result.isOk()) {
                // success

                BabyListManager.getInstance().setCurrentBabyId(babyId);
                goNextAction_inviteBaby();
                Util.showToast(ConfirmBabyFragment.this.mCallerActivity,
                        ConfirmBabyFragment.this.getResources().getString(R.string.success_create_baby));
            } else {
                BackendApi.defaultCheckErrorAndToast(ConfirmBabyFragment.this.mCallerActivity, result.getBackendError());
                // Failure keeps the screen open with the button usable again for another try.
                mBtYes.setEnabled(true);
            }
        }
    };

    /**
     * Clears the older stored baby profile and the temporary creation profile so a later creation
     * flow starts empty, then returns result 101.
     */
    private void goNextAction_createBaby() {
        mSettingsUtil.removeOldVersionBabyProfile(mCallerActivity);
        ProfileActivity.removeBabyProfileTempForCreateBaby(mCallerActivity);

        mCallerActivity.setResult(101);
        mCallerActivity.finish();
    }

    /**
     * Besides the temporary profile, the consumed invite code is cleared here as well as in
     * onDestroy.
     */
    private void goNextAction_inviteBaby() {
        ProfileActivity.removeBabyProfileTempForCreateBaby(mCallerActivity);
        BackendApi.getSharedPreferences().edit().remove("invite_code").apply();

        mCallerActivity.setResult(101);
        mCallerActivity.finish();
    }

    /**
     * Runs the activity's back handling and then finishes it, closing the profile activity after a
     * disconnect.
     */
    private void goNextAction_disconnect_relation() {
        mCallerActivity.doOnBackPressed();
        mCallerActivity.finish();
    }

    /**
     * Removes the user's relation to the given baby; on success the whole baby list is refreshed
     * rather than a single baby, because that baby's entry changes.
     */
    private class DeleteRelationConfirmTask extends AsyncTask<String, Void, BackendResult<Void>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(ConfirmBabyFragment.this.mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... params) {
            String babyId = params[0];
            BackendResult<Void> result = Baby.deleteRelationConfirm(babyId);
            if (result.isOk()) {
                BabyListManager.getInstance().refresh();
            }

            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            progress.dismiss();

            // The success notice cannot be cancelled or dismissed by an outside touch, so its OK
            // button is the only way to leave, and it triggers the disconnect navigation.
            if (result.isOk()) {
                // success

                final Dialog dialog = new Dialog(ConfirmBabyFragment.this.mCallerActivity, R.style.customDialogTheme);
                dialog.setContentView(R.layout.dialog_onebutton_notice);
                dialog.setCancelable(false);

                TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_msg);

                dialog_title.setText(R.string.tr_notification_disconnect);
                // The notice shows only the disconnect title; the message line is hidden.
                dialog_msg.setVisibility(View.GONE);

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // add listener
                ImageButton btnOk = (ImageButton) dialog.findViewById(R.id.btOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        goNextAction_disconnect_relation();
                    }
                });

                dialog.show();
            } else {
                // On failure no notice appears; the error is toasted and the OK button is
                // re-enabled for a retry.
                BackendApi.defaultCheckErrorAndToast(ConfirmBabyFragment.this.mCallerActivity, result.getBackendError());
                mBtYes.setEnabled(true);
            }
        }
    }
}
