/*
 * Shows a full-screen multi-select list of tags from a ThreadTagProvider, with a checkbox per row.
 * The dialog window is built in the constructor; the provider must be set before setSelectedTagIds
 * or updateUI, since both call it. Row taps toggle tags in selectedTags, the one list that drives
 * checkbox state, getSelectedTags and the done callback. Buttons and the back key only report to
 * OnTagSelectChangedListener; the dialog stays open until dismiss() is called.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;

public class TagSelectDialog {
    /**
     * When null, button and back presses do nothing.
     */
    OnTagSelectChangedListener listener;
    final Context mContext;
    private Activity activity;
    /**
     * The same list object is returned by getSelectedTags and passed to onDoneClickListener, so
     * callers see later toggles.
     */
    private List<Tag> selectedTags;
    private TagSelectAdapter mAdapter;
    private Button mCancelButton;
    private ThreadTagProvider provider;
    private final Dialog mDialog;
    private ListView mListView;
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCancelClickListener(TagSelectDialog.this, v);
            }
        }
    };
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onDoneClickListener(TagSelectDialog.this, selectedTags);
            }
        }
    };

    public TagSelectDialog(@NonNull Activity activity) {
        this.activity = activity;
        mContext = activity.getApplicationContext();
        selectedTags = new ArrayList<>();
        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_tag_select);
        // Transparent background together with MATCH_PARENT width and height below, so the layout
        // itself decides the visible box.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        initView(dialog.findViewById(R.id.dialog_layout));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp); // 設置彈跳視窗樣式
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Checking ACTION_UP fires once per back press instead of on both down and up,
                // routing it through the cancel-button path.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    cancelListener.onClick(mCancelButton);
                }
                // Returning true consumes every key, so back never cancels the dialog on its own
                // despite setCancelable(true).
                return true;
            }
        });
        mDialog = dialog;
    }

    /**
     * Toggles membership using List.contains/remove, which rely on Tag.equals; notifying redraws
     * the checkboxes from selectedTags.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tag item = mAdapter.getItem(position);
            if (selectedTags.contains(item)) {
                selectedTags.remove(item);
            } else {
                selectedTags.add(item);
            }
            mAdapter.notifyDataSetChanged();
        }
    };


    private void initView(View view) {
        mListView = view.findViewById(R.id.listView);
        mAdapter = new TagSelectAdapter(mContext, R.layout.list_item_thread_tag);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mCancelButton = view.findViewById(R.id.btCancel_button);
        mCancelButton.setOnClickListener(cancelListener);

        Button okButton = view.findViewById(R.id.btOk_button);
        okButton.setOnClickListener(okListener);
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public List<Tag> getSelectedTags() {
        return selectedTags;
    }

    public TagSelectDialog setListener(OnTagSelectChangedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Appends to any tags already selected without clearing. A null list throws on iteration, and
     * ids for which the provider returns null are skipped.
     */
    public TagSelectDialog setSelectedTagIds(List<String> selectedTags) {
        for (String tagId : selectedTags) {
            Tag tag = provider.getTag(tagId);
            if (tag != null) {
                this.selectedTags.add(tag);
            }
        }
        updateUI();
        return this;
    }

    public TagSelectDialog setTagProvider(ThreadTagProvider provider) {
        this.provider = provider;
        updateUI();
        return this;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Replaces the adapter's rows with the provider's current tags; throws if no provider has been
     * set.
     */
    public void updateUI() {
        mAdapter.setList(provider.getAvailableTags());
        mAdapter.notifyDataSetChanged();
    }

    private class TagSelectAdapter extends ArrayAdapter<Tag> {
        public TagSelectAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        public TagSelectAdapter(@NonNull Context context, int resource, @NonNull List<Tag> objects) {
            super(context, resource, objects);
        }

        /**
         * Ids are just positions, so hasStableIds reports false.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_thread_tag, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setValue(getItem(position), position);
            return convertView;
        }

        /**
         * Clears before adding, so repeated updateUI calls do not duplicate rows.
         */
        public void setList(@NonNull Tag[] list) {
            clear();
            super.addAll(list);
        }

        public class ViewHolder {
            public CheckBox mCheckBox;
            public int position;
            public TextView mTag;
            public TextView mDesc;

            public ViewHolder(View view) {
                mCheckBox = view.findViewById(R.id.checkbox);
                mTag = view.findViewById(R.id.tag);
                mDesc = view.findViewById(R.id.desc);
            }

            public void setValue(Tag tag, int position) {
                this.position = position;
                // Making the checkbox non-focusable and non-clickable lets row touches reach the
                // ListView item listener; the checkbox only displays state.
                mCheckBox.setFocusable(false);
                mCheckBox.setClickable(false);
                if (tag != null) {
                    mTag.setText(tag.getName());
                    // Empty or null acl_desc shows the string resource for all users in
                    // parentheses; otherwise the text is wrapped, e.g. "editors" becomes
                    // "(editors)".
                    if (TextUtils.isEmpty(tag.getAcl_desc())) {
                        mDesc.setText("(" + mContext.getString(R.string.thread_select_tag_desc_all_user) + ")");
                    } else {
                        mDesc.setText("(" + tag.getAcl_desc() + ")");
                    }
                    if (selectedTags.contains(tag)) {
                        mCheckBox.setChecked(true);
                    } else {
                        mCheckBox.setChecked(false);
                    }
                } else {
                    mTag.setText("");
                    mDesc.setText("");
                }
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        private TagSelectDialog dialog;
        private ThreadTagProvider provider;
        private List<String> selectedTagIds;
        private OnTagSelectChangedListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public TagSelectDialog build() {
            // Order matters: the provider is set first because setSelectedTagIds looks up each id
            // through it, and selectedTagIds must be non-null here.
            return new TagSelectDialog(activity).setTagProvider(provider).setSelectedTagIds(selectedTagIds).setListener(listener);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public TagSelectDialog getDialog() {
            return dialog;
        }

        public Builder setListener(OnTagSelectChangedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setSelectedTagList(List<String> selectedTagIds) {
            this.selectedTagIds = selectedTagIds;
            return this;
        }

        public Builder setTagProvider(ThreadTagProvider provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Stores the built dialog so getDialog and dismiss refer to it.
         */
        public void show() {
            dialog = build();
            dialog.show();
        }
    }

    public interface OnTagSelectChangedListener {
        void onCancelClickListener(TagSelectDialog dialog, View btCancel);

        void onDoneClickListener(TagSelectDialog dialog, List<Tag> selectedTags);
    }
}
