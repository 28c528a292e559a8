/*
 * Turns one DailyRecordItem into display strings and resource values for a daily activity record
 * row: a header date with a day count since the birthday, start and end clock times, a subtitle, a
 * per-type detail line and an icon/color/title map. The constructor stores the context and record
 * and reads the 24-hour clock preference once, and every time method shares that flag.
 * getSecondInfo and getTypeValues both branch on the record's type string, and getSecondInfo hands
 * off to one private formatter per type group. The formatters clamp negative amounts and
 * durations, convert stored amounts from the record's saved unit, and append a duration when one
 * is set.
 */
package obvetra.application.evvolin.ui.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Activity Record view's view helper.
 */
public class ActivityRecordViewHelper {
	/**
	 * Log tag used when getSubTitle meets a hospital type it does not map.
	 */
	private static final String TAG = "ActivityRecordViewHelp";
	
	private final Context mContext;
	/**
	 * Read once in the constructor, so getStartTime, getEndTime and getTimeAmPm all follow the
	 * clock setting as it was when this helper was built.
	 */
	private final boolean mIs24hFormat;
	/**
	 * The record every getter reads; nothing in this class writes to it after construction.
	 */
	protected DailyRecordItem mRecordItem;

	public ActivityRecordViewHelper(Context context, DailyRecordItem recordItem) {
		mContext = context;
		mRecordItem = recordItem;
		mIs24hFormat = Util.is24Format(context);
	}

	/**
	 * Builds "<long date with year> (<day count>)", where the day count comes from the span
	 * between the birthday calendar's millis and the record's start millis.
	 */
	public String getHeadDate() {
		return String.format("%1$s (%2$s)",
				EvvoLinUtils.getDayStringLongWithYear(mContext, mRecordItem.getMillis()),
				EvvoLinUtils.getDaysBasedOnTotalDaysString(mContext, BackendUtil.getBirthdayCalendar().getTimeInMillis(), mRecordItem.getMillis()));
	}
	
	/**
	 * Formats only the record's start instant, honoring the cached 24-hour flag.
	 */
	public String getStartTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mRecordItem.getMillis());
		return EvvoLinUtils.getTimeDigitalClockString(mContext,
				calendar, mIs24hFormat);
	}
	
	/**
	 * A record counts as having an end only when it ends at least one minute after it starts; a
	 * start of 10:00:00 with an end of 10:00:30, an equal end, or an end before the start all
	 * return null, so callers must check for null before showing it.
	 */
	public String getEndTime() {
		if(mRecordItem.getEndMillis() < mRecordItem.getMillis() + DateUtils.MINUTE_IN_MILLIS) {
			return null;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mRecordItem.getEndMillis());
			return EvvoLinUtils.getTimeDigitalClockString(mContext,
					calendar, mIs24hFormat);
		}
	}
	
	/**
	 * The typed text in a record when inserting new record.
	 */
	public String getSubTitle() {
		String type = mRecordItem.getType();
		if("hospital".equals(type)) {
			String hospitalType = mRecordItem.getHospitalType();
			// Only "checkup" and "disease" are mapped; any other value is logged and gives an
			// empty subtitle.
			switch (hospitalType) {
				case "checkup":
					return mContext.getString(R.string.hospital_type_checkup);
				case "disease":
					return mContext.getString(R.string.hospital_type_disease);
				default:
					Log.e(TAG, "\n\n ===> unknown hospital type! : " + hospitalType + "\n\n");
					return "";
			}
		} else {
			// All other types show the stored item name as is.
			return mRecordItem.getItemName();
		}
	}
	
	/**
	 * Gives the AM/PM marker of the start time in 12-hour mode and an empty string in 24-hour
	 * mode, so it pairs with getStartTime.
	 */
	public String getTimeAmPm() {
		if(!mIs24hFormat) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mRecordItem.getMillis());
			return EvvoLinUtils.getTimeAmPm(mContext, calendar);
		} else {
			return "";
		}
	}

	/**
	 * The extra information expression for each activity type.
	 */
	public String getSecondInfo() {
		String type = mRecordItem.getType();
		
		if("breast_feeding".equals(type)) {
			return getSecondInfoMotherMilk();
		} else if("pumping".equals(type)) {
			return getSecondInfoPumping();
		} else if("pumped_milk".equals(type) || "dried_milk".equals(type)
				|| "milk".equals(type) || "water".equals(type)) {
			return getSecondInfoDryMilk();
		} else if("weaning".equals(type)) {
			return getSecondInfoFood();
		} else if("diaper".equals(type)) {
			return "";
		} else if("sleep".equals(type)) {
			return getSecondInfoSleep();
		} else if("bath".equals(type) || "etc".equals(type)) {
			return getSecondInfoEtc();
		} else if("hospital".equals(type)) {
			return getSecondInfoHospital();
		} else if("temperature".equals(type)) {
			return getSecondInfoTemperature();
		} else if("medicine".equals(type) || "play".equals(type)) {
			return getSecondInfoTimeWithoutName();
		} else if("snack".equals(type)) {
			return getSecondInfoSnack();
		} else {
			return "";
		}
	}
	
	/**
	 * m is the first stored duration and n the second; position "L" shows only m, "R" shows only
	 * n, and the combined positions also show the total m+n.
	 */
	private String getSecondInfoMotherMilk() {
		int m = mRecordItem.getSpentTime();
		int n = mRecordItem.getSpentTime2();
		String position = mRecordItem.getPosition();
		if("B".equals(position) || "BL=R".equals(position)) {
			return mContext.getString(R.string.mother_milk_second_info_both, m, n, m+n);
		} else if("LTR".equals(position)){
			return mContext.getString(R.string.mother_milk_second_info_ltor, m, n, m+n);
		} else if("RTL".equals(position)){
			// For "RTL" the two durations go into the format in reverse order (n first, then m),
			// unlike "LTR" and the both-sides cases.
			return mContext.getString(R.string.mother_milk_second_info_rtol, n, m, m+n);
		} else if("L".equals(position)){
			return mContext.getString(R.string.second_info_duration, m);
		} else if("R".equals(position)){
			return mContext.getString(R.string.second_info_duration, n);
		} else {
			// A missing or unknown position still shows the summed duration, e.g. m=5 and n=7
			// gives 12.
			return mContext.getString(R.string.mother_milk_second_info_unknown, m+n);
		}
	}
	
	/**
	 * Negative stored values are clamped to 0 before formatting, so a corrupt amount shows as zero
	 * rather than a negative volume.
	 */
	private String getSecondInfoDryMilk() {
		int spentTime = mRecordItem.getSpentTime();
		float amount = mRecordItem.getAmount();

		if(spentTime < 0) spentTime = 0;
		if(amount < 0) amount = 0;

		String volumeUnit = UnitUtils.getVolumeUnit(mContext);
		// The stored amount is converted from the record's saved volume unit, while the label
		// comes from the current volume unit setting.
		float value = UnitUtils.convertVolumeUnitValue(amount, mRecordItem.getVolumeUnit());

		String secondInfo = UnitUtils.getStringOfValueOfVolume(value) + volumeUnit;

		// Duration is only appended when positive; amount 120 with 15 minutes gives the formatted
		// 120, the unit, then ", " and the 15-minute duration text.
		if(spentTime > 0) {
			secondInfo = secondInfo + ", "
					+ mContext.getString(R.string.second_info_duration, spentTime);
		}
		return secondInfo;
	}

	/**
	 * Formats weaning food as the amount in the unit the settings choose, plus a second reading in
	 * parentheses when the record was saved in the other unit family, plus an optional duration.
	 */
	private String getSecondInfoFood() {
		int spentTime = mRecordItem.getSpentTime();
		float amount = mRecordItem.getAmount();

		if(amount < 0) amount = 0;
		if(spentTime < 0) spentTime = 0;

		// The setting picks between the standard weaning unit (volume) and the feed weight unit
		// for the main reading.
		boolean isSetStandardUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
		boolean wasStandardWeaningUnitUsed = UnitUtils.isStandardWeaningUnit(mContext, mRecordItem.getVolumeUnit());
		String unitName = isSetStandardUnit ? UnitUtils.getVolumeUnit(mContext) : UnitUtils.getFeedWeightUnit(mContext);
		float value = UnitUtils.convertWeaningUnitValue(amount, mRecordItem.getVolumeUnit());
		String weaningValue = UnitUtils.getStringOfValueOfWeaningWithUnit(mContext, value, unitName);

		String comparableUnitStringWithValue = "";
		// The bracketed comparison is added only when the current setting and the saved unit's
		// family differ; when both are standard or both are weight, only the main reading shows.
		if(isSetStandardUnit != wasStandardWeaningUnitUsed) {
			String comparableUnitName = "";
			// The comparison is written in the system unit of the family the record was saved in.
			if (wasStandardWeaningUnitUsed) {
				comparableUnitName = UnitUtils.getSystemVolumeUnit(mContext);
			} else {
				comparableUnitName = UnitUtils.getSystemFeedWeightUnit(mContext);
			}
			float comparableValue = UnitUtils.convertWeaningUnitValue(mContext, amount, mRecordItem.getVolumeUnit(), comparableUnitName);
			String comparableWeaningUnitName = UnitUtils.getWeaningUnitFromSystem(mContext, comparableUnitName);
			comparableUnitStringWithValue = UnitUtils.getStringOfValueOfWeaningWithUnit(mContext, comparableValue, comparableWeaningUnitName);
		}

		return weaningValue
				+ (TextUtils.isEmpty(comparableUnitStringWithValue) ? "" : " (" + comparableUnitStringWithValue + ")")
				+ ((spentTime > 0) ? (", "	+ mContext.getString(R.string.second_info_duration, spentTime)) : "");
	}
	
	/**
	 * m and n are the two stored durations; the amount part comes first and the duration part
	 * follows after a comma.
	 */
	private String getSecondInfoPumping() {
		int m = mRecordItem.getSpentTime();
		int n = mRecordItem.getSpentTime2();
		String position = mRecordItem.getPosition();
		String volumeUnit = UnitUtils.getVolumeUnit(mContext);

		float amount = mRecordItem.getAmount();
		if(amount < 0) amount = 0;
		float leftAmount = mRecordItem.getLeftAmount();
		if(leftAmount < 0) leftAmount = 0;
		float rightAmount = mRecordItem.getRightAmount();
		if(rightAmount < 0) rightAmount = 0;

		String secondInfo = "";
		String secondInfoAmount = "";
		// A per-side amount above zero selects the left/right format; the total shown is the sum
		// of the two converted side values, not the separate total amount field.
		if((leftAmount > 0) || (rightAmount > 0)) {
			float leftValue = UnitUtils.convertVolumeUnitValue(leftAmount, mRecordItem.getVolumeUnit());
			String leftString = UnitUtils.getStringOfValueOfVolume(leftValue);
			float rightValue = UnitUtils.convertVolumeUnitValue(rightAmount, mRecordItem.getVolumeUnit());
			String rightString = UnitUtils.getStringOfValueOfVolume(rightValue);
			String totalString = UnitUtils.getStringOfValueOfVolume(leftValue + rightValue);
			secondInfoAmount = mContext.getString(R.string.mother_milk_pump_second_info_amount_lr, totalString, volumeUnit, leftString, rightString);
		} else {
			String amountString = UnitUtils.getStringOfValueOfVolume(UnitUtils.convertVolumeUnitValue(amount, mRecordItem.getVolumeUnit()));
			secondInfoAmount = mContext.getString(R.string.mother_milk_pump_second_info_amount, amountString, volumeUnit);
		}
		// The comma separator is added only when the amount text is non-empty.
		secondInfo = secondInfoAmount + (TextUtils.isEmpty(secondInfoAmount) ? "" : ", ");

		// Every combined position passes the total first, then m and n, e.g. m=10 and n=8 passes
		// 18, 10, 8; "L" and "R" show a single side's minutes.
		if("B".equals(position)) {
			secondInfo += mContext.getString(R.string.mother_milk_pump_second_info_spenttime_both, m+n, m, n);
		} else if("BL=R".equals(position)) {
			secondInfo += mContext.getString(R.string.mother_milk_pump_second_info_spenttime_both_at_once, m+n, m, n);
		} else if("LTR".equals(position)){
			secondInfo += mContext.getString(R.string.mother_milk_pump_second_info_spenttime_ltor, m+n, m, n);
		} else if("RTL".equals(position)){
			secondInfo += mContext.getString(R.string.mother_milk_pump_second_info_spenttime_rtol, m+n, m, n);
		} else if("L".equals(position)){
			secondInfo += mContext.getString(R.string.second_info_duration, m);
		} else if("R".equals(position)){
			secondInfo += mContext.getString(R.string.second_info_duration, n);
		} else {
			secondInfo += mContext.getString(R.string.mother_milk_pump_second_info_spenttime, m+n);
		}
		return secondInfo;
	}

	/**
	 * Gives an empty string when no positive duration is stored; 135 minutes splits into 2 hours
	 * and 15 minutes and uses the hour format, while 45 minutes uses the minute-only format.
	 */
	private String getSecondInfoEtc() {
		String duration = "";
		int spentTime = mRecordItem.getSpentTime();
		if(spentTime > 0) {
			long hours = spentTime / 60;
			long minutes = spentTime % 60;
			if(hours > 0) {
				duration = String.format(mContext.getString(R.string.second_info_duration_hour), hours, minutes);
			} else {
				duration = String.format(mContext.getString(R.string.second_info_duration), minutes);
			}
		}
		return duration;
	}

	private String getSecondInfoHospital() {
		// The hospital details are stored as JSON on the record and parsed into OptionHospital on
		// every call.
		OptionHospital optionHospital = new Gson().fromJson(mRecordItem.getHospitalDetails(), OptionHospital.class);
		StringBuilder stringBuilder = new StringBuilder();

		// The visit reason, when present, leads the text.
		String reason = TextUtils.isEmpty(optionHospital.getVisit_reason()) ? "" : optionHospital.getVisit_reason();
		if(!TextUtils.isEmpty(reason))
			stringBuilder.append(reason);

		String hospital;
		// Hospital name and doctor are joined with "/" when both exist, otherwise whichever one
		// exists is used.
		if(!TextUtils.isEmpty(optionHospital.getHospital_name()) && !TextUtils.isEmpty(optionHospital.getDoctor())) {
			hospital = optionHospital.getHospital_name() + "/" + optionHospital.getDoctor();
		} else if(!TextUtils.isEmpty(optionHospital.getHospital_name())) {
			hospital = optionHospital.getHospital_name();
		} else if(!TextUtils.isEmpty(optionHospital.getDoctor())) {
			hospital = optionHospital.getDoctor();
		} else {
			hospital = "";
		}
		// A ", " goes in only when a reason was already appended, e.g. reason "fever" and hospital
		// "A/B" give "fever, A/B", while no reason gives just "A/B".
		if(!TextUtils.isEmpty(hospital))
			stringBuilder.append(stringBuilder.length() > 0 ? ", " + hospital : hospital);

		return stringBuilder.toString();
	}

	/**
	 * Only a positive stored amount is shown; zero or negative gives an empty string.
	 */
	private String getSecondInfoTemperature() {
		float value = mRecordItem.getAmount();
		if(value > 0) {
			// The unit label is chosen by the temperature setting: Fahrenheit when the standard
			// temperature unit setting is off, Celsius otherwise, and the stored value is first
			// passed through the conversion with the record's saved unit.
			boolean isFahrenheitUnitUsed = !SettingsUtil.getInstance().getStandardTempUnitUsed();
			value = UnitUtils.convertTemperatureValue(value, mRecordItem.getVolumeUnit());
			if(isFahrenheitUnitUsed) {
				return mContext.getString(R.string.format_float_value_and_unit_d_point_1, value, mContext.getString(R.string.unit_title_fahrenheit));
			} else {
				return mContext.getString(R.string.format_float_value_and_unit_d_point_1, value, mContext.getString(R.string.unit_title_celsius));
			}
		} else {
			return "";
		}
	}

	/**
	 * Same unit logic as getSecondInfoFood, except that an amount of zero or less skips the amount
	 * part and shows only the duration, or nothing when the duration is also not positive.
	 */
	private String getSecondInfoSnack() {
		int spentTime = mRecordItem.getSpentTime();
		float amount = mRecordItem.getAmount();
		String savedUnitName = mRecordItem.getVolumeUnit();

		if(spentTime < 0) spentTime = 0;
		if(amount <= 0) {
			return (spentTime > 0) ? (mContext.getString(R.string.second_info_duration, spentTime)) : "";
		}

		boolean isSetStandardUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
		boolean wasStandardWeaningUnitUsed = UnitUtils.isStandardWeaningUnit(mContext, savedUnitName);
		String unitName = isSetStandardUnit ? UnitUtils.getVolumeUnit(mContext) : UnitUtils.getFeedWeightUnit(mContext);
		float value = UnitUtils.convertWeaningUnitValue(amount, savedUnitName);
		String weaningValue = UnitUtils.getStringOfValueOfWeaningWithUnit(mContext, value, unitName);

		String comparableUnitStringWithValue = "";
		if(isSetStandardUnit != wasStandardWeaningUnitUsed) {
			String comparableUnitName = "";
			if (wasStandardWeaningUnitUsed) {
				comparableUnitName = UnitUtils.getSystemVolumeUnit(mContext);
			} else {
				comparableUnitName = UnitUtils.getSystemFeedWeightUnit(mContext);
			}
			float comparableValue = UnitUtils.convertWeaningUnitValue(mContext, amount, savedUnitName, comparableUnitName);
			String comparableWeaningUnitName = UnitUtils.getWeaningUnitFromSystem(mContext, comparableUnitName);
			comparableUnitStringWithValue = UnitUtils.getStringOfValueOfWeaningWithUnit(mContext, comparableValue, comparableWeaningUnitName);
		}

		return weaningValue
				+ (TextUtils.isEmpty(comparableUnitStringWithValue) ? "" : " (" + comparableUnitStringWithValue + ")")
				+ ((spentTime > 0) ? (", "	+ mContext.getString(R.string.second_info_duration, spentTime)) : "");
	}

	/**
	 * Unlike getSecondInfoEtc, a zero or negative duration still produces text, showing 0 minutes
	 * with the minute-only format.
	 */
	private String getSecondInfoSleep() {
		int spentTime = mRecordItem.getSpentTime();

		if(spentTime <= 0) spentTime = 0;

		String ret = "";
		// Integer division splits minutes into hours and a remainder, e.g. 90 becomes 1 hour and
		// 30 minutes and uses the hour format.
		long hours = spentTime / 60;
		long minutes = spentTime % 60;
		if(hours > 0) {
			ret = String.format(mContext.getString(R.string.second_info_duration_hour), hours, minutes);
		} else {
			ret = String.format(mContext.getString(R.string.second_info_duration), minutes);
		}

		return ret;
	}
	
	/**
	 * Negative or zero durations give an empty string, and positive ones are shown in minutes with
	 * no hour split.
	 */
	private String getSecondInfoTimeWithoutName() {
		int spentTime = mRecordItem.getSpentTime();
		return (spentTime > 0) ? mContext.getString(R.string.second_info_duration, spentTime) : "";
	}

	/**
	 * Keys of the map returned by getTypeValues.
	 */
	public static String RECORD_TYPE_ICON = "typeIcon";
	public static String RECORD_TYPE_COLOR = "typeColor";
	public static String RECORD_TYPE_TITLE = "typeTitle";

	/**
	 * The type values of the activityRecordItem.
	 * @return icon, color, and title
	 */
	public HashMap<String, Integer> getTypeValues() {
		int iconRes;
		int color;
		int name;
		
		String type = mRecordItem.getType();

		if("breast_feeding".equals(type)) {
			iconRes = R.drawable.daily_buttons_breast_feeding;
			color = mContext.getResources().getColor(R.color.breast_feeding);
			String position = mRecordItem.getPosition();
			// Breast feeding titles follow the position: "L" and "R" have their own titles, the
			// four combined positions share one "both" title, and anything else gets the generic
			// title.
			if("L".equals(position)){
				name = R.string.mother_milk_left;
			} else if("R".equals(position)){
				name = R.string.mother_milk_right;
			} else {
				if("LTR".equals(position) ||
						"RTL".equals(position) ||
						"B".equals(position) ||
						"BL=R".equals(position)) {
					name = R.string.mother_milk_both;
				} else {
					name = R.string.mother_milk;
				}
			}
		} else if("pumped_milk".equals(type)){
			iconRes = R.drawable.daily_buttons_pumped;
			color = mContext.getResources().getColor(R.color.pumped);
			name = R.string.mother_milk_bottle;
		} else if("pumping".equals(type)){
			iconRes = R.drawable.daily_buttons_pumping;
			color = mContext.getResources().getColor(R.color.pumping);
			String position = mRecordItem.getPosition();
			if("L".equals(position)){
				name = R.string.mother_milk_pump_left;
			} else if("R".equals(position)){
				name = R.string.mother_milk_pump_right;
			} else {
				// For pumping, "BL=R" gets its own title and is split from the other combined
				// positions, unlike in the breast feeding branch.
				if("LTR".equals(position) ||
						"RTL".equals(position) ||
						"B".equals(position)) {
					name = R.string.mother_milk_pump_both;
				} else if("BL=R".equals(position) ) {
					name = R.string.mother_milk_pump_both_at_once;
				} else {
					name = R.string.mother_milk_pump;
				}
			}
		} else if("dried_milk".equals(type)){
			iconRes = R.drawable.daily_buttons_dry;
			color = mContext.getResources().getColor(R.color.dry_milk);
			name = R.string.dry_milk;
		} else if("weaning".equals(type)){
			iconRes = R.drawable.daily_buttons_weaning;
			color = mContext.getResources().getColor(R.color.weaning);
			name = R.string.food;
		} else if("diaper".equals(type)){
			iconRes = R.drawable.daily_buttons_diaper;
			// 0 marks "no waste match" here, which works because Android resource ids are never 0;
			// an empty or unrecognized waste value falls back to the plain diaper title.
			int tempName = 0;
			color = mContext.getResources().getColor(R.color.diaper);
			String waste = mRecordItem.getWaste();
			if (!TextUtils.isEmpty(waste)) {
				switch (waste) {
					case "pee":
						tempName = R.string.urine;
						break;
					case "poo":
						tempName = R.string.feces;
						break;
					case "both":
						tempName = R.string.both_urine_and_feces_title;
						break;
				}
			}
			if (tempName == 0){
				name = R.string.diaper;
			} else {
				name = tempName;
			}
		} else if("sleep".equals(type)){
			iconRes = R.drawable.daily_buttons_sleeping;
			color = mContext.getResources().getColor(R.color.sleep);
			// Same 0 marker: only "day" and "night" pick a specific sleep title, and anything else
			// uses the generic sleep title.
			int tempName = 0;
			String sleep = mRecordItem.getSleep();
			if(!TextUtils.isEmpty(sleep)){
				if(sleep.equals("day")){
					tempName = R.string.day_of_sleep_type;
				} else if(sleep.equals("night")){
					tempName = R.string.night_of_sleep_type_title;
				}
			}
			if (tempName == 0){
				name = R.string.sleep;
			} else {
				name = tempName;
			}
		} else if("bath".equals(type)){
			iconRes = R.drawable.daily_buttons_bath;
			color = mContext.getResources().getColor(R.color.bath);
			name = R.string.bath;
		} else if("hospital".equals(type)){
			iconRes = R.drawable.daily_buttons_hospital;
			color = mContext.getResources().getColor(R.color.hospital);
			name = R.string.hospital;
		} else if("temperature".equals(type)){
			iconRes = R.drawable.daily_buttons_temperature;
			color = mContext.getResources().getColor(R.color.temperature);
			name = R.string.temperature;
		} else if("medicine".equals(type)){
			iconRes = R.drawable.daily_buttons_medicine;
			color = mContext.getResources().getColor(R.color.medicine);
			name = R.string.medicine;
		} else if("etc".equals(type)){
			iconRes = R.drawable.daily_buttons_etc;
			color = mContext.getResources().getColor(R.color.etc);
			name = R.string.etc;
		} else if("snack".equals(type)){
			iconRes = R.drawable.daily_buttons_snack;
			color = mContext.getResources().getColor(R.color.snack);
			name = R.string.snack;
		} else if("milk".equals(type)){
			iconRes = R.drawable.daily_buttons_milk;
			color = mContext.getResources().getColor(R.color.milk);
			name = R.string.milk;
		} else if("water".equals(type)){
			iconRes = R.drawable.daily_buttons_water;
			color = mContext.getResources().getColor(R.color.water);
			name = R.string.water;
		} else if("play".equals(type)){
			iconRes = R.drawable.daily_buttons_play;
			color = mContext.getResources().getColor(R.color.play);
			name = R.string.play;
		} else {
			// Unknown types are shown with the "etc" icon, color and title, so the map always
			// holds all three keys.
			iconRes = R.drawable.daily_buttons_etc;
			color = mContext.getResources().getColor(R.color.etc);
			name = R.string.etc;
		}
		HashMap<String, Integer> typeHashMap = new HashMap<String, Integer>();
		typeHashMap.put(RECORD_TYPE_ICON, iconRes);
		typeHashMap.put(RECORD_TYPE_COLOR, color);
		typeHashMap.put(RECORD_TYPE_TITLE, name);

		return typeHashMap;
	}
}
