/*
 * Shows a full-screen editor for one quick note over an Activity, either directly or through the
 * nested Builder. The constructor fills the editor from the original note, or from a default tip
 * text when that note has no id, and then wires the back, sync, delete, save and view-on-main
 * buttons. Save compares the editor text with the original content. If nothing changed it reports
 * the original; otherwise it uploads the text through the shared QuickNoteRecordSyncManager and
 * reports the server's note to the OnDialogListener. While a sync fetch is in flight, mIsSync
 * makes save, delete, close and a second sync return early.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.QuickNoteRecordSyncManager;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

public class QuickNoteDialog extends android.app.Dialog {

    /**
     * Maximum note length read from resources. Longer text is not cut off; it only turns the
     * counter red and makes Save refuse.
     */
    private final int mFullLength;
    /**
     * Counter colours: mCountColorNormal for text within mFullLength, mCountcolorOver once the
     * text is longer.
     */
    private int mCountColorNormal;
    private int mCountcolorOver;

    private EditText et;
    private TextView tvCount;
    private ImageButton btViewOnMain;

    private Context mContext;
    private Activity mCaller;

    /**
     * Callbacks through which the caller learns what the dialog did; any of them may be skipped
     * because mListener is null-checked before each call.
     */
    public interface OnDialogListener {

        // save or close
        void onClose(QuickNoteDialog dialog, QuickNoteResult newQuickNote);

        /**
         * Called after a successful upload with the server's note, or with mOriginQuickNote when
         * the text did not change, which is null if no original note was given.
         */
        void onSave(QuickNoteDialog dialog, QuickNoteResult newQuickNote, boolean isViewOnMain);

        /**
         * Receives a fresh QuickNoteResult built from the fetched note, not the dialog's own
         * mOriginQuickNote object.
         */
        void onSync(QuickNoteDialog dialog, QuickNoteResult newQuickNote);

        // check ViewOnMain state
        void onViewOnMainChanged(QuickNoteDialog dialog, boolean isViewOnMain);
    }

    private final boolean mIsCreat;
    private boolean mViewOnMainQuickNote;
    /**
     * True from the start of runSync until its callback runs, whatever the result.
     */
    private boolean mIsSync;

    // dialog listener
    private QuickNoteDialog.OnDialogListener mListener;

    /**
     * Shared manager instance; it holds the view-on-main flag and performs the upload and fetch
     * requests.
     */
    private QuickNoteRecordSyncManager mQuickNoteManager;

    // Original quickNote
    private QuickNoteResult mOriginQuickNote;
    // Changed quickNote
    private QuickNoteResult mQuickNote;

    private android.view.inputmethod.InputMethodManager mImm;

    /**
     * requestWindowFeature must come before setContentView, and every findViewById below needs the
     * content view already set, so the first steps cannot be reordered.
     */
    public QuickNoteDialog(Activity aCaller, QuickNoteResult aOriginQuickNote, boolean isViewOnMain, OnDialogListener listener) {
        super(aCaller, R.style.customDialogThemeFullScreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.layout_edit_quick_note);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // get Manager instance
        this.mQuickNoteManager = QuickNoteRecordSyncManager.getInstance();
        // iff save or close button the input window will be off.
        this.mImm = (InputMethodManager) aCaller.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Get caller
        this.mCaller = aCaller;
        // Get context from caller
        this.mContext = this.mCaller.getApplicationContext();

        // setOnButtonListener, if needed
        this.mListener = listener;

        // set mOriginQuickNote.
        this.mOriginQuickNote = aOriginQuickNote;
        // if there aren't original quickNote, it mean create new quickNote
        this.mIsCreat = (this.mOriginQuickNote == null) ? true : false;

        // if there are a mOriginQuickNote, put in mQuickNote
        if (this.mOriginQuickNote != null) {
            // Working note whose id is the only part read later, when Save builds its upload
            // parameters.
            this.mQuickNote = new QuickNoteResult(this.mOriginQuickNote);
        }else {
            this.mQuickNote = new QuickNoteResult();
        }

        // mViewOnMainQuickNote
        this.mViewOnMainQuickNote = isViewOnMain;

        // while in syncStatus, user dosen't allow to modifying
        this.mIsSync = false;

        // max length of the note text
        this.mFullLength = this.mCaller.getResources().getInteger(R.integer.quick_note_text_max_length);

        // set text count color, normal / over full length
        this.mCountColorNormal = ContextCompat.getColor(this.mCaller, R.color.textLightGrey);
        // Colour lookups use the Activity rather than the application context, so the Activity's
        // theme is in effect.
        this.mCountcolorOver = ContextCompat.getColor(this.mCaller, R.color.md_red_300);

        // These views exist only after setContentView, and updateUI below uses et and tvCount, so
        // the lookups must come first.
        et = findViewById(R.id.etNote);
        tvCount = findViewById(R.id.tvCount);
        btViewOnMain = findViewById(R.id.btViewOnMain);
        ((TextView)findViewById(R.id.tvCountFull)).setText("/" + this.mFullLength);

        // 跟外面讀資料
        updateUI();
        // updateUI runs before the TextWatcher is attached, which is why it sets the counter text
        // itself.
        updateUIViewOnMain();

        // OnClickListener of back button
        ((ImageButton)findViewById(R.id.btBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCheck();
            }
        });
        // OnTextChangeListener of et
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the length on every edit; with a maximum of 200, a 201-character text
                // shows "201" in the over colour.
                final int textLen = et.getText().length();
                tvCount.setText(String.format("%d", textLen));
                if (textLen > mFullLength) {
                    tvCount.setTextColor(mCountcolorOver);
                }else{
                    tvCount.setTextColor(mCountColorNormal);
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        // OnClickListener of btViewOnMain
        btViewOnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is stored in the manager at once by saveUIViewOnMain, independently
                // of Save, and the listener is told of the new state.
                mViewOnMainQuickNote = !mViewOnMainQuickNote;
                if (mViewOnMainQuickNote) {
                    Util.showToast(mCaller, mContext.getString(R.string.quick_note_view_on_main));
                }else{
                    Util.showToast(mCaller, mContext.getString(R.string.quick_note_view_off_main));
                }

                updateUIViewOnMain();
                // save right now.
                saveUIViewOnMain();

                if (mListener != null) {
                    mListener.onViewOnMainChanged(QuickNoteDialog.this, mViewOnMainQuickNote);
                }
            }
        });
        ((ImageButton)findViewById(R.id.btSync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide soft input
                hideSoftInput();
                // The keyboard is hidden before the fetch starts, because a successful fetch
                // replaces the editor text.
                runSync();
            }
        });
        ((Button)findViewById(R.id.btDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete does nothing while syncing or when the editor is already empty; otherwise
                // it asks for confirmation first.
                if (mIsSync)return;

                // Empty test.
                if(TextUtils.isEmpty(et.getText())){
                    return;
                }

                // Confirmation dialog with the message view hidden, so only the title shows.
                // Confirming just empties the editor; nothing is sent until Save.
                final Dialog dialog2 = new Dialog(mCaller,R.style.customDialogThemeWithBackgroundTransparent);
                dialog2.setContentView(R.layout.dialog_twobutton_buttonstyle);
                TextView tvTitle = dialog2.findViewById(R.id.dialog_title);
                TextView tvMsg = dialog2.findViewById(R.id.dialog_msg);
                tvMsg.setVisibility(View.GONE);
                tvTitle.setText(mContext.getString(R.string.warning_all_delete_quick_note));
                // Cancel btn
                TextView btCancel = dialog2.findViewById(R.id.btCancel_button);
                btCancel.setText(R.string.cancel);
                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                    }
                });
                // OK btn
                TextView btOK = dialog2.findViewById(R.id.btOk_button);
                btOK.setText(R.string.confirm);
                btOK.setTextColor(ContextCompat.getColor(mContext, R.color.text_clickable_primaryblue));
                btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clear the et
                        et.setText("");
                        dialog2.dismiss();
                    }
                });
                dialog2.show();
            }
        });
        ((Button)findViewById(R.id.btSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view-on-main flag is pushed to the manager before the length check, so it is
                // stored even when the save is refused or the text is unchanged.
                if (mIsSync)return;

                // hide soft input
                hideSoftInput();

                // set viewOnMain flag before save
                mQuickNoteManager.setViewOnMainQuickNote(mViewOnMainQuickNote);

                // if over mFullLength, break.
                if (et.getText().length() > mFullLength) {
                    // Over-length text is refused with a toast that shows the limit, and the
                    // dialog stays open.
                    Util.showToast(mCaller, mContext.getString(R.string.warning_over_full_length, mFullLength));
                    return;
                }

                // check need to update to server or not.
                // if not, the original quickNote is reported as saved.
                if (!isChanged()) {
                    // Unchanged text needs no upload; the original is reported and the dialog
                    // closes.
                    if (mListener != null) {
                        mListener.onSave(QuickNoteDialog.this, mOriginQuickNote, mViewOnMainQuickNote);
                    }
                    QuickNoteDialog.this.dismiss();
                    return;
                }

                // Upload parameters carry the working note's id, when there is a working note, and
                // the current editor text.
                QuickNoteParams params = new QuickNoteParams();

                if (mQuickNote != null) {
                    params.set_id(mQuickNote.get_id());
                }
                params.setContent(et.getText().toString());

                // The upload is asynchronous. The dialog closes only when the result is OK and a
                // note came back; otherwise it stays open without a message.
                mQuickNoteManager.runUploadQuickNote(mCaller, params, new QuickNoteRecordSyncManager.OnQuickNoteFinishListener() {
                    @Override
                    public void done(QuickNoteRecordSyncManager.SyncResult result, QuickNoteResult newQuickNote) {
                        if (result.isOK() && newQuickNote != null) {

                            Util.showToast(mCaller, mContext.getString(R.string.save_done), Toast.LENGTH_SHORT);

                            if (mListener != null) {
                                mListener.onSave(QuickNoteDialog.this, newQuickNote, mViewOnMainQuickNote);
                            }
                            QuickNoteDialog.this.dismiss();
                        }
                    }
                });
            }
        });


    }

    /**
     * The keyboard is hidden first, even when a sync makes the method return. Changed text asks
     * for confirmation before closing; unchanged text closes at once.
     */
    private void closeWithCheck() {

        // hide soft input
        hideSoftInput();

        if (mIsSync)return;

        if (isChanged()) {

            final Dialog dialog2 = new Dialog(mCaller,R.style.customDialogThemeWithBackgroundTransparent);
            dialog2.setContentView(R.layout.dialog_twobutton_buttonstyle);
            TextView tvTitle = dialog2.findViewById(R.id.dialog_title);
            TextView tvMsg = dialog2.findViewById(R.id.dialog_msg);
            tvTitle.setText(mContext.getString(R.string.warning_not_saved_before_close_title));
            tvMsg.setText(mContext.getString(R.string.warning_not_saved_before_close_message));
            // Cancel btn
            TextView btCancel = dialog2.findViewById(R.id.btCancel_button);
            btCancel.setText(R.string.cancel);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                }
            });
            // Close btn
            TextView btOK = dialog2.findViewById(R.id.btOk_button);
            btOK.setText(R.string.close);
            btOK.setTextColor(mContext.getResources().getColor(R.color.text_clickable_primaryblue));
            // Close dismisses the confirmation dialog and this dialog, dropping the edited text
            // without saving it.
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                    QuickNoteDialog.this.dismiss();
                }
            });
            dialog2.show();

        }else{
            // Close directly
            QuickNoteDialog.this.dismiss();
        }


    }

    private void hideSoftInput() {
        // Uses the editor's window token, so it hides the keyboard opened for this dialog's
        // window.
        mImm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Compares the editor text with the original content, treating a missing note or null content
     * as "". For a new note the editor starts with the default tip text, which differs from "", so
     * closing an untouched new note still asks for confirmation.
     */
    private boolean isChanged() {
        String originContent = "";
        if (mOriginQuickNote != null && mOriginQuickNote.getContent() != null) {
            originContent = mOriginQuickNote.getContent();
        }
        return (!originContent.equals(et.getText().toString()))? true : false;
    }

    /**
     * Sets mIsSync before the request so repeated taps start only one fetch. The callback clears
     * it on every result. A non-null note replaces both the original and the working copy and
     * reloads the editor, which drops unsaved edits.
     */
    private void runSync() {
        if (mIsSync)return;
        mIsSync = true;
        // sync current quickNote
        mQuickNoteManager.runGetQuickNote(mCaller, new QuickNoteRecordSyncManager.OnQuickNoteFinishListener() {
            @Override
            public void done(QuickNoteRecordSyncManager.SyncResult result, QuickNoteResult newQuickNote) {
                mIsSync = false;
                if (newQuickNote != null) {
                    // update mOriginQuickNote and mQuickNote
                    mOriginQuickNote = new QuickNoteResult(newQuickNote);
                    mQuickNote = new QuickNoteResult(newQuickNote);

                    // update UI
                    updateUI();

                    if (mListener != null) {
                        // set a copy -> mOriginQuickNote
                        QuickNoteResult copy = new QuickNoteResult(mOriginQuickNote);
                        mListener.onSync(QuickNoteDialog.this, copy);
                    }
                }
            }
        });
    }

    private void saveUIViewOnMain() {
        mQuickNoteManager.setViewOnMainQuickNote(mViewOnMainQuickNote);
    }

    /**
     * Uses the original's content only when it has a non-empty id, with null content shown as an
     * empty string. Otherwise it shows the default tip text. The cursor is then moved to the end.
     */
    private void updateUI() {
        if (mOriginQuickNote != null && !TextUtils.isEmpty(mOriginQuickNote.get_id())) {
            // edit the quickNote with content
            et.setText((mOriginQuickNote.getContent() == null)? "" : mOriginQuickNote.getContent());
        }else{
            // no any quickNote, put a default text.
            et.setText(mContext.getString(R.string.tr_quickNote_defaultTipText));
        }
        // Sets the count without its colour; when called from runSync the attached TextWatcher
        // also runs on setText and sets the colour.
        int txtLen = et.getText().length();
        tvCount.setText(String.format("%d", txtLen));
        et.setSelection(et.length());
    }

    private void updateUIViewOnMain() {
        btViewOnMain.setImageResource(mViewOnMainQuickNote? R.drawable.ic_visibility_black_24:R.drawable.ic_visibility_off_black_24);
    }

    /**
     * The system back key goes through the same unsaved-change check as the back button.
     */
    @Override
    public void onBackPressed() {
        // when user click at back button
        closeWithCheck();
    }

    /**
     * Collects the constructor arguments. By default there is no original note and view-on-main is
     * off.
     */
    public static class Builder {

        private Activity activity;
        private QuickNoteResult originalQuickNote;
        private boolean isViewOnMain;

        private OnDialogListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
            this.originalQuickNote = null;
            this.isViewOnMain = false;
        }

        public Builder setOriginQuickNote(QuickNoteResult quickNote) {
            this.originalQuickNote = quickNote;
            return this;
        }

        public Builder setIsViewOnMain(boolean isViewOnMain) {
            this.isViewOnMain = isViewOnMain;
            return this;
        }

        public Builder setListener(OnDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds and shows a new dialog on each call. It returns the builder, so the caller never
         * receives the dialog except through listener callbacks.
         */
        public Builder show() {
            QuickNoteDialog dialog = new QuickNoteDialog(activity, originalQuickNote, isViewOnMain, listener);
            dialog.show();
            return this;
        }

    }



}
