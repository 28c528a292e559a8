package obvetra.application.evvolin;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Holds one period's statistics, indexed by the stat type constants below. The cursor loops only
 * run while isValid is true, and isValid starts false, so callers must set it before loading rows.
 * Totals are never reset by initStatInfoByCursor, so a fresh instance is needed per period.
 */
public class StatInfo {

    private final static String TAG = "StatInfo";

    /**
     * Used for string resources and for settings lookups when formatting.
     */
    private Context mContext; 

    /*------------------------------------------
     *  emum Types
     *------------------------------------------*/
    // min
    public static final int TYPE_MIN                            = 0;

    // breast-feeding - left
    public static final int TOTAL_LEFT_MOTHER_MILK_TIME         = 0;

    // breast-feeding - right
    public static final int TOTAL_RIGHT_MOTHER_MILK_TIME        = 1;

    // breast-feeding - total
    public static final int TOTAL_MOTHER_MILK_TIME              = 2;

    //mother-feeding-count
    public static final int TOTAL_MOTHER_MILK_COUNT             = 3;

    // breast-feeding average
    public static final int AVG_MOTHER_MILK_TIME                = 4;

    // pumped-milk
    public static final int TOTAL_PUMPED_MILK_AMOUNT            = 5;
    /**
     * Constants are array indexes into the resource tables below. Each value must equal its
     * position there, and new types must be appended in the same order in every table.
     */
    public static final int TOTAL_PUMPED_MILK_COUNT             = 6;
    public static final int AVG_PUMPED_MILK_AMOUNT              = 7;

    // dry-milk (formula)
    public static final int TOTAL_DRY_MILK_AMOUNT               = 8;
    public static final int TOTAL_DRY_MILK_COUNT                = 9;
    public static final int AVG_DRY_MILK_AMOUNT                 = 10;

    // food 
    public static final int TOTAL_FOOD_AMOUNT                   = 11;
    public static final int TOTAL_FOOD_COUNT                    = 12;
    public static final int AVG_FOOD_AMOUNT                     = 13;

    // diaper (* No avg)
    public static final int TOTAL_DIAPER_SWAP_COUNT             = 14; // urination + feces, but if both exist, than 1
    /**
     * Rows typed "both" are included here as well as in FECES_SWAP, so the two may sum to more
     * than TOTAL_DIAPER_SWAP_COUNT.
     */
    public static final int URINE_SWAP                          = 15; // any urination
    public static final int FECES_SWAP                          = 16; // any feces

    // sleep - total day sleep(nap)
    public static final int TOTAL_DAY_SLEEP_TIME                = 17;
    public static final int DAY_SLEEP_COUNT                     = 18;
    public static final int AVG_DAY_SLEEP_TIME                  = 19;

    // sleep - total night sleep
    public static final int TOTAL_NIGHT_SLEEP_TIME              = 20;
    public static final int NIGHT_SLEEP_COUNT                   = 21;
    public static final int AVG_NIGHT_SLEEP_TIME                = 22;

    // sleep - total sleep ( day + night )
    public static final int TOTAL_SLEEP_TIME                    = 23;
    public static final int TOTAL_SLEEP_COUNT                   = 24;

    // pumping
    public static final int TOTAL_LEFT_MOTHER_MILK_PUMP_TIME    = 25;
    public static final int TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME   = 26;
    public static final int TOTAL_MOTHER_MILK_PUMP_TIME         = 27;
    public static final int TOTAL_MOTHER_MILK_PUMP_COUNT        = 28;
    public static final int AVG_MOTHER_MILK_PUMP_TIME           = 29;
    public static final int TOTAL_MOTHER_MILK_PUMP_AMOUNT       = 30;
    public static final int AVG_MOTHER_MILK_PUMP_AMOUNT         = 31;

    // snack
    public static final int TOTAL_SNACK_AMOUNT                  = 32;
    public static final int TOTAL_SNACK_COUNT                   = 33;
    public static final int AVG_SNACK_AMOUNT                    = 34;

    // milk
    public static final int TOTAL_MILK_AMOUNT                   = 35; // baby - drinking
    public static final int TOTAL_MILK_COUNT                    = 36;
    public static final int AVG_MILK_AMOUNT                     = 37;

    // water
    public static final int TOTAL_WATER_AMOUNT                  = 38;
    public static final int TOTAL_WATER_COUNT                   = 39;
    public static final int AVG_WATER_AMOUNT                    = 40;

    // max
    public static final int TYPE_MAX                            = 40;


    /*------------------------------------------
     *  array index range
     *------------------------------------------*/
    // breast-feeding
    public static final int BREAST_FEEDING_START   = TOTAL_LEFT_MOTHER_MILK_TIME;
    /**
     * Each START/END pair is inclusive: END is the last index of its group, so loops over a group
     * must use <= END.
     */
    public static final int BREAST_FEEDING_END     = AVG_MOTHER_MILK_TIME;
    //pumped milk
    public static final int PUMPED_MILK_START      = TOTAL_PUMPED_MILK_AMOUNT;
    public static final int PUMPED_MILK_END        = AVG_PUMPED_MILK_AMOUNT;
    //dry milk
    public static final int DRY_MILK_START         = TOTAL_DRY_MILK_AMOUNT;
    public static final int DRY_MILK_END           = AVG_DRY_MILK_AMOUNT;
    // baby food
    public static final int BABY_FOOD_START        = TOTAL_FOOD_AMOUNT;
    public static final int BABY_FOOD_END          = AVG_FOOD_AMOUNT;
    //diaper
    public static final int DIAPER_START           = TOTAL_DIAPER_SWAP_COUNT;
    public static final int DIAPER_END             = FECES_SWAP;
    //sleep
    public static final int SLEEP_START            = TOTAL_DAY_SLEEP_TIME;
    /**
     * The sleep group also covers the combined day-plus-night entries, which getData derives
     * rather than stores.
     */
    public static final int SLEEP_END              = TOTAL_SLEEP_COUNT;
    //pumping
    public static final int PUMPING_START          = TOTAL_LEFT_MOTHER_MILK_PUMP_TIME;
    public static final int PUMPING_END            = AVG_MOTHER_MILK_PUMP_AMOUNT;
    //snack
    public static final int SNACK_START            = TOTAL_SNACK_AMOUNT;
    public static final int SNACK_END              = AVG_SNACK_AMOUNT;
    //milk
    public static final int MILK_START             = TOTAL_MILK_AMOUNT;
    public static final int MILK_END               = AVG_MILK_AMOUNT;
    //water
    public static final int WATER_START            = TOTAL_WATER_AMOUNT;
    public static final int WATER_END              = AVG_WATER_AMOUNT;


    /*------------------------------------------
     *  resource id
     *------------------------------------------*/
    // title
    private static final int STAT_TITLE_RES_ID[] = { 
        /* TOTAL_LEFT_MOTHER_MILK_TIME */           R.string.total_left_mother_milk_time,
        /* TOTAL_RIGHT_MOTHER_MILK_TIME */          R.string.total_right_mother_milk_time,
        /* TOTAL_MOTHER_MILK_TIME */                R.string.total_mother_milk_time,
        /* TOTAL_MOTHER_MILK_COUNT */               R.string.total_mother_milk_count,
        /* AVG_MOTHER_MILK_TIME */                  R.string.avg_mother_milk_time,
        /* TOTAL_PUMPED_MILK_AMOUNT */              R.string.total_pumped_milk_amount,
        /* TOTAL_PUMPED_MILK_COUNT */               R.string.total_pumped_milk_count,
        /* AVG_PUMPED_MILK_AMOUNT */                R.string.avg_pumped_milk_amount,
        /* TOTAL_DRY_MILK_AMOUNT */                 R.string.total_dry_milk_amount,
        /* TOTAL_DRY_MILK_COUNT */                  R.string.total_dry_milk_count,
        /* AVG_DRY_MILK_AMOUNT */                   R.string.avg_dry_milk_amount, 
        /* TOTAL_FOOD_AMOUNT */                     R.string.total_food_amount,
        /* TOTAL_FOOD_COUNT */                      R.string.total_food_count,
        /* AVG_FOOD_AMOUNT */                       R.string.avg_food_amount,
        /* TOTAL_DIAPER_SWAP_COUNT */               R.string.total_diaper_swap_count,
        /* URINE_SWAP */                            R.string.urine_swap,
        /* FECES_SWAP */                            R.string.feces_swap,
        /* TOTAL_DAY_SLEEP_TIME */                  R.string.total_day_sleep_time,
        /* DAY_SLEEP_COUNT */                       R.string.day_sleep_count,
        /* AVG_DAY_SLEEP_TIME */                    R.string.avg_day_sleep_time,
        /* TOTAL_NIGHT_SLEEP_TIME */                R.string.total_night_sleep_time,
        /* NIGHT_SLEEP_COUNT */                     R.string.night_sleep_count,
        /* AVG_NIGHT_SLEEP_TIME */                  R.string.avg_night_sleep_time,
        /* TOTAL_SLEEP_TIME */                      R.string.total_sleep_time,
        /* TOTAL_SLEEP_COUNT */                     R.string.total_sleep_count,
        /* TOTAL_LEFT_MOTHER_MILK_PUMP_TIME */      R.string.total_left_mother_milk_pump_time,
        /* TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME */     R.string.total_right_mother_milk_pump_time,
        /* TOTAL_MOTHER_MILK_PUMP_TIME */           R.string.total_mother_milk_pump_time,
        /* TOTAL_MOTHER_MILK_PUMP_COUNT */          R.string.total_mother_milk_pump_count,
        /* AVG_MOTHER_MILK_PUMP_TIME */             R.string.avg_mother_milk_pump_time,
        /* TOTAL_MOTHER_MILK_PUMP_AMOUNT */         R.string.total_mother_milk_pump_amount,
        /* AVG_MOTHER_MILK_PUMP_AMOUNT */           R.string.avg_mother_milk_pump_amount,
        /* TOTAL_SNACK_AMOUNT */                    R.string.total_snack_amount,
        /* TOTAL_SNACK_COUNT */                     R.string.total_snack_count,
        /* AVG_SNACK_AMOUNT */                      R.string.avg_snack_amount,
        /* TOTAL_MILK_AMOUNT */                     R.string.total_milk_amount,
        /* TOTAL_MILK_COUNT */                      R.string.total_milk_count,
        /* AVG_MILK_AMOUNT */                       R.string.avg_milk_amount,
        /* TOTAL_WATER_AMOUNT */                    R.string.total_water_amount,
        /* TOTAL_WATER_COUNT */                     R.string.total_water_count,
        /* AVG_WATER_AMOUNT */                      R.string.avg_water_amount
    };
    // standard unit
    private static final int STAT_STANDARD_UNIT_RES_ID[] = {
        /* TOTAL_LEFT_MOTHER_MILK_TIME */           R.string.unit_minute,
        /* TOTAL_RIGHT_MOTHER_MILK_TIME */          R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_TIME */                R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_COUNT */               R.string.unit_times,
        /* AVG_MOTHER_MILK_TIME */                  R.string.unit_minute,
        /* TOTAL_PUMPED_MILK_AMOUNT */              R.string.unit_ml,
        /* TOTAL_PUMPED_MILK_COUNT */               R.string.unit_times,
        /* AVG_PUMPED_MILK_AMOUNT */                R.string.unit_ml,
        /* TOTAL_DRY_MILK_AMOUNT */                 R.string.unit_ml,
        /* TOTAL_DRY_MILK_COUNT */                  R.string.unit_times,
        /* AVG_DRY_MILK_AMOUNT */                   R.string.unit_ml,
        /* TOTAL_FOOD_AMOUNT */                     R.string.unit_ml,
        /* TOTAL_FOOD_COUNT */                      R.string.unit_times,
        /* AVG_FOOD_AMOUNT */                       R.string.unit_ml,
        /* TOTAL_DIAPER_SWAP_COUNT */               R.string.unit_times,
        /* URINE_SWAP */                            R.string.unit_times,
        /* FECES_SWAP */                            R.string.unit_times,
        /* TOTAL_DAY_SLEEP_TIME */                  R.string.unit_hour,
        /* DAY_SLEEP_COUNT */                       R.string.unit_times,
        /* AVG_DAY_SLEEP_TIME */                    R.string.unit_hour,
        /* TOTAL_NIGHT_SLEEP_TIME */                R.string.unit_hour,
        /* NIGHT_SLEEP_COUNT */                     R.string.unit_times,
        /* AVG_NIGHT_SLEEP_TIME */                  R.string.unit_times,
        /* TOTAL_SLEEP_TIME */                      R.string.unit_hour,
        /* TOTAL_SLEEP_COUNT */                     R.string.unit_times,
        /* TOTAL_LEFT_MOTHER_MILK_PUMP_TIME */      R.string.unit_minute,
        /* TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME */     R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_TIME */           R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_COUNT */          R.string.unit_times,
        /* AVG_MOTHER_MILK_PUMP_TIME */             R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_AMOUNT */         R.string.unit_ml,
        /* AVG_MOTHER_MILK_PUMP_AMOUNT */           R.string.unit_ml,
        /* TOTAL_SNACK_AMOUNT */                    R.string.unit_ml,
        /* TOTAL_SNACK_COUNT */                     R.string.unit_times,
        /* AVG_SNACK_AMOUNT */                      R.string.unit_ml,
        /* TOTAL_MILK_AMOUNT */                     R.string.unit_ml,
        /* TOTAL_MILK_COUNT */                      R.string.unit_times,
        /* AVG_MILK_AMOUNT */                       R.string.unit_ml,
        /* TOTAL_WATER_AMOUNT */                    R.string.unit_ml,
        /* TOTAL_WATER_COUNT */                     R.string.unit_times,
        /* AVG_WATER_AMOUNT */                      R.string.unit_ml
    };
    // usa unit
    private static final int STAT_USA_UNIT_RES_ID[] = {
        /* TOTAL_LEFT_MOTHER_MILK_TIME */           R.string.unit_minute,
        /* TOTAL_RIGHT_MOTHER_MILK_TIME */          R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_TIME */                R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_COUNT */               R.string.unit_times,
        /* AVG_MOTHER_MILK_TIME */                  R.string.unit_minute,
        /* TOTAL_PUMPED_MILK_AMOUNT */              R.string.unit_fl_oz,
        /* TOTAL_PUMPED_MILK_COUNT */               R.string.unit_times,
        /* AVG_PUMPED_MILK_AMOUNT */                R.string.unit_fl_oz,
        /* TOTAL_DRY_MILK_AMOUNT */                 R.string.unit_fl_oz,
        /* TOTAL_DRY_MILK_COUNT */                  R.string.unit_times,
        /* AVG_DRY_MILK_AMOUNT */                   R.string.unit_fl_oz,
        /* TOTAL_FOOD_AMOUNT */                     R.string.unit_fl_oz,
        /* TOTAL_FOOD_COUNT */                      R.string.unit_times,
        /* AVG_FOOD_AMOUNT */                       R.string.unit_fl_oz,
        /* TOTAL_DIAPER_SWAP_COUNT */               R.string.unit_times,
        /* URINE_SWAP */                            R.string.unit_times,
        /* FECES_SWAP */                            R.string.unit_times,
        /* TOTAL_DAY_SLEEP_TIME */                  R.string.unit_hour,
        /* DAY_SLEEP_COUNT */                       R.string.unit_times,
        /* AVG_DAY_SLEEP_TIME */                    R.string.unit_hour,
        /* TOTAL_NIGHT_SLEEP_TIME */                R.string.unit_hour,
        /* NIGHT_SLEEP_COUNT */                     R.string.unit_times,
        /* AVG_NIGHT_SLEEP_TIME */                  R.string.unit_times,
        /* TOTAL_SLEEP_TIME */                      R.string.unit_hour,
        /* TOTAL_SLEEP_COUNT */                     R.string.unit_times,
        /* TOTAL_LEFT_MOTHER_MILK_PUMP_TIME */      R.string.unit_minute,
        /* TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME */     R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_TIME */           R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_COUNT */          R.string.unit_times,
        /* AVG_MOTHER_MILK_PUMP_TIME */             R.string.unit_minute,
        /* TOTAL_MOTHER_MILK_PUMP_AMOUNT */         R.string.unit_fl_oz,
        /* AVG_MOTHER_MILK_PUMP_AMOUNT */           R.string.unit_fl_oz,
        /* TOTAL_SNACK_AMOUNT */                    R.string.unit_fl_oz,
        /* TOTAL_SNACK_COUNT */                     R.string.unit_times,
        /* AVG_SNACK_AMOUNT */                      R.string.unit_fl_oz,
        /* TOTAL_MILK_AMOUNT */                     R.string.unit_fl_oz,
        /* TOTAL_MILK_COUNT */                      R.string.unit_times,
        /* AVG_MILK_AMOUNT */                       R.string.unit_fl_oz,
        /* TOTAL_WATER_AMOUNT */                    R.string.unit_fl_oz,
        /* TOTAL_WATER_COUNT */                     R.string.unit_times,
        /* AVG_WATER_AMOUNT */                      R.string.unit_fl_oz
    };

    /*------------------------------------------
     *  Statistics Information (initialize required)
     *------------------------------------------*/
    /** breast-feeding - mother milk */
    public long MMTotalLeftTime;                // Total left breast feeding time
    public long MMTotalRightTime;               // Total right breast feeding time
    public long MMTotalTime;                    // Total breast feeding time
    public long MMCount;                        // Total breast feeding count
    public long MMAvgTime;                      // Average breast feeding time

    /** pumped-milk */
    public float MMBTotalAmount;                // ml
    /**
     * Amounts in this block are in the standard unit after conversion in initStatInfoByCursor;
     * counts include clamped zero-amount rows.
     */
    public long MMBCount;                       // Total pumped-milk count
    public float MMBAvgAmount;                  // Average pumped-milk amount (ml)

    /** dry-milk (formula) */
    public float DMTotalAmount;                 // ml
    public long DMCount;                        // Total dried milk count
    public float DMAvgAmount;                   // Average dried milk amount (ml)

    /** food */
    public float FDTotalAmount;                 // ml
    public long FDCount;                        // Total food count
    public float FDAvgAmount;                   // Average food amount

    /** diaper */
    public long DPSmallCount;                   // total small amount - urination
    public long DPLargeCount;                   // total large amount - feces
    /**
     * Kept equal to small + large - overlap after every diaper row.
     */
    public long DPTotalCount;                   // total count ( large + small - duplication ) 
    public long DPLargeAndSmallCount;           // count of both ( duplication )

    /** sleep */
    public long SLTotalNapTime;                 // Total day sleep
    /**
     * Sleep times in this block are minutes; range clipping converts milliseconds to minutes.
     */
    public long SLNapCount;                     // Total day sleep count
    public long SLAvgNapTime;                   // Average day sleep
    public long SLTotalSleepTime;               // Total night sleep
    public long SLSleepCount;                   // Total night sleep count
    public long SLAvgSleepTime;                 // Average night sleep

    /** pumping - mother milk */
    public long MMPTotalLeftTime;               // Total left pumping time
    public long MMPTotalRightTime;              
    public long MMPTotalTime;                   
    public long MMPCount;                       // Total pumping count
    public long MMPAvgTime;
    public float MMPTotalAmount;                // ml
    public float MMPAvgAmount;                  // Average breast pump amount (ml)

    /** snack */
    public float SNTotalAmount;                 // ml
    public long SNCount;                        // Total snack count
    public float SNAvgAmount;                   // ml

    /** milk */
    public float MKTotalAmount;
    public long MKCount;                        // Total count
    public float MKAvgAmount;

    /** water */
    public float WTTotalAmount;
    public long WTCount;                        // Total count
    public float WTAvgAmount;

    // is data valid ?
    public boolean isValid;

    /*------------------------------------------
     *  Methods
     *------------------------------------------*/
    public StatInfo(Context context) {

        mContext = context;

        // get preferences (setting)
        SettingsUtil.initializeInstance(mContext);
    }

    /**
     * get data (float value - primitive types)
     * @param statType - stat type ( e.g. TOTAL_LEFT_MOTHER_MILK_TIME )
     * @return statisticas value (cast as float type)
     */
    public float getData(int statType) {
        // Every stat is widened to float for a uniform return. Counts and minute values stay exact
        // until they exceed float precision.
        float result;
        switch(statType) {
            case TOTAL_LEFT_MOTHER_MILK_TIME:   result = MMTotalLeftTime;          break;
            case TOTAL_RIGHT_MOTHER_MILK_TIME:  result = MMTotalRightTime;         break;
            case TOTAL_MOTHER_MILK_TIME:        result = MMTotalTime;              break;
            case TOTAL_MOTHER_MILK_COUNT:       result = MMCount;                  break;
            case AVG_MOTHER_MILK_TIME:          result = MMAvgTime;                break;

            case TOTAL_PUMPED_MILK_AMOUNT:      result = MMBTotalAmount;           break;
            case TOTAL_PUMPED_MILK_COUNT:       result = MMBCount;                 break;
            case AVG_PUMPED_MILK_AMOUNT:        result = MMBAvgAmount;             break;

            case TOTAL_DRY_MILK_AMOUNT:         result = DMTotalAmount;            break;
            case TOTAL_DRY_MILK_COUNT:          result = DMCount;                  break;
            case AVG_DRY_MILK_AMOUNT:           result = DMAvgAmount;              break;

            case TOTAL_FOOD_AMOUNT:             result = FDTotalAmount;            break;
            case TOTAL_FOOD_COUNT:              result = FDCount;                  break;
            case AVG_FOOD_AMOUNT:               result = FDAvgAmount;              break;

            case TOTAL_DIAPER_SWAP_COUNT:       result = DPTotalCount;             break;
            case URINE_SWAP:                    result = DPSmallCount;             break;
            case FECES_SWAP:                    result = DPLargeCount;             break;

            case TOTAL_DAY_SLEEP_TIME:          result = SLTotalNapTime;           break;
            case DAY_SLEEP_COUNT:               result = SLNapCount;               break;
            case AVG_DAY_SLEEP_TIME:            result = SLAvgNapTime;             break;

            case TOTAL_NIGHT_SLEEP_TIME:        result = SLTotalSleepTime;         break;
            case NIGHT_SLEEP_COUNT:             result = SLSleepCount;             break;
            case AVG_NIGHT_SLEEP_TIME:          result = SLAvgSleepTime;           break;

            // Combined sleep figures are not stored; they are derived from the day and night
            // fields on each call.
            case TOTAL_SLEEP_TIME:              result = SLTotalNapTime + SLTotalSleepTime;    
                break;
            case TOTAL_SLEEP_COUNT:             result = SLNapCount     + SLSleepCount;        
                break;

            case TOTAL_LEFT_MOTHER_MILK_PUMP_TIME:  result = MMPTotalLeftTime;     break;
            case TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME: result = MMPTotalRightTime;    break;
            case TOTAL_MOTHER_MILK_PUMP_TIME:       result = MMPTotalTime;         break;
            case TOTAL_MOTHER_MILK_PUMP_COUNT:      result = MMPCount;             break;
            case AVG_MOTHER_MILK_PUMP_TIME:         result = MMPAvgTime;           break;
            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:     result = MMPTotalAmount;       break;
            case AVG_MOTHER_MILK_PUMP_AMOUNT:       result = MMPAvgAmount;         break;

            case TOTAL_SNACK_AMOUNT:                result = SNTotalAmount;        break;
            case TOTAL_SNACK_COUNT:                 result = SNCount;              break;
            case AVG_SNACK_AMOUNT:                  result = SNAvgAmount;          break;

            case TOTAL_MILK_AMOUNT:                 result = MKTotalAmount;        break;
            case TOTAL_MILK_COUNT:                  result = MKCount;              break;
            case AVG_MILK_AMOUNT:                   result = MKAvgAmount;          break;

            case TOTAL_WATER_AMOUNT:                result = WTTotalAmount;        break;
            case TOTAL_WATER_COUNT:                 result = WTCount;              break;
            case AVG_WATER_AMOUNT:                  result = WTAvgAmount;          break;

            // An out-of-range type yields 0 here, whereas getInfoTitle and the default unit branch
            // below index arrays and would throw instead.
            default:                                result = 0;                    break;
        }
        return result;
    }

    /**
     * get data ( value + unit (max 2)) by statType
     * @param statType - stat type ( e.g. TOTAL_LEFT_MOTHER_MILK_TIME )
     * @return statisticas value and unit (i.e. 50min)
     */
    public String getDataStringWithUnit(int statType) {
        // get data from stat array
        float data = getData(statType);
        // get data + unit string
        return getDataStringWithUnit(statType, data);
    }

    /**
     * subtract value of the desired stat info.
     * @param statType - stat type
     * @param subStatInfo - value to subtract
     * @return sign + absolute difference ( statInfo - param ) without unit,
     * sleep times as hours and minutes
     */
    public String getDiffDataString(int statType, StatInfo subStatInfo) {

        // Both instances must use the same units, since the values are subtracted directly. The
        // result is this instance minus subStatInfo.
        float useVal    = getData(statType);
        float baseVal   = subStatInfo.getData(statType);

        float resultVal = useVal - baseVal;

        // get prefix  
        String prefix = "-";
        // A positive difference gets "+"; a negative one keeps the "-" set above, and the number
        // itself is printed as an absolute value.
        if ( resultVal > 0 ) {
            prefix = "+";
        }
        // neither greater nor less (equal)
        else if ( !(resultVal < 0) ) {
            // Equal values return a lone "-" with no number, so callers cannot tell this from a
            // signed value by the first character alone.
            return "-"; // no prefix
        }

        // get unit string
        String unitString;
        switch(statType) {
            /*
             * sleep total ( hour + min )
             */
            case TOTAL_DAY_SLEEP_TIME:
            case TOTAL_NIGHT_SLEEP_TIME:
            case TOTAL_SLEEP_TIME: {
                // Minutes become hours and minutes. The absolute value is taken after / and %,
                // because Java's float % keeps the dividend's sign. Example: -135 gives 2 hours
                // and 15 minutes, prefixed with "-".
                unitString = String.format(mContext.getResources()
                        .getString(R.string.digit_n_hours_and_n_minutes),
                        (int)Math.abs(resultVal/60), (int)Math.abs(resultVal%60)); // hours, minutes

                // the prefix (+/-) for this case is added from going through here.
                return prefix + unitString;
            }

            /*
             * sleep avg ( hour + min )
             */
            case AVG_DAY_SLEEP_TIME:
            case AVG_NIGHT_SLEEP_TIME: {
                unitString = String.format(mContext.getResources()
                        .getString(R.string.digit_n_hours_and_n_minutes),
                        (int)Math.abs(resultVal/60), (int)Math.abs(resultVal%60)); // hours, minutes

                // the prefix (+/-) for this case is added from going through here.
                return prefix + unitString;
            }

            /* 
             * amount ( ml -> fl.oz )
             */
            case TOTAL_PUMPED_MILK_AMOUNT:
            case TOTAL_DRY_MILK_AMOUNT:                 
            case AVG_PUMPED_MILK_AMOUNT:
            case AVG_DRY_MILK_AMOUNT:
            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:         
            case AVG_MOTHER_MILK_PUMP_AMOUNT:
            case TOTAL_MILK_AMOUNT  :
            case AVG_MILK_AMOUNT    :
            case TOTAL_WATER_AMOUNT :
            case AVG_WATER_AMOUNT   :
            {
                // Only the magnitude is formatted; the sign comes solely from the prefix. No unit
                // suffix is appended here, unlike getDataStringWithUnit.
                return prefix + UnitUtils.getStringOfValueOfVolume(Math.abs(resultVal));
            }

            /*
             * food / snack amount
             */
            case TOTAL_FOOD_AMOUNT :
            case AVG_FOOD_AMOUNT :
            case TOTAL_SNACK_AMOUNT :
            case AVG_SNACK_AMOUNT   : {
                return prefix + UnitUtils.getStringOfValueOfWeaning(Math.abs(resultVal));
            }

            // case all others
            default:
                // Time and count stats without a special case are shown as a bare standard number
                // with no unit.
                return prefix + UnitUtils.getStandardValueString(Math.abs(resultVal));
        }
    }

    /**
     * get Statistics Information Title by statType
     * @param statType - stat type
     * @return string - title ( e.g. total breast feeding time )
     */
    public String getInfoTitle(int statType) {
        // statType must be between TYPE_MIN and TYPE_MAX (0 to 40). The title array is indexed
        // directly, so it must keep exactly the constant order.
        int index = STAT_TITLE_RES_ID[statType];
        String result = mContext.getResources().getString(index);
        return result;
    }

    /**
     * init data in the range starts from start day ( start - end ) 
     * @param cursor Activity Records
     */
    public void initStatInfoByCursor(Cursor cursor) {

        // while last
        while( !cursor.isAfterLast() && isValid ) {

            // The cursor must be non-null and already positioned on its first row; this loop reads
            // from the current row and leaves the cursor after the last row. A null type column
            // would throw here, so every row needs a type.
            String type         = cursor.getString(cursor.getColumnIndex("type")); 
            String secondInfo   = cursor.getString(cursor.getColumnIndex("second_info")); 

            // mother milk data
            int spentTime1      = cursor.getInt(cursor.getColumnIndex("spent_time"));     // left
            int spentTime2      = cursor.getInt(cursor.getColumnIndex("spent_time2"));    // right
            String position     = cursor.getString(cursor.getColumnIndex("position"));     // left & right or both

            // common
            float amount        = cursor.getFloat(cursor.getColumnIndex("amount"));           // dry milk, pumped milk, baby food

            // diaper
            String diaperType   = cursor.getString(cursor.getColumnIndex("diaper_type"));         // small, large, both...

            // sleep (sleep)
            String sleepType    = cursor.getString(cursor.getColumnIndex("sleep_type"));           // nap, sleep

            // pumping (pumping)
            String pumpingPosition = position;

            // snack, milk (snack)
            String amountUnit = cursor.getString(cursor.getColumnIndex("amount_unit"));              

            // convert the amount to the standard unit
            float standardVolumeAmount;
            // Weaning and snack amounts go through the weaning unit conversion, and every other
            // type through the volume conversion, so the totals below are in one standard unit per
            // group.
            if ( type.equals("weaning") ||
                    type.equals("snack")){
                standardVolumeAmount = UnitUtils.convertWeaningUnitValue(amount, amountUnit);
            }
            else {
                standardVolumeAmount = UnitUtils.convertVolumeUnitValue(amount, amountUnit);
            }

            // mother milk - go to breast
            if( type.equals("breast_feeding") ) {
                // The total always adds both sides, whatever the position. A position outside the
                // listed codes still counts toward total time and count, but adds to neither the
                // left nor the right total.
                MMTotalTime  += (spentTime1 + spentTime2);    // save total time
                // Long integer division, so the average drops fractions: a total of 25 minutes
                // over 2 feedings gives 12.
                MMAvgTime = (MMTotalTime / ++MMCount); // calculate avg
                // if only left side, add
                if( "L".equals(position) ) {
                    MMTotalLeftTime += spentTime1;
                }
                // else if only right side
                else if( "R".equals(position) ) {
                    MMTotalRightTime += spentTime2;
                }
                // else if both position
                else if( "B".equals(position)
                        || "LTR".equals(position)
                        || "RTL".equals(position)
                        || "BL=R".equals(position) ) {
                    MMTotalLeftTime += spentTime1;
                    MMTotalRightTime += spentTime2;
                }
            }
            // pumped milk - go to breast
            else if( type.equals("pumped_milk") ) {
                // Negative amounts are clamped to 0 but still increment the count, so they lower
                // the average.
                if( standardVolumeAmount < 0 ) standardVolumeAmount = 0; // if -> 0

                MMBTotalAmount += standardVolumeAmount;
                MMBAvgAmount = MMBTotalAmount / ++MMBCount;
            }
            // dry milk (formula) - go to baby food
            else if( type.equals("dried_milk") ) {

                if( standardVolumeAmount < 0 ) standardVolumeAmount = 0; // if -> 0

                DMTotalAmount += standardVolumeAmount;
                DMAvgAmount = DMTotalAmount / ++DMCount;

            }
            // food - go to baby food
            else if( type.equals("weaning") ) {

                if( standardVolumeAmount < 0 ) standardVolumeAmount = 0; // if -> 0

                FDTotalAmount += standardVolumeAmount;
                FDAvgAmount = FDTotalAmount / ++FDCount;
            }
            // diaper
            else if( type.equals("diaper") ) {
                // if small, large, both
                if( diaperType.equals("pee") ) {
                    // "both" raises small, large and the overlap counter, so the total counts it
                    // once. Example: 3 pee, 2 poo and 1 both give small 4, large 3, overlap 1,
                    // total 6.
                    ++DPSmallCount;
                }
                else if( diaperType.equals("poo") ) {
                    ++DPLargeCount;
                }
                else if( diaperType.equals("both") ) {
                    ++DPSmallCount;
                    ++DPLargeCount;
                    ++DPLargeAndSmallCount;
                }
                else {
                    // An unknown diaper type is logged, but the total below is still recomputed,
                    // so it stays consistent with the counters.
                    Log.e(TAG, "Unknown waste type");
                }
                // calculate total count (large + small - duplication)

                DPTotalCount = DPSmallCount + DPLargeCount - DPLargeAndSmallCount;
            }
            // pumping - go to breast
            else if( type.equals("pumping") ) {
                MMPTotalTime  += (spentTime1 + spentTime2);     // save total time
                // MMPCount is incremented here, before the amount block, and the amount average
                // below relies on that.
                MMPAvgTime = (MMPTotalTime / ++MMPCount);       // calculate avg
                // if only left side, add
                if( "L".equals(pumpingPosition) ) {
                    MMPTotalLeftTime += spentTime1;
                }
                // else if only right side
                else if( "R".equals(pumpingPosition) ) {
                    MMPTotalRightTime += spentTime2;
                }
                // else if both position
                else if( "B".equals(pumpingPosition) 
                    || "LTR".equals(position)
                    || "RTL".equals(position)
                    || "BL=R".equals(position) ) {
                    MMPTotalLeftTime  += spentTime1;
                    MMPTotalRightTime += spentTime2;
                }

                // calculate amount
                MMPTotalAmount += ((standardVolumeAmount < 0) ? 0 : standardVolumeAmount);
                // No pre-increment here, because the count was already raised for this row in the
                // time step above. Moving that step after this line would divide by the previous
                // count, or by zero on the first row.
                MMPAvgAmount = MMPTotalAmount / MMPCount;

            }
            // snack - go to baby food
            else if( type.equals("snack") ) {
                // Same clamp as the other amounts: a negative value adds 0 but is still counted.
                SNTotalAmount += (standardVolumeAmount < 0) ? 0 : standardVolumeAmount;
                SNAvgAmount = SNTotalAmount / ++SNCount;
            }
            // milk - go to baby food
            else if( type.equals("milk") ) {
                MKTotalAmount += (standardVolumeAmount < 0) ? 0 : standardVolumeAmount;
                MKAvgAmount = MKTotalAmount / ++MKCount;
            }
            // water - go to baby food
            else if( type.equals("water") ) {
                WTTotalAmount += (standardVolumeAmount < 0) ? 0 : standardVolumeAmount;
                WTAvgAmount = WTTotalAmount / ++WTCount;
            }
            // others - not record
            else if( type.equals("etc") ) {
            }
            else {
                Log.e(TAG, "Unknown Type!");
            }

            // next
            cursor.moveToNext();
        }

    };

    /**
     * init sleep data within a range (startMillis ~ endMillis) - day or night
     * @param cursor Activity Records
     * @param startMillis start day
     * @param endMillis end day
     */
    public void initStatInfoByCursorForSleep(Cursor cursor, long startMillis, 
            long endMillis, boolean isRangeCalc, boolean isDailyCalc) {

        // Only the sleep fields are reset, so the other statistics loaded earlier on this instance
        // are kept. A null cursor leaves sleep at all zeros.
        SLTotalNapTime     = 0;
        SLNapCount         = 0;
        SLAvgNapTime       = 0;
        SLTotalSleepTime   = 0;
        SLSleepCount       = 0;
        SLAvgSleepTime     = 0;

        // return by null
        if( cursor == null ) {
            return;
        }

        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mContext);

        // As with the main loader, rows are read from the cursor's current position and only while
        // isValid is true.
        while( !cursor.isAfterLast() && isValid ) {

            String type         = cursor.getString(cursor.getColumnIndex("type")); 
            String secondInfo   = cursor.getString(cursor.getColumnIndex("second_info")); 

            // sleep data
            int spentTime       = cursor.getInt(cursor.getColumnIndex("spent_time"));
            String sleepType    = cursor.getString(cursor.getColumnIndex("sleep_type"));    
            long startTimeMillis= cursor.getLong(cursor.getColumnIndex("millis"));
            long endTimeMillis  = cursor.getLong(cursor.getColumnIndex("end_millis"));
            String targetDateStr= cursor.getString(cursor.getColumnIndex("target_date"));

            // sleep (sleep)
            if( type.equals("sleep") ) {

                // range
                boolean isSelectedBefore = false;
                // Range mode clips sleep rows to the startMillis to endMillis window. Daily mode
                // instead assigns each row wholly to the day it falls in. With neither flag set,
                // every sleep row is counted in full.
                if( isRangeCalc ) {

                    // out of range, next
                    if( endTimeMillis < startMillis || startTimeMillis > endMillis ) {
                        cursor.moveToNext();
                        continue;
                    }

                    // is selected start time before
                    if( startTimeMillis < startMillis && endTimeMillis >= startMillis ) {
                        // Clips a sleep that began before the window to the minutes inside it.
                        // Example: a sleep starting 30 minutes before startMillis and ending 90
                        // minutes after it counts 5,400,000 ms / 60,000 = 90 minutes.
                        spentTime = (int) (endTimeMillis - startMillis)/(60 * 1000); // / 60sec/ 1000ms = minutes
                        isSelectedBefore = true;
                    }

                    // is selected end time later
                    if( startTimeMillis < endMillis && endTimeMillis >= endMillis ) {
                        // Clips a sleep running past endMillis to the minutes from its start, or
                        // from startMillis if it began before the window, up to endMillis.
                        spentTime = (int) (endMillis - (isSelectedBefore ? startMillis : startTimeMillis))/(60 * 1000); // / 60sec/ 1000ms = minutes
                    }
                }
                // daily
                else if( isDailyCalc ) {
                    Date date;

                    // use target date 
                    boolean isNeedRoughCalculation = true;
                    // A target date of more than one character is parsed as ISO 8601 and used as
                    // the sleep's reference instant. A missing or unparsable value falls back to
                    // the midpoint below.
                    if( targetDateStr != null && targetDateStr.length() > 1 ) {
                        date = BackendUtil.getDateFromISO8601String(targetDateStr);

                        // result ?
                        if( date != null ) {
                            endTimeMillis = date.getTime();
                            isNeedRoughCalculation = false;
                        }
                    }

                    // not exist, use rough
                    if( isNeedRoughCalculation ) {
                        // The midpoint decides which day owns the sleep. Example: 22:00 to 06:00
                        // gives 02:00, so the sleep belongs to the day whose window contains
                        // 02:00. Only the local end value changes; spentTime is not touched.
                        endTimeMillis = startTimeMillis + (int)((endTimeMillis - startTimeMillis)/2); // set middle
                    }

                    // Both window bounds are inclusive. A row whose reference instant falls
                    // outside the window is skipped entirely.
                    if( endTimeMillis > endMillis || endTimeMillis < startMillis ) {
                        cursor.moveToNext();
                        continue;
                    }
                }

                // if nap
                if( sleepType.equals("day") &&
                        !isSelectedBefore) {
                    // A day sleep that was clipped at the window start is not counted as a nap; it
                    // goes to the night totals below. The average uses long division, so fractions
                    // of a minute are dropped.
                    SLAvgNapTime = (SLTotalNapTime += spentTime)/ ++SLNapCount;    // save total time & calculate avg
                }
                // if night
                else if( sleepType.equals("night") ||
                        isSelectedBefore) {
                    // Night rows and start-clipped rows both land here. Sleep types other than
                    // "day" and "night" only add here when clipped at the start; otherwise they
                    // are logged and skipped.
                    SLAvgSleepTime = (SLTotalSleepTime += spentTime)/ ++SLSleepCount;    // save total time & calculate avg
                }
                // none - type error
                else {
                    Log.e(TAG, "Unknown sleep type");
                }
            }

            // next
            cursor.moveToNext();
        }
    };

    /**
     * get data ( value + unit (max 2)) by statType & param (float data)
     * @param statType - stat type ( e.g. TOTAL_LEFT_MOTHER_MILK_TIME )
     * @param resultInMLValue - value with ml unit to get with unit
     * @return statisticas value and unit (i.e. 50min)
     */
    public String getDataStringWithUnit(int statType, float resultInMLValue) {

        // Despite the parameter name, sleep types pass minutes, not millilitres.
        String unitString;
        switch(statType) {
            /*
             * sleep total ( hour + min )
             */
            case TOTAL_DAY_SLEEP_TIME:
            case TOTAL_NIGHT_SLEEP_TIME:
            case TOTAL_SLEEP_TIME: {
                // Example: 135 minutes formats as 2 hours and 15 minutes. No absolute value is
                // taken here, so the caller must pass a non-negative value.
                unitString = String.format(mContext.getResources().getString(R.string.n_hours_and_n_minutes),
                        (int)(resultInMLValue/60), (int)(resultInMLValue%60)); // hours, minutes
                return unitString;
            }

            /*
             * sleep avg ( hour + min )
             */
            case AVG_DAY_SLEEP_TIME:
            case AVG_NIGHT_SLEEP_TIME: {
                unitString = String.format(mContext.getResources().getString(R.string.n_hours_and_n_minutes),
                        (int)(resultInMLValue/60), (int)(resultInMLValue%60)); // hours, minutes

                return unitString;
            }

            /* 
             * amount ( ml -> fl.oz ) + unit
             */
            case TOTAL_PUMPED_MILK_AMOUNT:
            case AVG_PUMPED_MILK_AMOUNT:
            case TOTAL_DRY_MILK_AMOUNT:                 
            case AVG_DRY_MILK_AMOUNT:
            case TOTAL_MOTHER_MILK_PUMP_AMOUNT:         
            case AVG_MOTHER_MILK_PUMP_AMOUNT:
            case TOTAL_MILK_AMOUNT  :
            case AVG_MILK_AMOUNT    :
            case TOTAL_WATER_AMOUNT :
            case AVG_WATER_AMOUNT   :
            {
                // The volume unit label and the number formatting both come from UnitUtils, so the
                // two stay in step with each other.
                String unit = UnitUtils.getVolumeUnit(mContext);
                return UnitUtils.getStringOfValueOfVolume(resultInMLValue) + unit;
            }

            /*
             * food/snack amount
             */
            case TOTAL_FOOD_AMOUNT  :
            case AVG_FOOD_AMOUNT    :
            case TOTAL_SNACK_AMOUNT : 
            case AVG_SNACK_AMOUNT   : {
                // Food and snack values use the weaning unit label, matching the weaning
                // conversion applied when the rows were loaded.
                unitString = UnitUtils.getWeaningUnit(mContext);
                return UnitUtils.getStringOfValueOfWeaning(resultInMLValue) + unitString;
            }

            // Remaining stats pick their label from one of two parallel tables, chosen by the
            // volume setting. Both tables must have an entry for every index from 0 to 40.
            default: {
                int unitId;
                // Initialized again here so getInstance below has an instance even if the
                // constructor's call happened with another context.
                SettingsUtil.initializeInstance(mContext);
                if (SettingsUtil.getInstance().getStandardVolumeUnitUsed())
                    unitId = STAT_STANDARD_UNIT_RES_ID[statType];
                else {
                    unitId = STAT_USA_UNIT_RES_ID[statType];
                }
                return UnitUtils.getStandardValueString(resultInMLValue) + mContext.getResources().getString(unitId);
            }
        } // end of switch
    }

}
