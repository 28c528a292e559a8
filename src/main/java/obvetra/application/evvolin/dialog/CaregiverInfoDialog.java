/*
 * Shows a caregiver's account details in a dialog and hands button taps back to the caller. The
 * Builder gathers the Relation, the parent flag, a title and three callbacks, and build copies
 * them into a new CaregiverInfoDialog. Each show call inflates a fresh Dialog, binds its views
 * into fields and wires the buttons, then runs updateUI, which needs those bound views. Disconnect
 * and change-permission taps share a one-second debounce, and each callback receives the dialog so
 * the caller can dismiss it.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.data.RelationProvider;

public class CaregiverInfoDialog {
    /**
     * Minimum gap between accepted taps on the disconnect and change-permission buttons, compared
     * with differences of elapsedRealtime values.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1 * 1000;   // CLICK intervals 1sec
    public final static String TAG = "CaregiverInfoDialog";

    /**
     * Shared by both action buttons, so a tap on one also blocks the other for the next second.
     */
    private long mLastClickTime = 0;

    private Activity mActivity;
    private Context mContext;

    private Dialog mDialog;
    private String mTitle;
    private boolean mIsParent;
    private Relation mRelation;
    private String mRelationTitle;
    private TextView mtvTitle;
    private TextView mtvDiaryPermissionInfo;
    private TextView mtvParentNotDisconnectInfo;
    private TextView mtvLoginType;
    private TextView mtvEmail;
    private TextView mtvDiaryPermission;
    private ViewGroup mlyEmail;
    private Button mbtClose;
    private ImageButton mibCancel;
    private Button mbtDisconnect;
    private Button mbtChangePermission;
    private CaregiverInfoDialog.OnClickListener mChangePermissionListener;
    private CaregiverInfoDialog.OnClickListener mDisconnectListener;
    private CaregiverInfoDialog.OnClickListener mCancelListener;

    public CaregiverInfoDialog(Activity activity, Relation relation, String title, boolean isParent) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext();

        mRelation = relation;
        mRelationTitle = title;
        mIsParent = isParent;
    }

    /**
     * Fills both the permission title and its explanation text for the given permission value,
     * each resolved through RelationProvider.
     */
    private void updateDiaryPermission(String permission) {
        mtvDiaryPermission.setText(RelationProvider.getDiaryPermissionTitle(mContext, permission));
        mtvDiaryPermissionInfo.setText(RelationProvider.getDiaryPermissionInfoString(mContext, permission));
    }



    /**
     * Styles the login badge for five provider names using exact, case-sensitive matches; any
     * other value, including null, leaves the badge as the freshly inflated layout defines it.
     */
    private void updateLoginType(String type) {
        // google, facebook, naver, apple, email
        if ("facebook".equals(type)) {
            mtvLoginType.setText(mContext.getString(R.string.facebook));
            mtvLoginType.setTextColor(ContextCompat.getColor(mContext, R.color.whiteFixed));
            mtvLoginType.setBackgroundResource(R.drawable.button_facebook_notclickable);
        } else if ("naver".equals(type)) {
            mtvLoginType.setText(mContext.getString(R.string.naver));
            mtvLoginType.setTextColor(ContextCompat.getColor(mContext, R.color.whiteFixed));
            mtvLoginType.setBackgroundResource(R.drawable.button_naver_notclickable);
        } else if ("apple".equals(type)) {
            mtvLoginType.setText(mContext.getString(R.string.apple));
            mtvLoginType.setTextColor(ContextCompat.getColor(mContext, R.color.sign_in_with_apple_button_black));
            mtvLoginType.setBackgroundResource(R.drawable.button_apple_notclickable);
        } else if ("google".equals(type)) {
            mtvLoginType.setText(mContext.getString(R.string.google));
            mtvLoginType.setTextColor(ContextCompat.getColor(mContext, R.color.blackFixed));
            mtvLoginType.setBackgroundResource(R.drawable.button_google_notclickable);
        } else if ("email".equals(type)) {
            mtvLoginType.setText(mContext.getString(R.string.email));
            mtvLoginType.setTextColor(ContextCompat.getColor(mContext, R.color.whiteFixed));
            mtvLoginType.setBackgroundResource(R.drawable.button_email_notclickable);
        }
    }

    /**
     * Must run after show has bound the view fields. A null or empty title keeps the title from
     * the layout.
     */
    private void updateUI() {
        if (!TextUtils.isEmpty(mTitle)) {
            mtvTitle.setText(mTitle);
        }

        // A parent gets the note that they cannot be disconnected and has both action buttons
        // hidden; anyone else gets the reverse.
        if (mIsParent) {
            mtvParentNotDisconnectInfo.setVisibility(View.VISIBLE);
            mbtDisconnect.setVisibility(View.GONE);
            mbtChangePermission.setVisibility(View.GONE);
        } else {
            mtvParentNotDisconnectInfo.setVisibility(View.GONE);
            mbtDisconnect.setVisibility(View.VISIBLE);
            mbtChangePermission.setVisibility(View.VISIBLE);
        }


        // With no relation every detail text is cleared and the login badge is hidden.
        if (mRelation == null) {
            // 사용자 정보가 없을 때
            mtvDiaryPermissionInfo.setText("");
            mtvEmail.setText("");
            mtvLoginType.setVisibility(View.GONE);
            mtvDiaryPermission.setText("");

        } else {
            // Texts are cleared first, so any field the relation leaves empty stays blank.
            mtvDiaryPermissionInfo.setText("");
            mtvEmail.setText("");
            mtvLoginType.setVisibility(View.VISIBLE);
            mtvDiaryPermission.setText("");

            if (!TextUtils.isEmpty(mRelation.getEmail())) {
                mtvEmail.setText(mRelation.getEmail());
            } else {
                // 이메일이 없으면 이메일 항목을 숨긴다
                mlyEmail.setVisibility(View.GONE);
            }

            updateLoginType(mRelation.getAccount_provider());
            // The relation's permission value is looked up through RelationProvider before its
            // labels are shown.
            updateDiaryPermission(RelationProvider.getDiaryPermission(mRelation));
        }
    }

    /**
     * Acts only on the dialog created by the latest show call.
     */
    public void dismiss() {
        // 중지된 액티비티에서 다이얼로그 종료 방지 - 크래쉬 방지코드
        if (!Util.isActivityAlive(mActivity)) return;

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * A non-null cancel listener replaces the default dismiss for both the close button and the X
     * button.
     */
    public void setCancelClickListener(CaregiverInfoDialog.OnClickListener cancelListener) {
        this.mCancelListener = cancelListener;
    }

    public void setChangePermissionListener(CaregiverInfoDialog.OnClickListener changePermissionListener) {
        this.mChangePermissionListener = changePermissionListener;
    }

    public void setDisconnectClickListener(CaregiverInfoDialog.OnClickListener disconnectListener) {
        this.mDisconnectListener = disconnectListener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Creates a new Dialog and rebinds every view field on each call, so dismiss then acts on the
     * newest dialog. Listeners set before this call are the ones the buttons use.
     */
    public Dialog show() {
        mDialog = new Dialog(mActivity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_caregiver_info);

        mtvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
        mtvDiaryPermissionInfo = (TextView) mDialog.findViewById(R.id.tvDiaryPermissionInfo);
        mtvParentNotDisconnectInfo = (TextView) mDialog.findViewById(R.id.tvParentNotDisconnectInfo);
        mtvLoginType = (TextView) mDialog.findViewById(R.id.tvLoginTitle);
        mtvEmail = (TextView) mDialog.findViewById(R.id.tvEmail);
        mtvDiaryPermission = (TextView) mDialog.findViewById(R.id.tvDiaryPermission);
        mlyEmail = (ViewGroup) mDialog.findViewById(R.id.ly_profile_email);

        mbtClose = (Button) mDialog.findViewById(R.id.btClose);
        mbtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a cancel listener set, the dialog stays open unless that listener calls
                // dismiss.
                if (mCancelListener != null) {
                    mCancelListener.onClick(CaregiverInfoDialog.this);
                } else {
                    CaregiverInfoDialog.this.dismiss();
                }
            }
        });

        mibCancel = (ImageButton) mDialog.findViewById(R.id.ibCancel);
        mibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the close button: the listener if set, otherwise a plain
                // dismiss.
                if (mCancelListener != null) {
                    mCancelListener.onClick(CaregiverInfoDialog.this);
                } else {
                    CaregiverInfoDialog.this.dismiss();
                }
            }
        });

        mbtDisconnect = (Button) mDialog.findViewById(R.id.btDisconnect);
        mbtDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SystemClock.elapsedRealtime() : at be based for the time since system boot which include the time spent in sleep
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Without a listener the tap still resets the debounce time but does nothing else,
                // and the dialog stays open.
                if (mDisconnectListener != null) {
                    mDisconnectListener.onClick(CaregiverInfoDialog.this);
                }
            }
        });

        mbtChangePermission = (Button) mDialog.findViewById(R.id.btChangePermission);
        mbtChangePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SystemClock.elapsedRealtime() : at be based for the time since system boot which include the time spent in sleep
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if (mChangePermissionListener != null) {
                    mChangePermissionListener.onClick(CaregiverInfoDialog.this);
                }
            }
        });

        // The views are filled before the dialog appears, so it never shows with blank fields from
        // the layout.
        updateUI();
        mDialog.show();

        return mDialog;
    }

    /**
     * Callback for the dialog's buttons; it receives this wrapper rather than the platform Dialog,
     * so the listener can call dismiss on it.
     */
    public interface OnClickListener {
        void onClick(CaregiverInfoDialog dialog);
    }

    /**
     * Collects settings in any order and applies them only when build runs; a value set after
     * build has no effect on a dialog already built.
     */
    public static class Builder {
        private final Activity activity;
        private Relation relation;
        private String relationTitle;
        private boolean isParent;
        private CaregiverInfoDialog dialog;
        private String title;

        private CaregiverInfoDialog.OnClickListener disconnectListener;
        private CaregiverInfoDialog.OnClickListener cancelClickListener;
        private CaregiverInfoDialog.OnClickListener changePermissionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns a new dialog on each call without storing it, so getDialog and dismiss on the
         * Builder only see the instance created by show.
         */
        public CaregiverInfoDialog build() {
            CaregiverInfoDialog dialog = new CaregiverInfoDialog(activity, relation, relationTitle, isParent);
            dialog.setTitle(title);
            dialog.setDisconnectClickListener(disconnectListener);
            dialog.setChangePermissionListener(changePermissionListener);
            dialog.setCancelClickListener(cancelClickListener);

            return dialog;
        }

        public void dismiss() {
            if (dialog != null) dialog.dismiss();
        }


        public CaregiverInfoDialog getDialog() {
            return dialog;
        }

        public CaregiverInfoDialog.Builder setCancelClickListener(CaregiverInfoDialog.OnClickListener cancelClickListener) {
            this.cancelClickListener = cancelClickListener;
            return this;
        }

        public CaregiverInfoDialog.Builder setCaregiverInfo(Relation relation, String relationTitle, boolean isParent) {
            this.relation = relation;
            this.isParent = isParent;
            this.relationTitle = relationTitle;
            return this;
        }

        public CaregiverInfoDialog.Builder setChangePermissionListener(CaregiverInfoDialog.OnClickListener changePermissionListener) {
            this.changePermissionListener = changePermissionListener;
            return this;
        }

        public CaregiverInfoDialog.Builder setDisconnectClickListener(CaregiverInfoDialog.OnClickListener disconnectListener) {
            this.disconnectListener = disconnectListener;
            return this;
        }

        public CaregiverInfoDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Builds, stores and shows in one step; a later call replaces the stored dialog with a new
         * one.
         */
        public void show() {
            this.dialog = build();
            this.dialog.show();
        }

    }
}
