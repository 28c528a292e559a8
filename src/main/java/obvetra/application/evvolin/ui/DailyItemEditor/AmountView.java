/*
 * A compound Android view for editing the amount of a daily record item: it inflates a layout with
 * an amount field, six step buttons, an alarm button and a unit toggle that is shown only for
 * weaning and snack items. The constructors wire the listeners, and init(DailyRecordItem) is
 * expected next, because it sets the display unit, the mode flags, the limit and the starting
 * amount that everything else reads. Before init, mMaxAmount is 0, so every step click clamps the
 * amount to 0. Typing and step clicks keep mAmount within [0, mMaxAmount]. Only the unit toggle
 * writes the changed amount back into the record item.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;

public class AmountView extends LinearLayout {

	private static final String TAG = "AmountView";

	private Context mContext;

	private Button btAmountMinus20;
	private Button btAmountMinus10;
	private Button btAmountMinus5;
	private Button btAmountPlus5;
	private Button btAmountPlus10;
	private Button btAmountPlus20;

	private ImageButton btAddAlarm;

	private LinearLayout lyChangeUnit;
	private TextView tvChangedValue;
	private TextView tvChangeUnit;

	private EditText etAmount;
	private TextView tvUnit;

	/**
	 * Amount in the unit named by mUnit. During init it can briefly be negative, meaning no amount
	 * yet, until it is replaced by mDefaultAmount.
	 */
	private float mAmount;
	/**
	 * System unit key, used for conversions and returned by getUnit; mUnitForString holds the
	 * label shown in tvUnit.
	 */
	private String mUnit;
	private float mMaxAmount;
	private float mDefaultAmount;

	private DailyRecordItem mDailyRecordItem;
	private String mType;

	private boolean mIsMl;
	private boolean mIsGram;
	/**
	 * True only after init takes the weaning/snack branch; it decides whether the weight modes
	 * (gram, oz) can be active at all.
	 */
	private boolean mIsAvailableWeightUnit;
	/**
	 * Whether the standard weaning unit in settings is volume. It is compared with
	 * mIsVolumeUnitOnScreen to decide whether the toggle shows a converted preview.
	 */
	private boolean mIsVolumeUnit;
	private boolean mIsVolumeUnitOnScreen;

	private String mUnitForString;
	/**
	 * Unit the toggle would switch to, used as the conversion target for the preview in
	 * updateUI_toggleAmount.
	 */
	private String mToggleButonUnit;
	private String mToggleButtonUnitForString;

	public AmountView(Context context) {
		super(context);
		initView(context);
	}

	public AmountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public AmountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * The layout is inflated with attachToRoot true, so its children are found with this view's
	 * findViewById. Listeners are attached once here; init can be called again without adding
	 * duplicates.
	 */
	private void initView(Context context) {
		mContext = context;

		LayoutInflater infService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		infService.inflate(R.layout.daily_item_editor_amount, this, true);

		btAddAlarm = (ImageButton) findViewById(R.id.btAddAlarm);
		btAmountMinus20 = (Button) findViewById(R.id.btAmountMinus20);
		btAmountMinus10 = (Button) findViewById(R.id.btAmountMinus10);
		btAmountMinus5 = (Button) findViewById(R.id.btAmountMinus5);
		etAmount = (EditText) findViewById(R.id.etAmount);
		tvUnit = (TextView) findViewById(R.id.tvUnit);
		btAmountPlus5 = (Button) findViewById(R.id.btAmountPlus5);
		btAmountPlus10 = (Button) findViewById(R.id.btAmountPlus10);
		btAmountPlus20 = (Button) findViewById(R.id.btAmountPlus20);

		etAmount.addTextChangedListener(onTextWatcher);
		etAmount.setOnFocusChangeListener(onAmountFocusChangeListener);
		btAmountMinus20.setOnClickListener(onAmountMinus20);
		btAmountMinus10.setOnClickListener(onAmountMinus10);
		btAmountMinus5.setOnClickListener(onAmountMinus5);
		btAmountPlus5.setOnClickListener(onAmountPlus5);
		btAmountPlus10.setOnClickListener(onAmountPlus10);
		btAmountPlus20.setOnClickListener(onAmountPlus20);

		// hide the smallest step buttons on narrow screens
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width is converted to dp, for example 720 px at density 2.0 gives 360 dp and keeps the
		// ±5 buttons, while 480 px at density 1.5 gives exactly 320 dp and hides them.
		int width_dp = (int) (metrics.widthPixels / metrics.density);
		if (width_dp <= 320) {
			btAmountMinus5.setVisibility(View.GONE);
			btAmountPlus5.setVisibility(View.GONE);
		}

		lyChangeUnit = (LinearLayout) findViewById(R.id.lyChangeUnit);
		tvChangedValue = (TextView) findViewById(R.id.tvChangedValue);
		tvChangeUnit = (TextView) findViewById(R.id.tvChangeUnit);
		lyChangeUnit.setOnClickListener(onUnitChange);
	}

	/**
	 * The record's own unit is kept in unit as the conversion source, and mUnit starts as the
	 * system volume unit for every type; only the weaning/snack branch replaces it.
	 */
	public void init(DailyRecordItem dailyRecordItem) {
		mDailyRecordItem = dailyRecordItem;

		mType = dailyRecordItem.getType();
		mAmount = dailyRecordItem.getAmount();

		String unit = dailyRecordItem.getVolumeUnit();

		mUnit = UnitUtils.getSystemVolumeUnit(mContext);
		mUnitForString = UnitUtils.getVolumeUnit(mContext);
		mToggleButonUnit = "";
		mToggleButtonUnitForString = "";

		TextView tvAmountTitle = (TextView) this.findViewById(R.id.tvAmountTitle);

		mIsMl = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
		mIsGram = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
		mIsAvailableWeightUnit = false;
		mIsVolumeUnit = true;
		mIsVolumeUnitOnScreen = true;

		// The non-food branches differ only in title and alarm-button visibility. Each converts
		// the stored amount with convertVolumeUnitValue and keeps the toggle hidden.
		if ("pumped_milk".equals(mType)) {
			tvAmountTitle.setText(R.string.amount_of_milk_bottle);
			btAddAlarm.setVisibility(View.VISIBLE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);

		} else if ("pumping".equals(mType)) {
			tvAmountTitle.setText(R.string.amount_of_mother_milk_pump);
			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);

		} else if ("dried_milk".equals(mType)) {
			tvAmountTitle.setText(R.string.dry_milk_amount);
			btAddAlarm.setVisibility(View.VISIBLE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);

		} else if ("weaning".equals(mType) || "snack".equals(mType)) {
			tvAmountTitle.setText(R.string.food_amount);
			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.VISIBLE);

			String systemUnit;
			// A negative stored amount means no value yet, so the system weaning unit is used.
			// Otherwise the stored unit picks the volume or weight family, and an unrecognised
			// unit is treated as "ml".
			if (mAmount < 0) {
				systemUnit = UnitUtils.getSystemWeaningUnit(mContext);
			} else {
				String checkUnit = unit;
				if (!UnitUtils.isValidUnit(mContext, checkUnit)) {
					checkUnit = "ml";
				}

				if (UnitUtils.isVolumeUnit(mContext, checkUnit)) {
					systemUnit = UnitUtils.getSystemVolumeUnit(mContext);
				} else {
					systemUnit = UnitUtils.getSystemFeedWeightUnit(mContext);
				}
			}

			mUnit = systemUnit;
			mUnitForString = UnitUtils.getWeaningUnitFromSystem(mContext, systemUnit);

			mIsAvailableWeightUnit = true;
			mIsVolumeUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
			// The toggle always offers the family that is not on screen: a volume display offers
			// the feed weight unit, a weight display offers the volume unit.
			mIsVolumeUnitOnScreen = UnitUtils.isStandardWeaningUnit(mContext, mUnit);

			if (mIsVolumeUnitOnScreen) {
				mToggleButonUnit = UnitUtils.getSystemFeedWeightUnit(mContext);
				mToggleButtonUnitForString = UnitUtils.getFeedWeightUnit(mContext);
			} else {
				mToggleButonUnit = UnitUtils.getSystemVolumeUnit(mContext);
				mToggleButtonUnitForString = UnitUtils.getVolumeUnit(mContext);
			}

			mAmount = UnitUtils.convertWeaningUnitValue(mContext, mAmount, unit, mUnit);
		} else if ("milk".equals(mType)) {
			tvAmountTitle.setText(R.string.milk_amount);
			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);

		} else if ("water".equals(mType)) {
			tvAmountTitle.setText(R.string.water_amount);
			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);

		} else {
			tvAmountTitle.setText(mContext.getString(R.string.amount));
			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);

			mAmount = UnitUtils.convertVolumeUnitValue(mAmount, unit);
		}

		// Input type and limits depend on the flags set above, and setMaxValue must run before the
		// fallback below because it sets mDefaultAmount.
		setEditTextInputType();
		setMaxValue();

		// A saved preference can replace the amount. A negative result falls back to the default,
		// for example 80 in ml mode or 3 in fl oz mode.
		mAmount = AmountPref.getAmountFromPref(mContext, mType, mAmount);

		if (mAmount < 0) {
			mAmount = mDefaultAmount;
		}

		updateUI_amount();
		tvUnit.setText(mUnitForString);
		updateUI_AddButtons();
		updateUI_toggleAmount();
		updateUI_toggleUnit();
	}

	public void setOnAddAlarm(OnClickListener onclick) {
		btAddAlarm.setOnClickListener(onclick);
	}

	/**
	 * Parses the field text, not mAmount, so it reflects unsaved typing; empty or malformed text
	 * is handled by Util.parseFloatByLocale.
	 */
	public float getAmount() {
		return Util.parseFloatByLocale(etAmount.getText().toString());
	}

	/**
	 * The base is mAmount, reset to 0 if either it or the parsed field is negative; the step is
	 * added and the result clamped. For example, with 15 ml and the -20 button, 15 - 20 = -5
	 * becomes 0; with 23.5 oz, a limit of 24 and +1, the result 24.5 becomes 24.
	 */
	private void addAmount(float value) {
		float amount = mAmount;
		float newAmount = getAmount();

		if (newAmount < 0 || amount < 0) {
			amount = 0;
		}

		amount += value;

		if (amount < 0) {
			amount = 0;
		} else if (amount > mMaxAmount) {
			amount = mMaxAmount;
		}

		mAmount = amount;

		updateUI_amount();
		updateUI_toggleAmount();
	}

	private TextWatcher onTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the field sets mAmount to 0 but leaves the text empty, so the user can type
			// a fresh value.
			if (TextUtils.isEmpty(s)) {
				mAmount = 0;
			} else {
				mAmount = getAmount();

				if (mAmount > mMaxAmount) {
					mAmount = mMaxAmount;
					// updateUI_amount detaches this watcher before rewriting the field, so
					// clamping does not re-enter here.
					updateUI_amount();
				} else if (mAmount < 0) {
					mAmount = 0;
					// This setText runs with the watcher still attached, so it re-enters once,
					// parses "0" and stops.
					etAmount.setText("0");
				}
			}
		}
	};

	private OnFocusChangeListener onAmountFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// An empty field on focus loss is filled with "0"; the watcher then sets mAmount to 0
			// as well.
			if (hasFocus == false) {
				String string = etAmount.getText().toString();
				if (TextUtils.isEmpty(string)) {
					etAmount.setText("0");
				}
			}
		}
	};

	/**
	 * Each step button has three sizes, picked by the same mode checks as updateUI_AddButtons, so
	 * the labels match the steps: oz uses 1/0.2/0.1, fl oz 5/1/0.25, and ml/gram 20/10/5.
	 */
	private OnClickListener onAmountMinus20 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(-1);
			} else if (isFloz()) {
				addAmount(-5);
			} else {
				addAmount(-20);
			}
		}
	};

	private OnClickListener onAmountMinus10 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(-0.2f);
			} else if (isFloz()) {
				addAmount(-1);
			} else {
				addAmount(-10);
			}
		}
	};

	private OnClickListener onAmountMinus5 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(-0.1f);
			} else if (isFloz()) {
				addAmount(-0.25f);
			} else {
				addAmount(-5);
			}
		}
	};

	private OnClickListener onAmountPlus5 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(0.1f);
			} else if (isFloz()) {
				addAmount(0.25f);
			} else {
				addAmount(5);
			}
		}
	};

	private OnClickListener onAmountPlus10 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(0.2f);
			} else if (isFloz()) {
				addAmount(1);
			} else {
				addAmount(10);
			}
		}
	};

	private OnClickListener onAmountPlus20 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOz()) {
				addAmount(1);
			} else if (isFloz()) {
				addAmount(5);
			} else {
				addAmount(20);
			}
		}
	};

	private OnClickListener onUnitChange = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The old value and unit are captured first, because the fields are overwritten before
			// the conversion.
			float oldValue = mAmount;
			String oldUnit = mUnit;

			mToggleButonUnit = mUnit;
			mToggleButtonUnitForString = mUnitForString;

			if (mIsVolumeUnitOnScreen == true) {
				mIsVolumeUnitOnScreen = false;
				mUnit = UnitUtils.getSystemFeedWeightUnit(mContext);
				mUnitForString = UnitUtils.getFeedWeightUnit(mContext);
			} else {
				mIsVolumeUnitOnScreen = true;
				mUnit = UnitUtils.getSystemVolumeUnit(mContext);
				mUnitForString = UnitUtils.getVolumeUnit(mContext);
			}

			// The input type and the new unit's limits are set before converting, so
			// updateUI_amount clamps against the limit of the new unit.
			setEditTextInputType();
			setMaxValue();

			mAmount = UnitUtils.convertWeaningUnitValue(mContext, oldValue, oldUnit, mUnit);
			// The record item is updated both with the amount in the new unit and with its
			// standard-unit value.
			mDailyRecordItem.setAmountWithUnit(mAmount, mUnit);
			mDailyRecordItem.setAmountStd(UnitUtils.getWeaningValueInStandardUnit(mContext, mAmount, mUnit));
			tvUnit.setText(mUnitForString);
			updateUI_amount();
			updateUI_AddButtons();
			updateUI_toggleAmount();
			updateUI_toggleUnit();
		}
	};

	/**
	 * Exactly one of isOz, isFloz and isMlorGram is true for any flag combination. isOz requires
	 * weight on screen and a non-gram setting.
	 */
	private boolean isOz() {
		return (mIsAvailableWeightUnit == true && mIsVolumeUnitOnScreen == false && mIsGram == false);
	}

	/**
	 * Fl oz mode means volume on screen (always so when the toggle is unavailable) with a non-ml
	 * setting; weight on screen always gives false.
	 */
	private boolean isFloz() {
		if (mIsAvailableWeightUnit == true) {
			if (mIsVolumeUnitOnScreen == false) {
				return false;
			}
			return (mIsMl == false);
		}

		return (mIsMl == false);
	}

	private boolean isMlorGram() {
		if (mIsAvailableWeightUnit == true) {
			return (mIsVolumeUnitOnScreen == true && mIsMl == true || mIsVolumeUnitOnScreen == false && mIsGram == true);
		}

		return mIsMl;
	}

	private void setEditTextInputType() {
		// ml/gram accept whole numbers up to 4 characters (at most 9999); oz accepts decimals in 4
		// characters, for example "23.5"; fl oz allows 5, for example "10.25".
		if (isMlorGram()) {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
			etAmount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		} else if (isOz()) {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			etAmount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		} else {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			etAmount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		}
	}

	/**
	 * Volume limits come from the database helper constants; weight limits are literal: in grams
	 * 700 for solid food and pumping, otherwise 500; in oz 24 and 17. The default is 80 in ml/gram
	 * modes and 3 in fl oz/oz modes.
	 */
	private void setMaxValue() {
		boolean isSolidFood = ("weaning".equals(mType) || "snack".equals(mType));
		boolean isPumping = "pumping".equals(mType);

		if (mIsVolumeUnitOnScreen == true) {
			if (mIsMl == true) {
				mDefaultAmount = 80;
				if (isSolidFood) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_FOOD_AMOUNT_IN_ML;
				} else if (isPumping) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_PUMPING_AMOUNT_IN_ML;
				} else {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
				}
			} else {
				mDefaultAmount = 3;
				if (isSolidFood) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_FOOD_AMOUNT_IN_FLOZ;
				} else if (isPumping) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_PUMPING_AMOUNT_IN_FLOZ;
				} else {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
				}
			}
		} else {
			if (mIsGram == true) {
				mDefaultAmount = 80;
				if (isSolidFood) {
					mMaxAmount = 700;
				} else if (isPumping) {
					mMaxAmount = 700;
				} else {
					mMaxAmount = 500;
				}
			} else {
				mDefaultAmount = 3;
				if (isSolidFood) {
					mMaxAmount = 24;
				} else if (isPumping) {
					mMaxAmount = 24;
				} else {
					mMaxAmount = 17;
				}
			}
		}

	}

	private void updateUI_AddButtons() {

		if (isOz()) {
			btAmountMinus20.setText("-1");
			btAmountMinus10.setText("-0.2");
			btAmountMinus5.setText("-0.1");
			btAmountPlus5.setText("+0.1");
			btAmountPlus10.setText("+0.2");
			btAmountPlus20.setText("+1");
		} else if (isFloz()) {
			btAmountMinus20.setText("-5");
			btAmountMinus10.setText("-1");
			btAmountMinus5.setText("-0.25");
			btAmountPlus5.setText("+0.25");
			btAmountPlus10.setText("+1");
			btAmountPlus20.setText("+5");
		} else {
			btAmountMinus20.setText("-20");
			btAmountMinus10.setText("-10");
			btAmountMinus5.setText("-5");
			btAmountPlus5.setText("+5");
			btAmountPlus10.setText("+10");
			btAmountPlus20.setText("+20");
		}
	}

	private void updateUI_amount() {
		// The watcher is detached so writing the formatted text does not trigger afterTextChanged,
		// which would parse it back into mAmount.
		etAmount.removeTextChangedListener(onTextWatcher);

		if (mAmount > mMaxAmount) {
			mAmount = mMaxAmount;
		} else if (mAmount < 0) {
			mAmount = 0;
		}

		String amountStr = getAmountStringByLocale(mAmount);
		etAmount.setText(amountStr);
		etAmount.addTextChangedListener(onTextWatcher);
	}

	private void updateUI_toggleAmount() {
		if (lyChangeUnit.getVisibility() == View.VISIBLE) {
			// A converted preview appears only when the family on screen differs from the standard
			// setting. For example, if the standard is volume and weight is shown, the toggle
			// shows the amount in the volume unit; otherwise it is blank.
			if (mIsVolumeUnit != mIsVolumeUnitOnScreen) {
				float value = UnitUtils.convertWeaningUnitValue(mContext, mAmount, mUnit, mToggleButonUnit);
				tvChangedValue.setText(getAmountStringByLocale(value, mToggleButonUnit));
			} else {
				tvChangedValue.setText("");
			}
		}
	}

	private void updateUI_toggleUnit() {
		if (lyChangeUnit.getVisibility() == View.VISIBLE) {
			if (mIsVolumeUnitOnScreen) {
				tvChangeUnit.setText(mToggleButtonUnitForString);
			} else {
				tvChangeUnit.setText(mToggleButtonUnitForString);
			}
		}
	}

	/**
	 * Formatting follows the same mode checks as the step buttons, so the precision shown matches
	 * the step sizes.
	 */
	private String getAmountStringByLocale(float value) {
		if (isOz()) {
			return UnitUtils.getOzString(value);
		} else if (isFloz()) {
			return UnitUtils.getFlozString(value);
		}

		return UnitUtils.getStandardValueString(value);
	}

	private String getAmountStringByLocale(float value, String unit) {
		return UnitUtils.getStringOfValueOfWeaning(mContext, value, unit);
	}

	/**
	 * Returns the system unit key, not the display label in tvUnit; after a toggle it is the unit
	 * stored in the record item.
	 */
	public String getUnit() {
		return mUnit;
	}
}
