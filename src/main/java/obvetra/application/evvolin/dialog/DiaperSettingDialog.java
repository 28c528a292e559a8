/*
 * Builds a dialog with two rows of three buttons ("pee", "poo", "both"): one row picks the short
 * type and the other picks the long type, and they start as "pee" and "poo". getButtonId and
 * getDiaperType convert between a button's id and its type string. Each click stores the new
 * string and marks the selected button in that row. Callers set the starting types with the
 * chained setters, then call getDialog to build and wire the views. The OK listener reads the
 * results through the getters.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class DiaperSettingDialog {
    public static final String DEFAULT_SHORT_DIAPER_TYPE = "pee";
    public static final String DEFAULT_LONG_DIAPER_TYPE = "poo";
    public static final String TAG = "DiaperSettingDialog";

    private Activity mActivity;
    private Context mContext;
    private Dialog mDialog;
    private ViewGroup mlyShort, mlyLong;
    private Button[] mButtonShort;
    private Button[] mButtonLong;

    private String mDiaperTypeForShort;
    private String mDiaperTypeForLong;

    /**
     * Maps a type string to the id shared by the matching button in both rows; any other string,
     * null included, gives 0.
     */
    private int getButtonId(String type) {
        if ("pee".equals(type)) {
            return R.id.rbPee;
        } else if ("poo".equals(type)) {
            return R.id.rbPoo;
        } else if ("both".equals(type)) {
            return R.id.rbBoth;
        }
        return 0;
    }

    /**
     * Marks only the button whose id matches the type and clears the others, e.g. "both" selects
     * rbBoth alone; exclusivity within a row is kept here through setSelected, not by the buttons
     * themselves.
     */
    private void updateButtonUI(Button[] buttons, String selType) {
        int selectedId = getButtonId(selType);
        for (final Button b : buttons) {
            boolean selected = (b.getId() == selectedId);
            b.setSelected(selected);
        }
    }

    private OnDiaperTypeSelectListener mListener;
    /**
     * elapsedRealtime of the last accepted OK tap, used to drop repeat taps within one second.
     */
    private long mLastClickTime = 0;

    public interface OnDiaperTypeSelectListener {
        void onDiaperTypeSelected(DiaperSettingDialog dialog);
    }

    /**
     * Shared by the three short-row buttons: stores the tapped button's type string, then redraws
     * that row only.
     */
    View.OnClickListener onShortButtonSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            mDiaperTypeForShort = getDiaperType(id);
            updateButtonUI(mButtonShort, mDiaperTypeForShort);
        }
    };

    /**
     * Same as the short-row handler, but updates the long type and the long row.
     */
    View.OnClickListener onLongButtonSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            mDiaperTypeForLong = getDiaperType(id);
            updateButtonUI(mButtonLong, mDiaperTypeForLong);
        }
    };

    public DiaperSettingDialog(Activity a) {
        mActivity = a;
        mContext = a.getApplicationContext();
        // Defaults are set here, so the getters return "pee" and "poo" even if no setter or
        // getDialog call ever happens.
        mDiaperTypeForShort = DEFAULT_SHORT_DIAPER_TYPE;
        mDiaperTypeForLong = DEFAULT_LONG_DIAPER_TYPE;
    }

    /**
     * Does nothing once Util.isActivityAlive reports the activity gone; otherwise it dismisses
     * only a dialog that is showing, so calling it twice, or before getDialog, has no effect.
     */
    public void closeDialog() {
        if (!Util.isActivityAlive(mActivity)) return;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Each call creates a new Dialog and replaces mDialog, so closeDialog then acts only on the
     * latest one; setters called after this do not change the buttons already built.
     */
    public Dialog getDialog() {
        mDialog = new Dialog(mActivity, R.style.ActivityDialog);
        mDialog.setContentView(R.layout.dialog_diaper_setting);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View btn = mDialog.findViewById(R.id.btCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        btn = mDialog.findViewById(R.id.btOk);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap within 1000 ms of the last accepted one is ignored, e.g. taps at 5000 and
                // 5600 ms notify once; the listener runs before closeDialog so it reads the
                // current selections.
                long ct =  SystemClock.elapsedRealtime();
                if (ct - mLastClickTime < 1000L) return;
                mLastClickTime = ct;
                if (mListener != null) mListener.onDiaperTypeSelected(DiaperSettingDialog.this);
                closeDialog();
            }
        });

        // Both rows reuse the ids rbPee/rbPoo/rbBoth, so each lookup goes through the row's own
        // container to get distinct buttons.
        mlyShort = (ViewGroup) mDialog.findViewById(R.id.ly_short);
        mButtonShort = new Button[]{
                (Button) mlyShort.findViewById(R.id.rbPee),
                (Button) mlyShort.findViewById(R.id.rbPoo),
                (Button) mlyShort.findViewById(R.id.rbBoth)
        };
        updateButtonUI(mButtonShort, mDiaperTypeForShort);
        for (final Button b : mButtonShort) {
            b.setOnClickListener(onShortButtonSelected);
        }

        mlyLong = (ViewGroup) mDialog.findViewById(R.id.ly_long);
        mButtonLong = new Button[]{
                (Button) mlyLong.findViewById(R.id.rbPee),
                (Button) mlyLong.findViewById(R.id.rbPoo),
                (Button) mlyLong.findViewById(R.id.rbBoth)
        };
        updateButtonUI(mButtonLong, mDiaperTypeForLong);
        for (final Button b : mButtonLong) {
            b.setOnClickListener(onLongButtonSelected);
        }

        return mDialog;
    }

    public String getSelectedLongType() {
        return mDiaperTypeForLong;
    }

    public String getSelectedShortType() {
        return mDiaperTypeForShort;
    }

    public DiaperSettingDialog setListener(OnDiaperTypeSelectListener listener) {
        mListener = listener;
        return DiaperSettingDialog.this;
    }

    /**
     * Only stores the string; the buttons show it at the next getDialog call.
     */
    public DiaperSettingDialog setLongType(String type) {
        mDiaperTypeForLong = type;
        return DiaperSettingDialog.this;
    }

    public DiaperSettingDialog setShortType(String type) {
        mDiaperTypeForShort = type;
        return DiaperSettingDialog.this;
    }

    /**
     * Same marking as the string overload, for a caller that already has the button id.
     */
    private void updateButtonUI(Button[] buttons, int selId) {
        for (final Button b : buttons) {
            boolean selected = (b.getId() == selId);
            b.setSelected(selected);
        }
    }

    /**
     * Inverse of getButtonId; any other id gives null, which the click handlers would store as the
     * row's type.
     */
    private String getDiaperType(int id) {
        if (id == R.id.rbPee) {
            return "pee";
        } else if (id == R.id.rbPoo) {
            return "poo";
        } else if (id == R.id.rbBoth) {
            return "both";
        }
        return null;
    }
}
