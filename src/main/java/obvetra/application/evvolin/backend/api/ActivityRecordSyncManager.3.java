package obvetra.application.evvolin.backend.api;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import java.util.Date;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionEtc;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionMilk;
import obvetra.application.evvolin.backend.model.OptionPlay;
import obvetra.application.evvolin.backend.model.OptionPumpedMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.OptionSnack;
import obvetra.application.evvolin.backend.model.OptionTemperature;
import obvetra.application.evvolin.backend.model.OptionWater;
import obvetra.application.evvolin.backend.model.OptionWeaning;

public class ActivityRecordSyncManager {

    /**
     * Builds one record from the cursor's current row without moving the cursor. Returns null for
     * a null cursor or an unrecognised type, so callers must check for null.
     */
    public synchronized ActivityRecord getActivityRecord(Cursor dbCursor) {
        if (dbCursor == null)
            return null;

        ActivityRecord ar = new ActivityRecord();

        String activity_id = dbCursor.getString(dbCursor.getColumnIndex("activity_id"));
        String type = dbCursor.getString(dbCursor.getColumnIndex("type"));
        String temp_id = dbCursor.getString(dbCursor.getColumnIndex("temp_id"));
        long updated_at = dbCursor.getLong(dbCursor.getColumnIndex("updated_at"));
        String baby_oid = dbCursor.getString(dbCursor.getColumnIndex("baby_oid"));

        long millis = dbCursor.getLong(dbCursor.getColumnIndex("millis"));
        long end_millis = dbCursor.getLong(dbCursor.getColumnIndex("end_millis"));
        // Clamps the end to the start so the span is never negative. For example, millis 5000 and
        // end_millis 3000 give end_millis 5000.
        if (end_millis < millis)
            end_millis = millis;
        String tags_str = dbCursor.getString(dbCursor.getColumnIndex("tags"));
        String desc = dbCursor.getString(dbCursor.getColumnIndex("desc"));
        String image_id = dbCursor.getString(dbCursor.getColumnIndex("image_id"));
        String target_date = dbCursor.getString(dbCursor.getColumnIndex("target_date"));

        String position = dbCursor.getString(dbCursor.getColumnIndex("position"));

        // The stored value is scaled by 60, so 5 becomes 300. spent_time feeds single and left
        // durations, and spent_time2 feeds right durations.
        long spent_time = dbCursor.getLong(dbCursor.getColumnIndex("spent_time")) * 60;
        long spent_time2 = dbCursor.getLong(dbCursor.getColumnIndex("spent_time2")) * 60;
        float amount, left_amount, right_amount, amount_std, left_amount_std, right_amount_std;

        // Negative stored amounts are read as 0, so every amount passed on below is at least 0.
        amount = dbCursor.getFloat(dbCursor.getColumnIndex("amount"));
        if (amount < 0)
            amount = 0.00f;

        left_amount = dbCursor.getFloat(dbCursor.getColumnIndex("left_amount"));
        if (left_amount < 0)
            left_amount = 0.00f;

        right_amount = dbCursor.getFloat(dbCursor.getColumnIndex("right_amount"));
        if (right_amount < 0)
            right_amount = 0.00f;

        amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("amount_std"));
        if (amount_std < 0)
            amount_std = 0.00f;

        left_amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("left_amount_std"));
        if (left_amount_std < 0)
            left_amount_std = 0.00f;

        right_amount_std = dbCursor.getFloat(dbCursor.getColumnIndex("right_amount_std"));
        if (right_amount_std < 0)
            right_amount_std = 0.00f;

        String food = dbCursor.getString(dbCursor.getColumnIndex("food"));
        String diaper_type = dbCursor.getString(dbCursor.getColumnIndex("diaper_type"));
        String sleep_type = dbCursor.getString(dbCursor.getColumnIndex("sleep_type"));
        String amount_unit = dbCursor.getString(dbCursor.getColumnIndex("amount_unit"));
        String poo_type = dbCursor.getString(dbCursor.getColumnIndex("poo_type"));
        dbCursor.getString(dbCursor.getColumnIndex("hospital_type"));
        dbCursor.getString(dbCursor.getColumnIndex("visit_reason"));
        String hospital_details = dbCursor.getString(dbCursor.getColumnIndex("hospital_details"));

        ar.set_id(activity_id);
        ar.setType(type);
        ar.setTemp_id(temp_id);
        // Milliseconds become fractional seconds, so 1500 becomes 1.5.
        ar.setUpdated_at((double) updated_at / 1000.0);
        ar.setBaby_oid(baby_oid);
        ar.setStarted_at((double) millis / 1000.0);
        ar.setEnded_at((double) end_millis / 1000.0);

        // When the column is empty, setTags is never called and the record keeps whatever tags it
        // had by default.
        if (TextUtils.isEmpty(tags_str) == false) {
            Gson gson = new Gson();
            // A JSON literal null parses to a null array, which is replaced by an empty one below.
            String[] tags = gson.fromJson(tags_str, String[].class);
            if (tags == null) {
                tags = new String[0];
            } else {
                for (String tag : tags) {
                    // One bad entry discards the whole tag list, not just that entry. For example,
                    // ["a", ""] becomes [].
                    if (tag == null || tag.equals("") || tag.equals("null") || tag.contains("[null]")) {
                        tags = new String[0];
                        break;
                    }
                }
            }
            ar.setTags(tags);
        }
        if (!TextUtils.isEmpty(desc)) {
            ar.setDesc(desc);
        }
        // Images are always set. The array holds one element when an image_id exists and is empty
        // otherwise.
        if (!TextUtils.isEmpty(image_id)) {
            Image image = new Image();
            image.set_id(image_id);
            Image[] images = new Image[1];
            images[0] = image;
            ar.setImages(images);
        } else {
            Image[] images = new Image[0];
            ar.setImages(images);
        }
        if ("breast_feeding".equals(type)) {
            OptionBreastFeeding option = new OptionBreastFeeding();
            // "BL=R" is sent as direction "B", but its durations are still split into left and
            // right below.
            if ("BL=R".equals(position)) {
                option.setDirection("B");
            } else {
                option.setDirection(position);
            }

            if ("U".equals(position)) {
                option.setDuration(spent_time);
            } else if ("L".equals(position)) {
                // A left-only session takes spent_time, while a right-only session takes
                // spent_time2.
                option.setLeft_duration(spent_time);
            } else if ("R".equals(position)) {
                option.setRight_duration(spent_time2);
            } else if ("B".equals(position)
                    || "LTR".equals(position)
                    || "RTL".equals(position)
                    || "BL=R".equals(position)) {
                // For both sides and either order, left comes from spent_time and right from
                // spent_time2.
                option.setLeft_duration(spent_time);
                option.setRight_duration(spent_time2);
            } else {
                // unknown direction: keep the time as a single duration
                option.setDuration(spent_time);
                // Any other position, including null, is rewritten to "U" so the direction matches
                // the single duration set just above.
                option.setDirection("U");
            }

            ar.setOption(option);
        } else if ("pumping".equals(type)) {
            OptionPumping option = new OptionPumping();
            // The raw position is kept here, so "BL=R" is passed on unchanged, unlike in
            // breast_feeding.
            option.setDirection(position);
            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);

                option.setLeft_amount(left_amount);
                option.setLeft_amount_std(left_amount_std);

                option.setRight_amount(right_amount);
                option.setRight_amount_std(right_amount_std);
            }

            if ("U".equals(position)) {
                option.setDuration(spent_time);
            } else if ("L".equals(position)) {
                option.setLeft_duration(spent_time);
            } else if ("R".equals(position)) {
                option.setRight_duration(spent_time2);
            } else if ("B".equals(position)
                    || "LTR".equals(position)
                    || "RTL".equals(position)
                    || "BL=R".equals(position)) {
                option.setLeft_duration(spent_time);
                option.setRight_duration(spent_time2);
            } else {
                // unknown direction: keep the time as a single duration
                option.setDuration(spent_time);
                option.setDirection("U");
            }


            ar.setOption(option);
        } else if ("pumped_milk".equals(type)) {
            OptionPumpedMilk option = new OptionPumpedMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            // The duration is set whether or not an amount was stored.
            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("dried_milk".equals(type)) {
            OptionDriedMilk option = new OptionDriedMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("weaning".equals(type)) {
            OptionWeaning option = new OptionWeaning();

            option.setWeaning_name(food);

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("diaper".equals(type)) {
            OptionDiaper option = new OptionDiaper();
            option.setDiaper_type(diaper_type);
            option.setPoo_color(poo_type);

            ar.setOption(option);
        } else if ("sleep".equals(type)) {
            OptionSleep option = new OptionSleep();
            option.setSleep_type(sleep_type);
            option.setDuration(spent_time);
            // target_date is passed on as the stored string.
            option.setTargetDateAsISO8601(target_date);

            ar.setOption(option);
        } else if ("bath".equals(type)) {
            OptionBath option = new OptionBath();
            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("hospital".equals(type)) {
            Gson gson = new Gson();
            // The whole option comes from the stored JSON. A null hospital_details yields a null
            // option.
            OptionHospital option = gson.fromJson(hospital_details, OptionHospital.class);

            ar.setOption(option);
        } else if ("temperature".equals(type)) {
            OptionTemperature option = new OptionTemperature();
            // The temperature reuses the amount column, so a negative stored value arrives as 0.
            option.setTemperature(amount);
            option.setUnit(amount_unit);

            ar.setOption(option);
        } else if ("medicine".equals(type)) {
            OptionMedicine option = new OptionMedicine();
            // The food column also holds the medicine, snack, play and etc names.
            option.setMedicine_type(food);

            ar.setOption(option);
        } else if ("snack".equals(type)) {
            OptionSnack option = new OptionSnack();
            option.setSnack_type(food);
            option.setDuration(spent_time);
            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            ar.setOption(option);
        } else if ("milk".equals(type)) {
            OptionMilk option = new OptionMilk();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);
            ar.setOption(option);
        } else if ("water".equals(type)) {
            OptionWater option = new OptionWater();

            if (amount >= 0.0f) {
                option.setAmount(amount);
                option.setUnit(amount_unit);
                option.setAmount_std(amount_std);
            }

            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("play".equals(type)) {
            OptionPlay option = new OptionPlay();

            option.setPlay_type(food);
            option.setDuration(spent_time);

            ar.setOption(option);
        } else if ("etc".equals(type)) {
            OptionEtc option = new OptionEtc();

            option.setEtc_name(food);
            option.setDuration(spent_time);

            ar.setOption(option);
        } else {
            // unknown type
            return null;
        }

        return ar;
    }

    /**
     * Returns a map keyed by growth day. The map is empty when the backend call fails.
     */
    public HashMap<Integer, GrowthChartDataResult> getChartData(String baby_oid, String type) {
        HashMap<Integer, GrowthChartDataResult> result = new HashMap<Integer, GrowthChartDataResult>();
        GrowthChartDataResult[] drs;
        BackendResult br;
        br = Diary.getGrowthChartData(baby_oid, type);

        if (br.isOk() == false)
            return result;

        SettingsUtil settingsUtil = SettingsUtil.getInstance();
        drs = (GrowthChartDataResult[]) br.getData();
        for (int i = 0; i < drs.length; i++) {
            Date date = BackendUtil.getDateFromISO8601String(drs[i].getDate());
            int day = 0;
            // Without a birthday every entry gets day 0, so only the last result is kept.
            if (BackendUtil.isBirthdaySet())
                day = settingsUtil.getGrowthDayForUI((int) EvvoLinUtils.getDaysBetween(
                        BackendUtil.getBirthdayCalendar().getTimeInMillis(),
                        date.getTime()));

            // When two results map to the same day, the later one overwrites the earlier.
            result.put(day, drs[i]);
        }

        return result;
    }
}
