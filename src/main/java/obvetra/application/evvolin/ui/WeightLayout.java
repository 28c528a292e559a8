/*
 * Compound weight input that inflates a unit label, a main number field and an optional ounce
 * field, set up once from settings in initView. With ounces on, the main field holds the whole
 * part and the ounce field holds sixteenths. getWeight, setWeight and setUseOz convert between
 * that pair and a single float; otherwise the main field alone holds the value. Text watchers trim
 * decimals typed past a limit, and updateUI shows the ounce row only when the non-standard unit is
 * active with ounces enabled.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;

public class  WeightLayout extends LinearLayout {

    private Context mContext;
    private TextView tvMain;
    private EditText etMain;
    private EditText etOz;
    private ViewGroup mLayoutOz;
    private boolean mUseOz;
    private boolean mIsStandardWeightUnitUsed;
    private String mWeightUnitForUI;
    private String mDecimalSeperatorByLocale;

    /**
     * Cuts trailing characters so that at most digit characters follow the locale's decimal
     * separator; e.g., "3.456" with digit 2 loses one character and becomes "3.45". Editing s
     * inside afterTextChanged fires the watcher again, and that pass finds the text within the
     * limit and leaves it alone. Text with no separator, or text ending in it, is not changed.
     */
    private Editable adjustEditableForDecimalLimit(Editable s, int digit) {
        String formattedNumber = s.toString();
        int decimalDotIndex = formattedNumber.indexOf(mDecimalSeperatorByLocale);

        if (decimalDotIndex >= 0)
        {
            if (decimalDotIndex + 1 < formattedNumber.length())
            {
                String decimalString = formattedNumber.substring(decimalDotIndex + 1);

                if (decimalString.length() > digit)
                {
                    s.delete(s.length() - (decimalString.length() - digit),
                            s.length());
                }
            }
        }

        return s;
    }

    private void updateUI() {
        tvMain.setText(mWeightUnitForUI);

        // setUseOz returns early under the standard unit, so ounces can't be switched on there;
        // this check still hides the row in that case.
        if (mIsStandardWeightUnitUsed == true || mUseOz == false) {
            mLayoutOz.setVisibility(GONE);
        }
        else {
            mLayoutOz.setVisibility(VISIBLE);
        }
    }

    public String getText() {
        return etMain.getText().toString();
    }

    // ml 또는 kg 서브 항목에는 oz 단위의 경우, 파운드 값으로 리턴해야 한다.
    public float getWeight() {
        // Ounces count as sixteenths of a main unit; e.g., main 5 and ounces 8 give 5 + 8/16 =
        // 5.5.
        if (mUseOz) {
            return Util.parseFloatByLocale(etMain.getText().toString()) + Util.parseFloatByLocale(etOz.getText().toString()) / 16.f;
        }
        else {
            return Util.parseFloatByLocale(etMain.getText().toString());
        }
    }

    protected void initView(Context context) {
        // Settings are read once here and not read again by this class, so a later settings change
        // needs a new view.
        mIsStandardWeightUnitUsed = SettingsUtil.getInstance().getStandardWeightUnitUsed();
        mWeightUnitForUI = UnitUtils.getWeightUnit(mContext);
        mDecimalSeperatorByLocale = Util.getDecimalSeperatorByLocale();


        // Inflates into this layout with attachToRoot true, so the findViewById calls below find
        // the inflated children.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_weight_layout, this, true);

        tvMain = (TextView) findViewById(R.id.tvMain);
        mLayoutOz = (ViewGroup) findViewById(R.id.lyOz);

        etMain = (EditText) findViewById(R.id.etMain);
        // Losing focus hides the keyboard; gaining focus selects all text so typing replaces the
        // old value.
        etMain.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) WeightLayout.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMain.getWindowToken(), 0);
                } else {
                    etMain.setSelection(0, etMain.length());
                }
            }
        });

        etMain.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s)
            {
                //adjust decimal point count
                adjustEditableForDecimalLimit(s, mUseOz == true ? 1 : 2);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        etOz = (EditText) findViewById(R.id.etSub);
        etOz.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) WeightLayout.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etOz.getWindowToken(), 0);
                } else {
                    etOz.setSelection(0, etOz.length());
                }
            }
        });

        etOz.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s)
            {
                //adjust decimal point count
                adjustEditableForDecimalLimit(s, 1);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        updateUI();
    }

    public WeightLayout(Context context) {
        super(context);

        // mContext has to be set before initView, because initView passes it to UnitUtils.
        mContext = context;

        initView(context);
    }

    public WeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        initView(context);
    }

    public WeightLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        initView(context);
    }

    // ml 또는 kg 서브 항목에는 oz 단위의 경우, 파운드 값으로 넘겨야 한다.
    public void setWeight(float weight) {
        if (mUseOz) {
            // Zero or negative weights blank the fields instead of showing a number.
            if (weight <= 0) {
                etMain.setText("");
                etOz.setText("");
            } else {
                // Splits the weight into whole part and ounces; e.g., 5.5 gives main 5 and
                // (5.5-5)*16 = 8 ounces.
                int main = (int)weight;

                etMain.setText(mContext.getString(R.string.format_float_value_d_point_1, (float)main));
                etOz.setText(mContext.getString(R.string.format_float_value_d_point_1, (weight - main) * 16.0f));
            }
        } else {
            if (weight <= 0) {
                etMain.setText("");
            } else {
                etMain.setText(mContext.getString(R.string.format_float_value_d_point_2, weight));
            }
        }

        updateUI();
    }

    public void setUseOz(boolean useOz) {
        // Under the standard weight unit the ounce mode stays off and the call does nothing.
        if (mIsStandardWeightUnitUsed) {
            return;
        }

        boolean wasUseOz = mUseOz;
        mUseOz = useOz;

        if (mUseOz) {
            // Turning ounces on from off reads only the main field, while a call with ounces
            // already on joins both fields again. The value is then split the same way as in
            // setWeight.
            float weight = wasUseOz ? getWeight() : Util.parseFloatByLocale(etMain.getText().toString());

            if (weight <= 0) {
                etMain.setText("");
                etOz.setText("");
            } else {
                int main = (int)weight;

                etMain.setText(mContext.getString(R.string.format_float_value_d_point_1, (float)main));
                etOz.setText(mContext.getString(R.string.format_float_value_d_point_1, (weight - main) * 16.0f));
            }
        } else {
            // Turning ounces off folds any ounce value into the main field; e.g., main 5 and
            // ounces 8 become 5.5.
            float weight = Util.parseFloatByLocale(etMain.getText().toString()) + (wasUseOz ? Util.parseFloatByLocale(etOz.getText().toString()) / 16.0f : 0);

            if (weight <= 0) {
                etMain.setText("");
            } else {
                etMain.setText(mContext.getString(R.string.format_float_value_d_point_2, weight));
            }
        }

        updateUI();
    }
}
