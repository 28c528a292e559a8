/*
 * Shows a modal list of strings where one row carries a checked radio button, with an optional
 * title, two text lines and confirm/cancel buttons. Setters store values in fields, and updateUI
 * copies them into views only after show() has inflated the dialog, so values set before show()
 * appear when it runs. The adapter holds the items and the selected index; tapping a row moves the
 * selection and then tells the item listener. The Builder collects the same settings, build()
 * applies them to a new instance, and the Builder's show() also keeps that instance for getDialog
 * and dismiss.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class SingleChoiceDialog {
    public static final String TAG = "SingleChoiceDialog";
    private long mLastClickTime = 0;
    /**
     * A negative value means no override; getView applies a value >= 0 as top and bottom padding,
     * truncated by the int cast, so 12.7f becomes 12 px.
     */
    private float mItemPaddingPx = -1.0f;
    private String mTitle;
    private String mConfirmButtonTitle;
    private String mCancelButtonTitle;
    private SingleChoiceDialog.SingleChoiceListViewAdapter mAdapter;
    private ListView mListView;
    private Activity mActivity;
    private Context mContext;
    private Dialog mDialog;
    private TextView mtvButtonCancel;
    private OnClickListener mCancelClickListener;
    private View.OnClickListener mConfirmListener;
    private TextView mtvButtonOk;
    private String mContent1;
    private String mContent2;
    private TextView mtvContent1;
    private TextView mtvContent2;
    private TextView mtvTitle;
    private OnListItemClickListener mListItemClickListener;
    private OnClickListener mConfirmClickListener;

    /**
     * listItem must be non-null because setList iterates it with for-each, which throws
     * NullPointerException on null. A null adapter is replaced by a fresh default one.
     */
    public SingleChoiceDialog(Activity activity, SingleChoiceDialog.SingleChoiceListViewAdapter adapter, String[] listItem, SingleChoiceDialog.OnListItemClickListener listener) {
        mActivity = activity;
        mContext = activity.getApplicationContext();

        this.mListItemClickListener = listener;
        if (adapter == null) {
            this.mAdapter = new SingleChoiceListViewAdapter();
        } else {
            this.mAdapter = adapter;
        }

        this.mAdapter.setList(listItem);
    }

    /**
     * Does nothing until show() has set mDialog and the view fields. Each content line is hidden
     * when empty or null and shown otherwise, while title and button labels keep their layout text
     * when empty.
     */
    private void updateUI() {
        if (mDialog != null) {
            if (!TextUtils.isEmpty(mTitle)) {
                mtvTitle.setText(mTitle);
            }
            if (!TextUtils.isEmpty(mContent1)) {
                mtvContent1.setVisibility(View.VISIBLE);
                mtvContent1.setText(mContent1);
            } else {
                mtvContent1.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mContent2)) {
                mtvContent2.setVisibility(View.VISIBLE);
                mtvContent2.setText(mContent2);
            } else {
                mtvContent2.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mConfirmButtonTitle)) {
                mtvButtonOk.setText(mConfirmButtonTitle);
            }
            if (!TextUtils.isEmpty(mCancelButtonTitle)) {
                mtvButtonCancel.setText(mCancelButtonTitle);
            }
        }
    }

    public void dismiss() {
        // Returns without dismissing when Util.isActivityAlive reports false for the stored
        // activity.
        if (!Util.isActivityAlive(mActivity)) return;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Starts at 0 unless set; tapping a row updates it, so after the user taps the third row this
     * returns 2.
     */
    public int getSelectedIndex() {
        return mAdapter.getSelectedIndex();
    }

    public void setCancelClickListener(OnClickListener mCancelListener) {
        this.mCancelClickListener = mCancelListener;
    }

    public void setConfirmButtonTitle(String title) {
        this.mConfirmButtonTitle = title;
        updateUI();
    }

    public void setConfirmClickListener(OnClickListener mConfirmListener) {
        this.mConfirmClickListener = mConfirmListener;
    }

    public void setContents(String content1, String content2) {
        mContent1 = content1;
        mContent2 = content2;
        updateUI();
    }

    public void setItemPadding(float paddingHeightPx) {
        this.mItemPaddingPx = paddingHeightPx;
    }

    /**
     * The index is not checked against the item count; with -1 no row is checked, because no
     * position equals it.
     */
    public void setSelectedIndex(int selectedIndex) {
        mAdapter.setSelectedIndex(selectedIndex);
    }

    public void setTitle(String title) {
        mTitle = title;
        updateUI();
    }

    /**
     * Each call creates a new Dialog and rebinds every view field, then updateUI pushes the stored
     * texts before the window appears.
     */
    public Dialog show() {
        mDialog = new Dialog(mActivity, R.style.customDialogTheme);
        mDialog.setContentView(R.layout.dialog_single_choice);
        mtvTitle = mDialog.findViewById(R.id.tvTitle);
        mtvContent1 = mDialog.findViewById(R.id.tvContent1);
        mtvContent2 = mDialog.findViewById(R.id.tvContent2);
        mListView = mDialog.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored before the listener runs, so getSelectedIndex inside
                // onItemSelected already returns the tapped position.
                mAdapter.setSelectedIndex(position);
                if (mListItemClickListener != null) {
                    mListItemClickListener.onItemSelected(SingleChoiceDialog.this, position);
                }
            }
        });

        mListView.setAdapter(mAdapter);

        mtvButtonOk = mDialog.findViewById(R.id.btOk);
        mtvButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set, closing the dialog is up to it; without one the press
                // only dismisses.
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick(SingleChoiceDialog.this);
                } else {
                    mDialog.dismiss();
                }
            }
        });
        mtvButtonCancel = mDialog.findViewById(R.id.btCancel);
        mtvButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(SingleChoiceDialog.this);
                } else {
                    // Same rule as confirm: a cancel listener takes over dismissal.
                    mDialog.dismiss();
                }
            }
        });

        updateUI();
        mDialog.show();

        return mDialog;
    }

    public interface OnClickListener {
        void onClick(SingleChoiceDialog dialog);
    }

    public interface OnListItemClickListener {
        void onItemSelected(SingleChoiceDialog dialog, int position);
    }

    public static class Builder {

        private final Activity activity;
        private SingleChoiceDialog dialog;
        private String[] items;
        private int currentSelectedIndex;
        private String title;
        private SingleChoiceListViewAdapter adapter;
        private String infoTop;
        private String infoBottom;
        private OnClickListener cancelClickListener;
        private OnClickListener confirmClickListener;
        private OnListItemClickListener listItemClickListener;
        private float itemPadding;
        private String confirmButtonTitle;
        private String cancelButtonTitle;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public SingleChoiceDialog build() {
            // The setters below run before any show(), so their updateUI calls have no effect yet.
            // itemPadding defaults to 0.0f, which passes the >= 0 check, so dialogs built here get
            // 0 px item padding unless setItemPadding was called; currentSelectedIndex defaults to
            // 0.
            SingleChoiceDialog dialog = new SingleChoiceDialog(activity, adapter, items, listItemClickListener);
            dialog.setItemPadding(itemPadding);
            dialog.setSelectedIndex(currentSelectedIndex);
            dialog.setTitle(title);
            dialog.setContents(infoTop, infoBottom);
            dialog.setConfirmButtonTitle(confirmButtonTitle);
            dialog.setConfirmClickListener(confirmClickListener);
            dialog.setCancelClickListener(cancelClickListener);
            // There is no public setter for the cancel label, so it is assigned directly; updateUI
            // reads it when show() runs.
            dialog.mCancelButtonTitle = cancelButtonTitle;
            return dialog;
        }

        /**
         * Acts only on an instance kept by show(); a dialog obtained from build() alone is not
         * tracked here.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public SingleChoiceDialog getDialog() {
            return dialog;
        }

        public Builder setAdapter(SingleChoiceListViewAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setCancelButton(String title, OnClickListener listener) {
            this.cancelButtonTitle = title;
            this.cancelClickListener = listener;
            return this;
        }

        public Builder setConfirmButton(String title, OnClickListener listener) {
            this.confirmButtonTitle = title;
            this.confirmClickListener = listener;
            return this;
        }

        public Builder setContentForBottom(String content) {
            this.infoBottom = content;
            return this;
        }

        public Builder setContentForTop(String content) {
            this.infoTop = content;
            return this;
        }

        public Builder setItemPadding(float heightPx) {
            this.itemPadding = heightPx;
            return this;
        }

        /**
         * items must be non-null before build(), since the dialog constructor iterates them.
         */
        public Builder setSingleChoiceItems(String[] items, int currentSelectedIndex, OnListItemClickListener listener) {
            this.items = items;
            this.currentSelectedIndex = currentSelectedIndex;
            this.listItemClickListener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Keeps the built instance so getDialog and dismiss can reach it afterwards.
         */
        public void show() {
            dialog = build();
            dialog.show();
        }
    }

    /**
     * Inner, non-static class, so getView can read the outer mItemPaddingPx. getItemId returns 0
     * for every row.
     */
    public class SingleChoiceListViewAdapter extends BaseAdapter {
        int mSelectedIndex = 0;
        private ArrayList<String> mList = new ArrayList<>();

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            // Recycled rows are reused, so padding, checked state and text are set again on every
            // call rather than only at inflation.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_single_choice, parent, false);
            }
            View lyContainer = convertView.findViewById(R.id.lyContainer);
            if (mItemPaddingPx >= 0.0f) {
                lyContainer.setPadding(convertView.getPaddingLeft(), (int) mItemPaddingPx, convertView.getPaddingRight(), (int) mItemPaddingPx);
            }
            RadioButton checkBox = convertView.findViewById(R.id.radio);
            // Exactly one row is checked when mSelectedIndex falls in range; all others are
            // cleared so a reused row does not keep an old check.
            if (mSelectedIndex == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            TextView tvItem = convertView.findViewById(R.id.tv);
            tvItem.setText(getItem(position));
            return convertView;
        }

        /**
         * Replaces the contents in place: clears first, copies each string, then notifies so a
         * showing list redraws.
         */
        public void setList(String[] items) {
            mList.clear();
            for (String item : items
            ) {
                mList.add(item);
            }
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
            notifyDataSetChanged();
        }
    }
}
