/*
 * Builds one settings row from attributes: a title with optional icon and subtitle, a value shown
 * either as text or as an editable field, an optional arrow and an underline background. Values
 * are first stored in fields by setAttribute or the setters. updateUI then copies all of them onto
 * the inflated child views, which is why each setter calls it again. initView inflates the row
 * layout into this LinearLayout, wires the edit field's focus handling and, for the text type,
 * forwards clicks on the value text to an OnSettingClickListener. The XML constructors inflate at
 * once, while the one-argument constructor waits for setType.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class SettingLayout extends LinearLayout {

    /**
     * Values of the settingType attribute. initView compares only against TYPE_TEXTVIEW, which
     * hides the edit field; any other value leaves the field shown.
     */
    public static final int TYPE_TEXTVIEW = 0;
    public static final int TYPE_EDITTEXT = 1;
    public static final int TYPE_SWITCHVIEW = 2;
    public static final int TYPE_CHECKBOXVIEW = 3;

    private String mTitle;
    private String mSubTitle;
    private String mSetting;
    private String mHint;
    /**
     * Initial text for the edit field. getEditString reads the field itself, so this can lag
     * behind what the user typed.
     */
    private String mEditSetting;
    private int titleColor;
    private int settingColor;
    private int editTextColor;
    private int deActiveSettingColor;
    private int hintColor;
    private int etImeOptions;
    private int etInputType;
    /**
     * In pixels; 0 keeps the size set by the inflated layout.
     */
    private float settingTextSize;
    private int type;
    /**
     * When true, both the value text and the edit text use deActiveSettingColor; setChecked stores
     * the inverse of its argument here.
     */
    private boolean isDeactive;
    private boolean showArrow;
    private boolean isUnderline;
    private int drawableLeftId;
    private Drawable drawableBackground;
    private int underlineResId;

    private View thisView;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvSettingsText;
    private EditText etSettingsEdit;
    private ImageView ivArrow;

    // textview click listener
    private OnSettingClickListener mSettingClickListener;

    /**
     * Receives the clicked view, the value TextView, and is called for text-type rows only.
     */
    public interface OnSettingClickListener {
        public void onClick(View view);
    }

    /**
     * Nothing is inflated here. setType must run before init, the setters or updateUI, because
     * updateUI dereferences tvTitle unconditionally. The colors and flags take the same defaults
     * as a row from XML without attributes.
     */
    public SettingLayout(Context context) {
        super(context);
        // Stored because setType inflates later and passes it to initView.
        this.context = context;
        setAttribute(null);
    }

    /**
     * init
     * @param ctx context
     */
    private void initView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true places the layout's children directly under this row, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.ui_setting_editstyle, this, true);

        thisView = this;
        tvTitle = findViewById(R.id.tv);
        tvSubTitle = findViewById(R.id.tvSub);
        tvSettingsText = findViewById(R.id.tvSetting);
        etSettingsEdit = findViewById(R.id.etSettings);
        // Leaving the field closes the soft keyboard; entering it selects the whole value, so
        // typing replaces it.
        etSettingsEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // hide Soft keyboard of EditText
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSettingsEdit.getWindowToken(), 0);
                } else {
                    // select all text
                    etSettingsEdit.setSelection(0, etSettingsEdit.length());
                }
            }
        });
        // Text-type rows show the value only as text, and only they forward clicks to the setting
        // listener.
        if(type == TYPE_TEXTVIEW) etSettingsEdit.setVisibility(GONE);
        if(type == TYPE_TEXTVIEW) {
            tvSettingsText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so it may be set after the row is built.
                    if(mSettingClickListener != null) mSettingClickListener.onClick(view);
                }
            });
        }
        ivArrow = findViewById(R.id.ivArrow);
        // The child views are only set from this point on, which is why updateUI depends on
        // initView having run.
        updateUI();
    }

    /**
     * 전달된 값 적용
     * @param attributeSet app:..property..
     */
    private void setAttribute(AttributeSet attributeSet) {
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.settingLayoutStyle);
        mTitle                  = a.getString(R.styleable.settingLayoutStyle_titleText);
        mSubTitle               = a.getString(R.styleable.settingLayoutStyle_subTitle);
        mSetting                = a.getString(R.styleable.settingLayoutStyle_setting);
        mHint                   = a.getString(R.styleable.settingLayoutStyle_hint);
        mEditSetting            = a.getString(R.styleable.settingLayoutStyle_editSetting);
        titleColor              = a.getColor(R.styleable.settingLayoutStyle_titleColor, getResources().getColor(R.color.textBlack));
        settingColor            = a.getColor(R.styleable.settingLayoutStyle_settingColor, getResources().getColor(R.color.primaryBlue));
        editTextColor           = a.getColor(R.styleable.settingLayoutStyle_editSettingColor, getResources().getColor(R.color.primaryBlue));
        deActiveSettingColor    = a.getColor(R.styleable.settingLayoutStyle_deActiveSettingColor, getResources().getColor(R.color.textLightGrey));
        hintColor               = a.getColor(R.styleable.settingLayoutStyle_hintColor, getResources().getColor(R.color.textLightGrey));
        // Read before initView runs, since initView branches on it.
        type                    = a.getInteger(R.styleable.settingLayoutStyle_settingType, TYPE_TEXTVIEW);
        isDeactive              = a.getBoolean(R.styleable.settingLayoutStyle_deActive, false);
        showArrow               = a.getBoolean(R.styleable.settingLayoutStyle_showArrow, false);
        isUnderline             = a.getBoolean(R.styleable.settingLayoutStyle_underline, true);
        etInputType             = a.getInt(R.styleable.settingLayoutStyle_android_inputType, 0);
        etImeOptions            = a.getInt(R.styleable.settingLayoutStyle_android_imeOptions, 0);
        drawableLeftId          = a.getResourceId(R.styleable.settingLayoutStyle_drawableLeft, 0);
        drawableBackground      = a.getDrawable(R.styleable.settingLayoutStyle_android_background);
        underlineResId          = R.drawable.underline_cloudblue;
        // Converts the dimension to whole pixels; 0 when absent means updateUI applies no size.
        settingTextSize         = a.getDimensionPixelSize(R.styleable.settingLayoutStyle_settingTextSize, 0);
        a.recycle();
    }

    /**
     * UI Update
     */
    private void updateUI() {
        tvTitle.setText(mTitle);
        tvTitle.setTextColor(titleColor);
        // 0 means no icon; an icon set by an earlier call stays, since nothing clears it.
        if(drawableLeftId != 0) {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawableLeftId, 0, 0, 0);
        }
        // TextUtils.isEmpty treats null and "" alike, so the "" written by init hides the
        // subtitle.
        if (TextUtils.isEmpty(mSubTitle)) {
            tvSubTitle.setVisibility(GONE);
        } else {
            tvSubTitle.setVisibility(VISIBLE);
            tvSubTitle.setText(mSubTitle);
        }

        if (tvSettingsText != null) {
            tvSettingsText.setText(mSetting);
        }

        if(etSettingsEdit != null) {
            etSettingsEdit.setHint(mHint);
            // A null or empty value is skipped and leaves whatever the field already holds.
            if(!TextUtils.isEmpty(mEditSetting)) etSettingsEdit.setText(mEditSetting);
            // 0 means the attribute was absent, so the layout's own input type and IME action are
            // kept.
            if(etInputType != 0) etSettingsEdit.setInputType(etInputType);
            if(etImeOptions != 0) etSettingsEdit.setImeOptions(etImeOptions);
        }

        int selectedColor = isDeactive ? deActiveSettingColor : settingColor;

        if (tvSettingsText != null) tvSettingsText.setTextColor(selectedColor);
        if (etSettingsEdit != null) {
            selectedColor = isDeactive ? deActiveSettingColor : editTextColor;
            // A color of 0, fully transparent, counts as unset and falls back to settingColor; an
            // editSettingColor of #00000000 therefore shows in settingColor.
            etSettingsEdit.setTextColor(selectedColor == 0 ? settingColor : selectedColor);
            etSettingsEdit.setHintTextColor(hintColor);
            // Uses the pixel unit because the value is already in pixels; the default unit would
            // treat it as sp and scale it a second time.
            if(settingTextSize != 0) etSettingsEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingTextSize);
        }

        if(ivArrow != null) ivArrow.setVisibility(showArrow ? VISIBLE : GONE);

        // A background from android:background wins in both branches; the underline flag only
        // chooses between the underline drawable and no background when none is given.
        if(isUnderline) {
            if(drawableBackground != null) {
                setBackground(drawableBackground);
            } else {
                setBackgroundResource(R.drawable.underline_cloudblue);
            }
        } else {
            if(drawableBackground != null) {
                setBackground(drawableBackground);
            } else {
                setBackground(null);
            }
        }

    }

    /**
     * EditText의 값 반환
     * @return edit text, or null if there is no EditText
     */
    public String getEditString() {
        if(etSettingsEdit != null) {
            // The live text, including user edits.
            return etSettingsEdit.getText().toString();
        }
        return null;
    }

    /**
     * 설정값 반환
     * @return settingText
     */
    public String getSettingText() {
        // The last value given by attribute, init or setSettingText.
        return ( mSetting );
    }

    /**
     * 초기값 대입
     * @param title Set Default title
     * @param setting Set Default settings test.
     * @param isDeactive set Deactive
     */
    public void init(String title, String setting, boolean isDeactive) {
        // Resets the display flags to their attribute defaults while keeping colors, hint, edit
        // text and type.
        mTitle = title;
        mSubTitle = "";
        mSetting = setting;
        this.isDeactive = isDeactive;
        showArrow = false;
        isUnderline = true;
        drawableLeftId = 0;
        settingTextSize = 0;
        updateUI();
    }

    /**
     * 활성화 여부 대입 ( checkbox )
     * @param isChecked boolean value
     */
    public void setChecked(boolean isChecked) {
        // Delegates with notification turned on.
        setChecked(isChecked, true);
    }
    private boolean bNotify = true;

    public void setEditString(String edit) {
        // An empty or null value leaves the field's current text in place, since updateUI writes
        // only non-empty text.
        mEditSetting = edit;
        updateUI();
    }
    public void setOnSettingClickListener(OnSettingClickListener listener) {
        this.mSettingClickListener = listener;
    }

    public void setSettingText(String str) {
        mSetting = str;
        updateUI();
    }

    /**
     * type 대입 후 view 재구성
     * @param type 선언한 type를 대입
     */
    public void setType(int type) {
        // Must be assigned before initView, which reads it to decide the edit field's visibility
        // and click forwarding. Views inflated before are dropped, so the row is built once.
        this.type = type;
        removeAllViews();
        initView(context);
    }
    /**
     * Kept from the constructor for setType, which inflates later.
     */
    private Context context;

    /**
     * 활성화 여부 대입 ( checkbox )
     * @param isChecked boolean value
     * @param bNotify event fire
     */
    public void setChecked(boolean isChecked, boolean bNotify) {
        // Checked means active; passing false switches the value to deActiveSettingColor.
        isDeactive = !isChecked;
        this.bNotify = bNotify;
        updateUI();
    }

    public SettingLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        // Attributes are read before inflating, so initView sees the type and updateUI sees the
        // values.
        setAttribute(attr);
        initView(context);
    }

    public SettingLayout(Context context, AttributeSet attr, int defStyleAttr) {
        // Follows the same order as the two-argument constructor.
        super(context, attr, defStyleAttr);
        this.context = context;
        setAttribute(attr);
        initView(context);
    }
}
