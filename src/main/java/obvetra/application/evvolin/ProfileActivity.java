/*
 * Hosts the profile, baby, invitation, account and email screens as fragments in one activity,
 * choosing each screen by the integer ids declared below. The launching intent's EXTRA_FRAGMENT_ID
 * selects the first screen. Screens then switch through fragmentReplace, which builds the fragment
 * with getFragment and passes the id as ARG_ID so one fragment class can serve several screens.
 * Back presses go first to a listener a fragment can register, then to goBack, which pops the back
 * stack or finishes the activity. Image-picker and user-profile results are handled here and then
 * forwarded to a registered fragment listener, while a baby profile being created is kept as Gson
 * JSON in the backend's shared preferences.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evvolin.imagepicker.ImagePicker;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.fragment.BabyProfileFragment;
import obvetra.application.evvolin.fragment.ConfirmBabyFragment;
import obvetra.application.evvolin.fragment.CreateBabyProfileFragment;
import obvetra.application.evvolin.fragment.EditBabyProfileFragment;
import obvetra.application.evvolin.fragment.EditUserProfileFragment;
import obvetra.application.evvolin.fragment.FindAccountFragment;
import obvetra.application.evvolin.fragment.FindAccountResultFragment;
import obvetra.application.evvolin.fragment.InviteFragment;
import obvetra.application.evvolin.fragment.ReissuePasswordFragment;
import obvetra.application.evvolin.fragment.UserProfileFragment;
import obvetra.application.evvolin.fragment.VerifyEmailFragment;
import obvetra.application.evvolin.fragment.WasBornCheckFragment;

public class ProfileActivity extends BaseActivity{

    /**
     * Argument keys set on fragments by getFragment and fragmentReplace; ARG_STRING_OBJECT carries
     * a baby profile as JSON.
     */
    public static final String ARG_ID = "arg_id";
    public static final String ARG_STRING_OBJECT = "arg_baby_profile";
    /**
     * Intent extras read in onCreate and onNewIntent. A missing EXTRA_FRAGMENT_ID falls back to
     * FRAGMENT_USER_PROFILE, and a missing EXTRA_IS_REGIST_MODE falls back to false.
     */
    public static final String EXTRA_FRAGMENT_ID = "extra_fragment_id";
    public static final String EXTRA_IS_REGIST_MODE = "extra_regist_node";

    /**
     * Screen ids accepted by fragmentReplace and getFragment; several map to the same fragment
     * class, which receives the id as ARG_ID.
     */
    public static final int FRAGMENT_USER_PROFILE = 0;
    public static final int FRAGMENT_INVITE_CODE_EXIST = 1;
    public static final int FRAGMENT_INVITE_CODE_INPUT = 2;
    public static final int FRAGMENT_WAS_BORN_CHECK = 3;
    public static final int FRAGMENT_CREATE_BEFORE_BABY = 4;
    public static final int FRAGMENT_CREATE_BABY = 5;
    public static final int FRAGMENT_CREATE_CONFIRM_BABY = 6;
    public static final int FRAGMENT_INVITE_CONFIRM_BABY = 7;
    public static final int FRAGMENT_DISCONNECT_BABY = 8;
    public static final int FRAGMENT_FORGOT_PASSWORD = 9;
    public static final int FRAGMENT_EDIT_BABY_PROFILE = 10;
    public static final int FRAGMENT_BABY_PROFILE = 11;
    public static final int FRAGMENT_INVITE_CAREGIVER = 12;
    public static final int FRAGMENT_EDIT_USER_PROFILE = 13;
    public static final int FRAGMENT_INVITE_SELECT_CAREGIVER = 14;
    public static final int FRAGMENT_FIND_ACCOUNT = 15;
    public static final int FRAGMENT_FIND_ACCOUNT_RESULT = 16;
    public static final int FRAGMENT_VERIFY_EMAIL = 17;
    public static final int FRAGMENT_EDIT_BEFORE_BABY_PROFILE = 18;
    public static final int FRAGMENT_EDIT_CHANGE_BIRTH_BABY_PROFILE = 19;

    public static final String PREF_KEY_INVITE_CODE = "invite_code";

    public static final String TRANSITION_NAME = "profile_picture";
    LinearLayout mFragmentLayout;
    /**
     * Screen id read from the intent; onCreate builds the first fragment from it.
     */
    int mCurrentFragmentIndex;
    /**
     * Set by an OK user-profile result or by a fragment through setNeedUpdateBabyList, and read
     * back through isNeedUpdateBabyList.
     */
    private boolean isUpdateBabyList = false;
    private boolean isRegistMode =false;
    private boolean isFinishAfterUpdateBabyList = false;
    private onBackPressedListener mOnBackPressedListener;
    private String mCurrentPhotoPath;
    private onActivityResultListener mOnActivityResultListener;
    private final String TAG = "ProfileActivity";

    /**
     * Request code whose OK result marks the baby list as needing an update in onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_USER_PROFILE = 300;

    /**
     * Shared-preferences key holding the JSON of a baby profile while it is being created.
     */
    public static final String PREF_KEY_CREATE_BABY_PROFILE = "pref_key_temp_create_baby_profile";

    public ProfileActivity(){
        super();
    }

    /**
     * Returns null when nothing has been stored; otherwise Gson rebuilds a BabyProfile from the
     * saved JSON.
     */
    public static BabyProfile getBabyProfileTempForCreateBaby(){
        SharedPreferences pref = BackendApi.getSharedPreferences();
        String json = pref.getString(PREF_KEY_CREATE_BABY_PROFILE, null);
        if(json==null){
            return null;
        }else{
            Gson gson = new Gson();
            BabyProfile precreateBabyProfile = gson.fromJson(json, BabyProfile.class);
            return precreateBabyProfile;
        }
    }

    /**
     * Serializes the profile with Gson and stores it with apply, which updates the in-memory
     * preferences at once and writes to disk in the background. The JSON is also returned so the
     * caller can pass it on, e.g. to fragmentReplace.
     */
    public static String putBabyProfileTempForCreateBaby(BabyProfile createBabyProfile){
        Gson gson = new Gson();
        String json = gson.toJson(createBabyProfile, BabyProfile.class);
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_CREATE_BABY_PROFILE, json).apply();
        return json;
    }

    /**
     * Clears both parts of an in-progress creation: the stored JSON and the temporary image file
     * from ImageApi.
     */
    public static void removeBabyProfileTempForCreateBaby(Context context){
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_CREATE_BABY_PROFILE).apply();
        ImageApi.removeTempImageFileCreateBaby(context);
    }


    public interface onOptionPressedListener {
        public void optionButtonPressed();
    }
    public interface onBackPressedListener {
        /**
         * Returning true means the fragment handled the back press, so doOnBackPressed goes no
         * further.
         */
        public boolean onBack();
    }
    public interface onActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }

    public void setNeedUpdateBabyList(boolean isNeedUpdate){
        isUpdateBabyList = isNeedUpdate;
    }

    public boolean isNeedUpdateBabyList(){
        return isUpdateBabyList;
    }

    public void needUpdateCurrentBabyInfo() {
        // 更新
        onBabySelected(BabyListManager.getInstance().getCurrentBabyListItem());
    }

    public boolean doOnBackPressed() {
        // The registered listener goes first, and goBack runs only when the listener returns false
        // or none is set. goBack returns true in both of its branches, so this method returns true
        // whenever it reaches goBack.
        boolean isProcessed = false;
        if (mOnBackPressedListener != null) {
            isProcessed = mOnBackPressedListener.onBack();
        }
        if (!isProcessed) {
            isProcessed = goBack();
        }
        return isProcessed;
    }

    @Override
    public void onBackPressed() {
        if (!doOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the extras from getIntent and clears the back stack; this method does not replace
        // the shown fragment itself.
        Intent intentNew = getIntent();
        mCurrentFragmentIndex = intentNew.getIntExtra(EXTRA_FRAGMENT_ID, FRAGMENT_USER_PROFILE);
        isRegistMode = intentNew.getBooleanExtra(EXTRA_IS_REGIST_MODE,false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry
            // at once.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        mFragmentLayout = (LinearLayout) findViewById(R.id.fragment_area);

        Intent intent = this.getIntent();
        mCurrentFragmentIndex = intent.getIntExtra(EXTRA_FRAGMENT_ID,FRAGMENT_USER_PROFILE);
        isRegistMode = intent.getBooleanExtra(EXTRA_IS_REGIST_MODE, false);

        // When the activity is recreated, the fragment manager restores its earlier fragments, so
        // adding the first fragment again would replace the restored one.
        if (savedInstanceState == null) {
            fragmentReplace(mCurrentFragmentIndex,false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 marks results coming back from the image picker.
        final int Image_Magic_Value = 200;

        switch( requestCode ) {
            case Image_Magic_Value:
                if( resultCode == RESULT_OK ){
                    // 画像を選択しました
                    ArrayList<String> path = data.getStringArrayListExtra(ImagePicker.getResultExtra());

                    // Only the first picked path is used, so picking two images keeps just the
                    // first. That file is copied to the temporary image file for baby creation,
                    // then the picked file is deleted.
                    if(path!=null && path.size()>0){
                        String firstPath = path.get(0);
                        File srcFile=new File(firstPath);
                        File destFile = ImageApi.getTempImageFileCreateBaby(this);
                        Util.copyFile(this,srcFile,destFile);
                        // 使い終わったファイルを削除
                        srcFile.delete();
                        mCurrentPhotoPath = null;
                    }

                } else {
                    // キャンセルしました
                }
                break;
            case REQUEST_CODE_FOR_USER_PROFILE:
                if (resultCode == RESULT_OK) {
                    setNeedUpdateBabyList(true);
                }
                break;
        }
        // The listener gets every result, including the two request codes handled above, so a
        // fragment sees those results as well.
        if(mOnActivityResultListener!=null){
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * 子供の情報の編集画面から戻るものを除き、同じActivity同士の切り替えはFragmentで行う。
     * @param newFragmentId
     */
    public void fragmentReplace(int newFragmentId,boolean isPushBackStack){
        // getFragment returns null for any id outside its switch, so newFragmentId must be one it
        // knows.
        Fragment fragment = getFragment(newFragmentId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_area,fragment);
        if(isPushBackStack){
            // Entries pushed here are named "fragId_" plus the id, e.g. "fragId_5" for
            // FRAGMENT_CREATE_BABY, so that screen's entry can later be popped by name.
            String hungryTabFragTag = "fragId"+"_"+newFragmentId;
            transaction.addToBackStack(hungryTabFragTag);
            // commitAllowingStateLoss lets the switch go through even after the activity state has
            // been saved, but the change is lost if the activity is later restored from that
            // state.
            transaction.commitAllowingStateLoss();
        }else{
            transaction.commitAllowingStateLoss();
        }
    }

    public void fragmentReplace(int newFragmentId,boolean isPushBackStack,String babyProfileJsonStr){

        // Works like the two-argument version, but adds the JSON to the fragment's arguments and
        // pushes an unnamed back-stack entry.
        Fragment fragment = getFragment(newFragmentId);
        if(babyProfileJsonStr!=null){
            // getFragment has already set a bundle holding ARG_ID, so the JSON is added beside it.
            Bundle bundle = fragment.getArguments();
            bundle.putString(ProfileActivity.ARG_STRING_OBJECT, babyProfileJsonStr);
            fragment.setArguments(bundle);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_area,fragment);
        if(isPushBackStack){
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }else{
            transaction.commitAllowingStateLoss();
        }
    }


    private Fragment getFragment(int newFragmentId){
        Fragment fragment = null;
        // Each fragment gets a fresh bundle holding its screen id as ARG_ID; ids not listed in the
        // switch return null.
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ID,newFragmentId);
        switch (newFragmentId){
            // Invite-code input, existing invite code and caregiver invitation share
            // InviteFragment, which receives 2, 1 or 12 as ARG_ID.
            case FRAGMENT_INVITE_CODE_INPUT:
            case FRAGMENT_INVITE_CODE_EXIST:
            case FRAGMENT_INVITE_CAREGIVER:
                fragment = new InviteFragment();
                break;
            case FRAGMENT_WAS_BORN_CHECK:
                fragment = new WasBornCheckFragment();
                break;
            case FRAGMENT_CREATE_BEFORE_BABY:
            case FRAGMENT_CREATE_BABY:
                fragment = new CreateBabyProfileFragment();
                break;
            case FRAGMENT_USER_PROFILE:
                fragment = new UserProfileFragment();
                break;
            case FRAGMENT_BABY_PROFILE:
                fragment = new BabyProfileFragment();
                break;
            case FRAGMENT_EDIT_BABY_PROFILE:
            case FRAGMENT_EDIT_BEFORE_BABY_PROFILE:
            case FRAGMENT_EDIT_CHANGE_BIRTH_BABY_PROFILE:
                fragment = new EditBabyProfileFragment();
                break;
            case FRAGMENT_EDIT_USER_PROFILE:
                fragment = new EditUserProfileFragment();
                break;
            // These four screens share ConfirmBabyFragment, each passing its own id as ARG_ID.
            case FRAGMENT_CREATE_CONFIRM_BABY:
            case FRAGMENT_INVITE_CONFIRM_BABY:
            case FRAGMENT_INVITE_SELECT_CAREGIVER:
            case FRAGMENT_DISCONNECT_BABY:
                fragment = new ConfirmBabyFragment();
                break;
            case FRAGMENT_FORGOT_PASSWORD:
                fragment = new ReissuePasswordFragment();
                break;
            case FRAGMENT_FIND_ACCOUNT:
                fragment = new FindAccountFragment();
                break;
            case FRAGMENT_VERIFY_EMAIL:
                fragment = new VerifyEmailFragment();
                break;
            case FRAGMENT_FIND_ACCOUNT_RESULT:
                // The found accounts come from the launching intent under "found_accounts" and are
                // handed to the fragment in its arguments.
                Intent intent = getIntent();
                fragment = new FindAccountResultFragment();
                bundle.putSerializable("found_accounts", intent.getSerializableExtra("found_accounts"));
                break;
        }
        if(fragment!=null) {
            fragment.setArguments(bundle);
        }
        return fragment;


    }

    public boolean goBack(){
        // Pops one back-stack entry, or finishes the activity when the stack is empty, and returns
        // true in both cases. popBackStack is asynchronous, so the previous screen appears only
        // after this returns.
        boolean isFileFinish = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
        return isFileFinish;
    }

    /**
     * Each setter holds one listener and replaces any earlier one; passing null removes it, since
     * both callers check for null.
     */
    public void setOnActivityResultListener(onActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    public void setOnBackPressedListener(onBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }
}
