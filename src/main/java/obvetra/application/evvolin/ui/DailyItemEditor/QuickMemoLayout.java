/*
 * Lays out quick-memo chips in wrapping rows and keeps them in sync with shared preferences. init
 * rebuilds the children from stored slots, seeding caller defaults only the first time. Every add
 * or delete goes through addChildView, checkVisibleAddQuickButton and savePref in that order. That
 * keeps the add chip last, hides it at the limit, and rewrites the stored slots in child order.
 * Tapping a memo chip inserts its text into the target EditText, tapping the add chip opens an
 * input dialog, and long-pressing a memo opens a delete confirmation. init must run before any
 * chip is tapped, because the click handlers use the target field and activity that it stores.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Wrapping row container for quick-memo chips with the add button kept as the last child. Memos
 * persist in "evvolin_pref" under numbered keys 1..mMaxCount, in child order.
 */
public class QuickMemoLayout extends ViewGroup {

    private static final String TAG = "QuickMemoLayout";
    private static final float CHILD_MARGIN_RIGHT_DP = 10.0f;
    private static final float CHILD_MARGIN_BOTTOM_DP = 6.0f;
    private static final int MAX_COUNT = 15;
    private static final int MAX_MEMO_LENGTH = 40;
    private static final String EMPTY_STRING = "＋";

    private Context mContext;
    private String mPrefKeyPrefix;
    private int mMaxCount;
    private String mEmptyString;
    /**
     * When init reads preferences, a slot is treated as unused if it holds this resource string,
     * holds mEmptyString, or is empty.
     */
    private String mOldEmptyString;
    private EditText mTargetEditText;
    private Activity mActivity;
    private QuickMemoView mAddView;
    /**
     * Background tint and text color for chips on Lollipop and later. The defaults come from
     * initViews, and the six-argument init overrides them before any chip is built.
     */
    private int mQuickMemoColor;
    private int mQuickMemoTextColor;
    private InputMethodManager mImm;

    public QuickMemoLayout(Context context) {
        super(context);
        initViews(context);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Keeps the colors currently held. These are the resource defaults from initViews unless an
     * earlier init replaced them.
     */
    public void init(String prefKeyPrefix, EditText editText, Activity activity, String[] strings){
        init(prefKeyPrefix, editText, activity, mQuickMemoColor, mQuickMemoTextColor, strings);
    }

    /**
     * Rebuilds every chip from the preference slots and saves the result back at once. Previous
     * children are removed, and each non-empty slot becomes a user memo in slot order. Example:
     * slots 1 = tea, 2 empty and 3 = walk give the children tea, walk, +. savePref then rewrites
     * them as slots 1 and 2 and removes slot 3, so gaps collapse.
     */
    public void init(String prefKeyPrefix, EditText editText, Activity activity, int color, int textColor, String[] strings){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        mPrefKeyPrefix = prefKeyPrefix;
        mTargetEditText = editText;
        mActivity = activity;
        mQuickMemoColor = color;
        mQuickMemoTextColor = textColor;
        mImm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard whenever the target field loses focus, which also happens when the
        // add chip is tapped because its handler clears that focus.
        mTargetEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                imm.hideSoftInputFromWindow(mTargetEditText.getWindowToken(), 0);
            }
        });
        initQuickMemoView();

        // Stays true until savePref has run for this prefix, because savePref always writes this
        // flag. Defaults are therefore seeded only on the first init.
        boolean isDefaultInit = !sharedPreferences.getBoolean(mContext.getString(R.string.prefkey_favorite_word_format_is_set, mPrefKeyPrefix), false);

        for(int i=0; i<mMaxCount; i++){
            String favoriteWord = sharedPreferences.getString(mContext.getString(R.string.prefkey_favorite_word_format,
                    mPrefKeyPrefix, i+1), null);
            if(TextUtils.isEmpty(favoriteWord) || mOldEmptyString.equals(favoriteWord) || mEmptyString.equals(favoriteWord)){
                // A default fills only the empty slot with the same index, so strings[2] is used
                // only if slot 3 is empty. With a null or short array the slot is simply skipped.
                if(isDefaultInit && strings !=null && strings.length>i){
                    addChildView(makeQuickMemoView(strings[i], true));
                }
                continue;
            }
            addChildView(makeQuickMemoView(favoriteWord, false));
        }
        // Visibility must be rechecked after adding children, since initQuickMemoView ran the
        // check with only the add chip present.
        checkVisibleAddQuickButton();
        savePref();
    }

    // Initialize view components
    private void initViews(Context context) {
        // Sets 12 dp horizontal and 4 dp vertical padding, converted to pixels. onMeasure and
        // onLayout subtract this padding before placing chips.
        int paddingHalf = (int) Util.dpToPx(getContext(), 12);
        int paddingVerticalHalf = (int) Util.dpToPx(getContext(), 4);
        setPadding(paddingHalf, paddingVerticalHalf, paddingHalf, paddingVerticalHalf);
        mContext = context;
        mMaxCount = MAX_COUNT;
        mEmptyString = EMPTY_STRING;
        mOldEmptyString = mContext.getString(R.string.need_to_register);

        mQuickMemoColor = ContextCompat.getColor(context, R.color.lightBlueBG);
        mQuickMemoTextColor = ContextCompat.getColor(context, R.color.primaryBlue);
    }

    public void initQuickMemoView() {
        // Clears all chips so a repeated init starts fresh. The add chip becomes the only child,
        // and every later memo is inserted before it.
        this.removeAllViews();
        mAddView = makeQuickMemoView();
        addView(mAddView);
        checkVisibleAddQuickButton();
    }

    /**
     * Builds the add chip, marked as default and as the add button and labeled with mEmptyString.
     * A tap on it opens the add dialog instead of inserting text.
     */
    public QuickMemoView makeQuickMemoView(){
        QuickMemoView view = new QuickMemoView(mContext);
        view.setIsDefault(true);
        view.setQuickMemo(mEmptyString);
        view.setAddButton();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundResource(R.drawable.bg_quickmemo_view_default);
            view.setBackgroundTintList(ColorStateList.valueOf(mQuickMemoColor));
            view.setTextColor(mQuickMemoTextColor);
        } else {
            view.setBackgroundResource(R.drawable.bg_quickmemo_view);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        }
        view.setOnClickListener(v -> {
            // Clearing focus fires the target's focus listener, which hides its soft keyboard
            // before the dialog appears.
            mTargetEditText.clearFocus();
            showDialogToAddQuickMemo();
        });
        return view;
    }

    /**
     * Builds a memo chip. isDefault marks seeded defaults, but savePref stores them like any other
     * memo.
     */
    public QuickMemoView makeQuickMemoView(String memo, boolean isDefault){
        QuickMemoView view = new QuickMemoView(mContext);
        view.setIsDefault(isDefault);
        view.setQuickMemo(memo);
        view.setOnClickListener(v -> {
            // A non-empty field gets the memo appended after a comma and a space, while an empty
            // field takes the memo as its whole text. Example: field "tea" plus memo "walk" gives
            // "tea, walk".
            if(mTargetEditText.getText().length() > 0 ){
                // The field's input type is captured before the append and restored right after,
                // so the temporary visible-password type does not stay on the field.
                int tempInputType = mTargetEditText.getInputType();
                mTargetEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mTargetEditText.append(", " + ((QuickMemoView)v).getQuickMemo());
                mTargetEditText.setInputType(tempInputType);
            } else {
                mTargetEditText.setText(((QuickMemoView)v).getQuickMemo());
            }
            // Moves the cursor to the end of the new text in both branches.
            mTargetEditText.setSelection(mTargetEditText.getText().length());
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundResource(R.drawable.bg_quickmemo_view_default);
            view.setBackgroundTintList(ColorStateList.valueOf(mQuickMemoColor));
            view.setTextColor(mQuickMemoTextColor);
        } else {
            view.setBackgroundResource(R.drawable.bg_quickmemo_view);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        }
        // Returning true consumes the long press, so it does not also count as a tap that inserts
        // the memo.
        view.setOnLongClickListener(v -> {
            showDialogToDeleteQuickMemo((QuickMemoView)v);
            return true;
        });
        return view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Works in content coordinates: the width excludes padding, and positions are offset by
        // paddingLeft and paddingTop.
        int parentWidth = r - l;
        parentWidth = parentWidth - getPaddingLeft() - getPaddingRight();
        int childCount = getChildCount();
        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();
        int xPos = 0;
        int yPos = 0;

        int childMarginRight = (int) Util.dpToPx(mContext, CHILD_MARGIN_RIGHT_DP);
        int childMarginBottom = (int) Util.dpToPx(mContext, CHILD_MARGIN_BOTTOM_DP);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // A chip wider than the content is clamped to the content width, so it takes a
                // line of its own instead of overflowing.
                childWidth = childWidth > parentWidth ? parentWidth : childWidth;

                // wrap to the next line when the child doesn't fit
                if (xPos + childWidth > parentWidth) {
                    // The next line starts lower by this chip's own height plus the bottom margin.
                    // Example: with a 300 px content width, a 10 px margin and chips 120 px wide,
                    // the first sits at x 0 and the second at 130. The third would end at 380, so
                    // it wraps to x 0.
                    yPos += childHeight + childMarginBottom;
                    xPos = 0;
                }

                int childLeft = parentLeft + xPos;
                int childTop = parentTop + yPos;
                child.layout(childLeft, childTop, (childLeft + childWidth), (childTop + childHeight));
                xPos += childWidth + childMarginRight;
            }
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentWidth = widthSize;
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        parentWidth = parentWidth - getPaddingLeft() - getPaddingRight();
        parentHeight = parentHeight - getPaddingTop() - getPaddingBottom();
        int childCount = getChildCount();
        int elementHeight = 0;
        int lineHeight = 0;

        int parentLeft = getPaddingLeft();
        int parentTop = getPaddingTop();
        int xPos = 0;
        // yPos starts at the top padding, so the final height already includes it and only the
        // bottom padding is added later.
        int yPos = parentTop;

        int childHeightMeasureSpec = 0;
        // Under AT_MOST, children get the content height as an upper bound. Under EXACTLY or
        // UNSPECIFIED they are measured with no height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int childMarginRight = (int) Util.dpToPx(mContext, CHILD_MARGIN_RIGHT_DP);
        int childMarginBottom = (int) Util.dpToPx(mContext, CHILD_MARGIN_BOTTOM_DP);


        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Each chip may take up to the content width, which matches the clamp that
                // onLayout applies.
                child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);

                int childWidth = child.getMeasuredWidth();
                elementHeight = child.getMeasuredHeight() + childMarginBottom;
                // lineHeight is the tallest chip plus bottom margin seen so far and is never
                // reset, so each wrap advances by that running maximum.
                lineHeight = Math.max(lineHeight, elementHeight);

                if (xPos + childWidth > parentWidth) {
                    xPos = 0;
                    yPos += lineHeight;
                }
                xPos += childWidth + childMarginRight;
            }
        }

        // Height rule: UNSPECIFIED uses the content height, and AT_MOST uses it only when it fits
        // under the limit, otherwise the limit. EXACTLY keeps the given size, and the width always
        // takes the spec size.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measuredHeight = yPos + lineHeight + getPaddingBottom();
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (yPos + lineHeight < parentHeight) {
                measuredHeight = yPos + lineHeight + getPaddingBottom();
            }
        }
        setMeasuredDimension(widthSize, measuredHeight);
    }

    private void addChildView(View view){
        // Inserts just before the last child, which init keeps as the add chip, so the add chip
        // stays at the end.
        addView(view, getChildCount()-1);
    }

    /**
     * The chip is added first so that the visibility check and the saved slots both count it.
     */
    private void addQuickMemo(String memo){
        addChildView(makeQuickMemoView(memo, false));
        checkVisibleAddQuickButton();
        savePref();
        Util.showToast(mActivity, mContext.getString(R.string.press_long_to_register_again), Toast.LENGTH_SHORT);
    }

    private void checkVisibleAddQuickButton(){
        // The child count includes the add chip. With MAX_COUNT 15 the add chip hides once there
        // are 15 memos (16 children) and shows again after a delete.
        if(getChildCount() > mMaxCount) {
            mAddView.setVisibility(GONE);
        } else {
            mAddView.setVisibility(VISIBLE);
        }
    }

    private void deleteQuickMemo(View view){
        removeView(view);
        checkVisibleAddQuickButton();
        savePref();
    }

    private void savePref(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit();

        // Excludes the last child, the add chip; memo i is saved under key i+1.
        int count = getChildCount()-1;
        for(int i=0; i < count; i++){
            QuickMemoView v = ((QuickMemoView)getChildAt(i));
            String pref = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);
            if(!v.isAddButton()){
                editor.putString(pref, v.getQuickMemo());
            } else {
                editor.remove(pref);
            }
        }
        // Clears every slot after the last memo up to mMaxCount, so deleted memos do not come back
        // on the next init. Example: 3 memos write slots 1 to 3 and remove slots 4 to 15.
        for(int i=count; i < mMaxCount; i++){
            String pref = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);
            editor.remove(pref);
        }
        // Marks the prefix as set, which stops init from seeding defaults again.
        editor.putBoolean(mContext.getString(R.string.prefkey_favorite_word_format_is_set, mPrefKeyPrefix), true);
        // apply writes asynchronously without blocking the UI thread.
        editor.apply();
    }

    private void showDialogToAddQuickMemo(){
        Dialog dialog = new Dialog(mActivity, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_add_quickmemo);

        EditText etQuickMemo = (EditText)dialog.findViewById(R.id.etQuickMemo);
        // Prefills the dialog with the target field's current text, fully selected so that typing
        // replaces it.
        etQuickMemo.setText(mTargetEditText.getText());
        etQuickMemo.setSelection(0, etQuickMemo.getText().length());
        etQuickMemo.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                mImm.hideSoftInputFromWindow(etQuickMemo.getWindowToken(), 0);
            }
        });

        TextView dg_message = (TextView) dialog.findViewById(R.id.dg_message);
        dg_message.setText(mContext.getString(R.string.dialog_add_quick_message, MAX_MEMO_LENGTH, MAX_COUNT));

        TextView btCancel = (TextView) dialog.findViewById(R.id.btCancel_button);
        btCancel.setText(R.string.cancel);
        btCancel.setOnClickListener(view -> {
            etQuickMemo.clearFocus();
            dialog.dismiss();
        });

        TextView btOk = (TextView) dialog.findViewById(R.id.btOk_button);
        btOk.setOnClickListener(view -> {
            // Input is trimmed before both checks. An empty memo or one over 40 characters shows a
            // toast and returns, leaving the dialog open.
            String memo = etQuickMemo.getText().toString().trim();
            if(TextUtils.isEmpty(memo)){
                Util.showToastDefaultMessage(mActivity, mContext.getString(R.string.quick_memo));
                return;
            }
            if(memo.length() > MAX_MEMO_LENGTH){
                Util.showToast(mActivity, mContext.getString(R.string.too_many_characters_to_register));
                return;
            }

            // On success, focus is cleared first so the keyboard hides, then the dialog closes and
            // the memo is added.
            etQuickMemo.clearFocus();
            dialog.dismiss();
            addQuickMemo(memo);
        });

        dialog.show();
        // Focus and the soft keyboard are requested from a callback posted 100 ms after show()
        // rather than right away.
        etQuickMemo.postDelayed(() -> {
            etQuickMemo.requestFocus();
            mImm.showSoftInput(etQuickMemo, 0);
        }, 100);
    }

    private void showDialogToDeleteQuickMemo(QuickMemoView view){
        Dialog dialog = new Dialog(mActivity, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView dgTitle = (TextView) dialog.findViewById(R.id.dialog_title);

        TextView dgMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        // Only the title is used, and it names the memo being deleted.
        dgMsg.setVisibility(View.GONE);

        dgTitle.setText(getContext().getString(R.string.dialog_delete_quick_memo, view.getQuickMemo()));

        TextView btCancel = (TextView) dialog.findViewById(R.id.btCancel_button);
        btCancel.setText(R.string.cancel);
        btCancel.setOnClickListener(view1 -> dialog.dismiss());

        TextView btDelete = (TextView) dialog.findViewById(R.id.btOk_button);
        btDelete.setText(R.string.delete);
        btDelete.setTextColor(getResources().getColor(R.color.warningRed));

        btDelete.setOnClickListener(view1 -> {
            // Deleting can bring the add chip back, since deleteQuickMemo rechecks visibility and
            // resaves the slots.
            dialog.dismiss();
            deleteQuickMemo(view);
        });


        dialog.show();

    }
}
