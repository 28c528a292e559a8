/*
 * Converts and formats baby-care measurements between metric and imperial units, choosing the
 * target unit from boolean flags read from SettingsUtil. The single-factor methods hold the
 * conversion constants, and the mixed ones chain them through a one-to-one gram/ml mapping. The
 * convert* methods take a value plus the unit it was stored in and return it in the unit the flags
 * select. The get*Unit and get*UnitFromSystem methods give localized labels, while getSystem*Unit
 * and *FromUI give the short unit codes. A weaning amount can be either a volume or a feed weight,
 * so its methods read three flags instead of one.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitUtils {
    /**
     * Short unit codes. The convert* and isStandard* methods treat an empty unit as the metric
     * code of its group (C, ml, g, cm, kg).
     */
    public static final String TEMPERATURE_UNIT_C = "C";
    public static final String TEMPERATURE_UNIT_F = "F";
    public static final String VOLUME_UNIT_ML = "ml";
    public static final String VOLUME_UNIT_FL_OZ = "fl oz";
    /**
     * The weaning checks accept both fluid-ounce spellings, "fl oz" and "fl_oz". However,
     * getSystem*Unit and the *FromUI methods only ever return the spaced form.
     */
    public static final String VOLUME_UNIT_FL_OZ_BACKEND = "fl_oz";
    public static final String FEED_WEIGHT_UNIT_GRAM = "g";
    public static final String FEED_WEIGHT_UNIT_OZ = "oz";
    public static final String LENGTH_UNIT_CM = "cm";
    /**
     * Length also has two inch codes. getSystemLengthUnit and getSystemLengthUnitFromUI return
     * "in", while convertLengthValue treats either code, or any non-cm string, as inches.
     */
    public static final String LENGTH_UNIT_INCH_BACKEND = "inch";
    public static final String LENGTH_UNIT_INCH = "in";
    public static final String WEIGHT_UNIT_KG = "kg";
    public static final String WEIGHT_UNIT_LB = "lb";

    /**
     * Multiplies by pounds per kilogram, so 70 kg gives 154.32361 lb. fromLbToKg maps that back to
     * about 70.0, since the two factors are reciprocal to about six digits.
     */
    public static float fromKgToLb(float temperature) {
        return  temperature * 2.204623f;
    }

    public static float fromLbToKg(float temperature) {
        return temperature * 0.453592f;
    }

    /**
     * Linear Celsius to Fahrenheit: 37 * 1.8 + 32 = 98.6. fromFaToCel undoes this by subtracting
     * 32 before dividing, so (98.6 - 32) / 1.8 gives about 37.
     */
    public static float fromCelToFa(float temperature) {
        return temperature * 1.8f + 32;
    }

    public static float fromFaToCel(float temperature) {
        return (temperature - 32) / 1.8f;
    }

    /**
     * Uses 2.54 cm per inch. fromCmToInch uses the reciprocal, so 50 cm gives 19.685039 in.
     */
    public static float fromInchToCm(float inch) {
        return inch * 2.54f;
    }

    public static float fromCmToInch(float cm) {
        return cm * 0.39370078f;
    }

    /**
     * Grams and millilitres are mapped one to one. This lets the chained oz and fl oz conversions
     * below pass through either unit without changing the number.
     */
    public static float fromGramToMl(float gram) {
        return 1 * gram;
    }

    public static float fromMlToGram(float ml) {
        return 1 * ml;
    }

    /**
     * The fluid-ounce factors are rounded reciprocals, so a round trip drifts slightly in float: 1
     * fl oz becomes 29.57353 ml and then about 0.9999993 fl oz.
     */
    public static float fromMlToFlOz(float ml) {
        return ml * 0.033814f;
    }

    public static float fromFlOzToMl(float flOz) {
        return flOz * 29.57353f;
    }

    /**
     * Ounces drift the same way: 1 oz becomes 28.349524 g and then about 1.0000011 oz. On its own,
     * 100 g gives 3.5274 oz.
     */
    public static float fromGramToOz(float gram) {
        return gram * 0.035274f;
    }

    public static float fromOzToGram(float oz) {
        return oz * 28.349524f;
    }

    /**
     * Each chained helper below composes single-step conversions through the gram/ml identity. Its
     * rounding is therefore only that of the factors it multiplies.
     */
    public static float fromMlToOz(float ml) {
        return fromGramToOz(fromMlToGram(ml));
    }

    public static float fromOzToMl(float oz) {
        return fromGramToMl(fromOzToGram(oz));
    }

    public static float fromGramToFlOz(float gram) {
        return fromMlToFlOz(fromGramToMl(gram));
    }

    public static float fromFlOzToGram(float flOz) {
        return fromMlToGram(fromFlOzToMl(flOz));
    }

    /**
     * For example, fromOzToFlOz(1) is 28.349524 ml after the first two steps, then multiplied by
     * 0.033814 to give about 0.9586 fl oz.
     */
    public static float fromOzToFlOz(float oz) {
        return fromMlToFlOz(fromGramToMl(fromOzToGram(oz)));
    }

    public static float fromFlOzToOz(float flOz) {
        return fromGramToOz(fromMlToGram(fromFlOzToMl(flOz)));
    }

    /**
     * Returns the weight in the unit the weight flag selects. An empty or "kg" unit is read as kg,
     * and every other string as lb. With the flag false a kg value is converted (70 kg becomes
     * 154.32361 lb). With the flag true an lb value becomes kg. A value already in the selected
     * unit is returned unchanged.
     */
    public static float convertWeightValue(float weight, String unit) {
        float ret;
        boolean useStandard = SettingsUtil.getInstance().getStandardWeightUnitUsed();
        boolean isStandard = TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit);
        if (isStandard) {
            if (!useStandard) {
                ret = fromKgToLb(weight);
            } else {
                ret = weight;
            }
        } else {
            if (useStandard) {
                ret = fromLbToKg(weight);
            } else {
                ret = weight;
            }
        }

        return ret;
    }

    /**
     * Same scheme for temperature: empty or "C" is Celsius and anything else is Fahrenheit. With
     * the flag false, 37 C comes back as 98.6.
     */
    public static float convertTemperatureValue(float temp, String unit) {
        float ret;
        boolean useStandard = SettingsUtil.getInstance().getStandardTempUnitUsed();
        boolean isStandard = TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit);
        if (isStandard) {
            if (!useStandard) {
                ret = fromCelToFa(temp);
            } else {
                ret = temp;
            }
        } else {
            if (useStandard) {
                ret = fromFaToCel(temp);
            } else {
                ret = temp;
            }
        }

        return ret;
    }

    /**
     * Only empty or "cm" counts as centimetres, so "in" and "inch" are both converted with
     * fromInchToCm when the flag is true.
     */
    public static float convertLengthValue(float length, String unit) {
        float ret;
        boolean useStandard = SettingsUtil.getInstance().getStandardLengthUnitUsed();
        boolean isStandard = TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit);
        if (isStandard) {
            if (!useStandard) {
                ret = fromCmToInch(length);
            } else {
                ret = length;
            }
        } else {
            if (useStandard) {
                ret = fromInchToCm(length);
            } else {
                ret = length;
            }
        }

        return ret;
    }

    /**
     * Grams are the metric side here. With the flag false, 100 g gives 3.5274 oz.
     */
    public static float convertFeedWeightValue(float weight, String unit) {
        float ret;
        boolean useStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        boolean isStandard = TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit);
        if (isStandard) {
            if (!useStandard) {
                ret = fromGramToOz(weight);
            } else {
                ret = weight;
            }
        } else {
            if (useStandard) {
                ret = fromOzToGram(weight);
            } else {
                ret = weight;
            }
        }

        return ret;
    }

    /**
     * Only empty or "ml" is metric, so "fl oz", "fl_oz" and any other string are treated as fluid
     * ounces. For example, 4 becomes 118.29412 ml when the flag is true.
     */
    public static float convertVolumeUnitValue(float volume, String unit) {
        float ret;
        boolean useStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        boolean isStandard = TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit);
        if (isStandard) {
            if (!useStandard) {
                ret = fromMlToFlOz(volume);
            } else {
                ret = volume;
            }
        } else {
            if (useStandard) {
                ret = fromFlOzToMl(volume);
            } else {
                ret = volume;
            }
        }

        return ret;
    }

    /**
     * Moves a weaning amount into the unit picked by three flags. The weaning flag chooses the
     * volume family (ml/fl oz) when true or the feed-weight family (g/oz) when false, and the
     * volume or feed-weight flag then picks metric or imperial within it. An empty unit is read as
     * ml. A value already in the target unit, or a unit string not listed, leaves ret at the
     * input. Example: 100 ml with the weaning and feed-weight flags both false goes through
     * fromMlToOz to 3.5274 oz.
     */
    public static float convertWeaningUnitValue(float value, String unit) {
        float ret = value;
        boolean useVolumeStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        boolean useFeedWeightStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        boolean useWeaningStandard = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        if (TextUtils.isEmpty(unit)) {
            unit = VOLUME_UNIT_ML;
        }

        if (VOLUME_UNIT_ML.equals(unit)) {
            if (!useWeaningStandard) {
                if (useFeedWeightStandard) {
                    ret = fromMlToGram(value);
                } else {
                    ret = fromMlToOz(value);
                }
            } else {
                if (!useVolumeStandard) {
                    ret = fromMlToFlOz(value);
                }
            }
        } else if (VOLUME_UNIT_FL_OZ.equals(unit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)) {
            if (!useWeaningStandard) {
                if (useFeedWeightStandard) {
                    ret = fromFlOzToGram(value);
                } else {
                    ret = fromFlOzToOz(value);
                }
            } else {
                // Only the metric volume target needs work here. When the volume flag is false the
                // amount is already in fl oz, so ret keeps the input.
                if (useVolumeStandard) {
                    ret = fromFlOzToMl(value);
                }
            }
        } else if (FEED_WEIGHT_UNIT_GRAM.equals(unit)) {
            // From grams, the feed-weight family keeps the value when its flag is true. The volume
            // family maps through the one-to-one gram/ml step, so 50 g becomes 50 ml or 50 *
            // 0.033814 = 1.6907 fl oz.
            if (!useWeaningStandard) {
                if (!useFeedWeightStandard) {
                    ret = fromGramToOz(value);
                }
            } else {
                if (useVolumeStandard) {
                    ret = fromGramToMl(value);
                } else {
                    ret = fromGramToFlOz(value);
                }
            }
        } else if (FEED_WEIGHT_UNIT_OZ.equals(unit)) {
            // An oz value stays as it is unless the feed-weight flag asks for grams or the weaning
            // flag moves it into volume. In the volume case, 2 oz gives 56.699048 ml.
            if (!useWeaningStandard) {
                if (useFeedWeightStandard) {
                    ret = fromOzToGram(value);
                }
            } else {
                if (useVolumeStandard) {
                    ret = fromOzToMl(value);
                } else {
                    ret = fromOzToFlOz(value);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the localized Celsius or Fahrenheit label from resources according to the
     * temperature flag. getVolumeUnit, getFeedWeightUnit, getLengthUnit and getWeightUnit below
     * follow the same pattern with their own flags.
     */
    public static String getTempUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardTempUnitUsed();
        if (useStandard) {
            unit = context.getString(R.string.unit_celsius);
        } else {
            unit = context.getString(R.string.unit_fahrenheit);
        }

        return unit;
    }

    public static String getVolumeUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        if (useStandard) {
            unit = context.getString(R.string.unit_ml);
        } else {
            unit = context.getString(R.string.unit_fl_oz);
        }
        return unit;
    }

    public static String getFeedWeightUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        if (useStandard) {
            unit = context.getString(R.string.unit_gram);
        } else {
            unit = context.getString(R.string.unit_oz);
        }
        return unit;
    }

    public static String getLengthUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardLengthUnitUsed();
        if (useStandard) {
            unit = context.getString(R.string.unit_cm);
        } else {
            unit = context.getString(R.string.unit_inch);
        }
        return unit;
    }

    public static String getWeightUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardWeightUnitUsed();
        if (useStandard) {
            unit = context.getString(R.string.unit_kg);
        } else {
            unit = context.getString(R.string.unit_lb);
        }
        return unit;
    }

    /**
     * Picks the localized label by the same three-flag rule as convertWeaningUnitValue(float,
     * String). A value converted there can therefore be shown with this label.
     */
    public static String getWeaningUnit(Context context) {
        String unit;
        boolean useVolumeStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        boolean useFeedWeightStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        boolean useWeaningStandard = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        if (useWeaningStandard) {
            if (useVolumeStandard) {
                unit = context.getString(R.string.unit_ml);
            } else {
                unit = context.getString(R.string.unit_fl_oz);
            }
        } else {
            if (useFeedWeightStandard) {
                unit = context.getString(R.string.unit_gram);
            } else {
                unit = context.getString(R.string.unit_oz);
            }
        }
        return unit;
    }

    /**
     * Formats a whole number with the default locale's symbols. DecimalFormat rounds half-even, so
     * 12.5 gives "12" and 13.5 gives "14". Zero and negative values return "0" without formatting,
     * while NaN fails the <= 0 test and reaches the formatter.
     */
    public static String getStandardValueString(float temperature) {
        DecimalFormat df = new DecimalFormat("0",
                DecimalFormatSymbols.getInstance(Locale.getDefault()));
        String ret = "0";
        if (!(temperature <= 0)) {
            ret = df.format(temperature);
        }
        return ret;
    }

    /**
     * The pattern "0.0#" keeps one or two decimals, so 3 gives "3.0" and 3.456 gives "3.46". The
     * decimal separator follows the default locale.
     */
    public static String getFlozString(float temperature) {
        DecimalFormat df = new DecimalFormat("0.0#",
                DecimalFormatSymbols.getInstance(Locale.getDefault()));
        String ret = "0";
        if (!(temperature <= 0)) {
            ret = df.format(temperature);
        }
        return ret;
    }

    /**
     * Gives exactly one decimal for positive input: 2.04 gives "2.0" and 2.06 gives "2.1".
     * Non-positive input still returns plain "0" rather than "0.0".
     */
    public static String getOzString(float temperature) {
        DecimalFormat df = new DecimalFormat("0.0",
                DecimalFormatSymbols.getInstance(Locale.getDefault()));
        String ret = "0";
        if (!(temperature <= 0)) {
            ret = df.format(temperature);
        }
        return ret;
    }

    /**
     * Maps a short code or an already localized label to the localized label. Empty, ml, fl oz
     * (either spelling) and gram are checked in that order. Any other string, even one that is not
     * a weaning unit, yields the oz label.
     */
    public static String getWeaningUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)) {
            ret = context.getString(R.string.unit_ml);
        } else if (VOLUME_UNIT_FL_OZ.equals(unit)
                || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)
                || context.getString(R.string.unit_fl_oz).equals(unit)) {
            ret = context.getString(R.string.unit_fl_oz);
        } else if (FEED_WEIGHT_UNIT_GRAM.equals(unit)
                || context.getString(R.string.unit_gram).equals(unit)) {
            ret = context.getString(R.string.unit_gram);
        } else {
            ret = context.getString(R.string.unit_oz);
        }

        return ret;
    }

    /**
     * The *FromSystem methods here and below accept either the short code or the localized label.
     * Empty or a metric match gives the metric label, and every other string gives the imperial
     * one.
     */
    public static String getTemperatureUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit)
                || context.getString(R.string.unit_celsius).equals(unit)) {
            ret = context.getString(R.string.unit_celsius);
        } else {
            ret = context.getString(R.string.unit_fahrenheit);
        }

        return ret;
    }

    public static String getVolumeUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)) {
            ret = context.getString(R.string.unit_ml);
        } else {
            ret = context.getString(R.string.unit_fl_oz);
        }

        return ret;
    }

    public static String getFeedWeightUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit)
                || context.getString(R.string.unit_gram).equals(unit)) {
            ret = context.getString(R.string.unit_gram);
        } else {
            ret = context.getString(R.string.unit_oz);
        }

        return ret;
    }

    public static String getLengthUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit)
                || context.getString(R.string.unit_cm).equals(unit)) {
            ret = context.getString(R.string.unit_cm);
        } else {
            ret = context.getString(R.string.unit_inch);
        }

        return ret;
    }

    public static String getWeightUnitFromSystem(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit)
                || context.getString(R.string.unit_kg).equals(unit)) {
            ret = context.getString(R.string.unit_kg);
        } else {
            ret = context.getString(R.string.unit_lb);
        }

        return ret;
    }

    /**
     * The isStandard* checks return true for an empty unit, the metric code or its localized
     * label. They return false for anything else, including unknown strings.
     */
    public static boolean isStandardWeightUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit)
                || context.getString(R.string.unit_kg).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean isStandardLengthUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit)
                || context.getString(R.string.unit_cm).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean isStandardFeedWeightUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit)
                || context.getString(R.string.unit_gram).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean isStandardVolumeUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean isStandardTemperatureUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit)
                || context.getString(R.string.unit_celsius).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Standard here means a volume unit: empty, ml, or either fl oz form, as a code or a label.
     * Grams and ounces give false.
     */
    public static boolean isStandardWeaningUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)
                || VOLUME_UNIT_FL_OZ.equals(unit)
                || context.getString(R.string.unit_fl_oz).equals(unit)
                || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Unlike isStandardWeaningUnit, this check does not count an empty unit as a volume unit.
     */
    public static boolean isVolumeUnit(Context context, String unit) {
        boolean ret;
        if (!TextUtils.isEmpty(unit) && (VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)
                || VOLUME_UNIT_FL_OZ.equals(unit)
                || context.getString(R.string.unit_fl_oz).equals(unit)
                || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit))) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * True for empty, ml or gram, as a code or a label. These are the units the string builders
     * below show with whole-number formatting.
     */
    public static boolean isMlorGram(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)
                || FEED_WEIGHT_UNIT_GRAM.equals(unit)
                || context.getString(R.string.unit_gram).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * isFlOz and isOz match only explicit codes or labels. An empty or null unit gives false,
     * because the constant's equals is called with it.
     */
    public static boolean isFlOz(Context context, String unit) {
        boolean ret;
        if (VOLUME_UNIT_FL_OZ.equals(unit)
                || context.getString(R.string.unit_fl_oz).equals(unit)
                || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public static boolean isOz(Context context, String unit) {
        boolean ret;
        if (FEED_WEIGHT_UNIT_OZ.equals(unit)
                || context.getString(R.string.unit_oz).equals(unit)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Any unit other than empty, "ml" or the ml label is taken as fl oz and converted. For
     * example, 4 with "fl_oz" returns 118.29412.
     */
    public static float getVolumeValueInStandardUnit(Context context, float amount, String unit) {
        float ret;
        if (isStandardVolumeUnit(context, unit)) {
            ret = amount;
        } else {
            ret = fromFlOzToMl(amount);
        }

        return ret;
    }

    /**
     * Normalizes a weaning amount to millilitres. ml stays as it is, fl oz in either form is
     * converted, grams map one to one, and any other unit is treated as oz. For example, 3 with
     * "oz" gives 85.048572 ml.
     */
    public static float getWeaningValueInStandardUnit(Context context, float weaning, String unit) {
        float ret;
        if (isStandardWeaningUnit(context, unit)) {
            if (isStandardVolumeUnit(context, unit)) {
                ret = weaning;
            } else {
                ret = fromFlOzToMl(weaning);
            }
        } else {
            if (isStandardFeedWeightUnit(context, unit)) {
                ret = fromGramToMl(weaning);
            } else {
                ret = fromOzToMl(weaning);
            }
        }
        return ret;
    }

    /**
     * Rejects empty units first, because isMlorGram alone would accept them. Otherwise any ml,
     * gram, fl oz or oz code or label is valid.
     */
    public static boolean isValidUnit(Context context, String unit) {
        boolean ret;
        if (TextUtils.isEmpty(unit)) {
            ret = false;
        } else {
            ret = isMlorGram(context, unit)
                    || isFlOz(context, unit)
                    || isOz(context, unit);
        }
         return ret;
    }

    /**
     * True when the unit's family (volume or not, as judged by isStandardWeaningUnit) agrees with
     * the weaning flag. It does not compare metric with imperial, so "fl oz" matches a true flag
     * even when the volume flag selects ml.
     */
    public static boolean isMatchSystemUnitByWeaning(Context context, String unit) {
        boolean retContext = isStandardWeaningUnit(context, unit);
        boolean retSystem = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        return retContext == retSystem;
    }

    /**
     * Metric or empty units use the whole-number format, and every other unit uses the fl oz
     * format. The unit text is appended with no space, and an empty unit is replaced by the
     * localized ml label. For example, 120.6 with "ml" gives "121ml".
     */
    public static String getStringOfValueOfVolumeWithUnit(Context context, float amount, String unit) {
        StringBuilder builder = new StringBuilder();
        if (isMlorGram(context, unit)) {
            builder.append(getStandardValueString(amount))
                    .append(TextUtils.isEmpty(unit) ? getVolumeUnitFromSystem(context, unit) : unit);
        } else {
            builder.append(getFlozString(amount)).append(unit);
        }

        return builder.toString();
    }

    /**
     * Chooses the number format from the unit: fl oz forms get up to two decimals, oz gets one,
     * and anything else gets a whole number. With no unit, the label from getWeaningUnitFromSystem
     * (the ml label for empty) is appended.
     */
    public static String getStringOfValueOfWeaningWithUnit(Context context, float weaning, String unit) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(unit)) {
            if (isFlOz(context, unit)) {
                builder.append(getFlozString(weaning)).append(unit);
            } else if (isOz(context, unit)){
                builder.append(getOzString(weaning)).append(unit);
            } else {
                builder.append(getStandardValueString(weaning)).append(unit);
            }
        } else {
            builder.append(getStandardValueString(weaning)).append(getWeaningUnitFromSystem(context, unit));
        }
        return builder.toString();
    }

    /**
     * Formats by the volume flag alone: a whole number when metric, otherwise the fl oz pattern.
     */
    public static String getStringOfValueOfVolume(float amount) {
        String ret;
        boolean useStd = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        if (useStd) {
            ret = getStandardValueString(amount);
        } else {
            ret = getFlozString(amount);
        }
        return ret;
    }

    /**
     * Reads the same flags as getWeaningUnit, so the number matches the unit that method labels:
     * whole numbers for ml and g, up to two decimals for fl oz, and one decimal for oz.
     */
    public static String getStringOfValueOfWeaning(float weaning) {
        // Get settings
        String ret;
        boolean useWeaningStd = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        if (useWeaningStd) {
            // use standard(ml)
            boolean useVolumeStd = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
            if (useVolumeStd) {
                ret = getStandardValueString(weaning);
            } else {
                ret = getFlozString(weaning);
            }
        } else {
            // use food weight(gram)
            boolean useFoodWeightStd = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
            if (useFoodWeightStd) {
                ret = getStandardValueString(weaning);
            } else {
                ret = getOzString(weaning);
            }
        }

        return ret;
    }

    /**
     * Makes the same format choice as getStringOfValueOfWeaningWithUnit but without the label.
     * needConvert only marks the fallback case, which is formatted as a whole number, just like an
     * empty unit.
     */
    public static String getStringOfValueOfWeaning(Context context, float weaning, String unit) {
        String ret;
        if (!TextUtils.isEmpty(unit)) {
            //Check whether need to convert
            boolean needConvert = true;
            if (isFlOz(context, unit)) {
                ret = getFlozString(weaning);
            } else if (isOz(context, unit)) {
                ret = getOzString(weaning);
            } else {
                needConvert = false;
                ret = null;
            }

            if (!needConvert) {
                ret = getStandardValueString(weaning);
            }
        } else {
            ret = getStandardValueString(weaning);
        }

        return ret;
    }

    /**
     * Converts between two explicit weaning units, with an empty unit on either side meaning ml.
     * The source is classified with the context-aware checks, so localized labels work there, but
     * the target is compared only with the short codes. A target that matches no branch, including
     * the source unit itself, returns the value unchanged. Any source that is neither a volume
     * unit nor gram is handled as oz. Example: 2 from "fl_oz" to "g" gives 2 * 29.57353 =
     * 59.14706.
     */
    public static float convertWeaningUnitValue(Context context, float value, String oldUnit, String newUnit) {
        float ret = value;
        if (TextUtils.isEmpty(oldUnit)) {
            // Defaultly, is ml
            oldUnit = VOLUME_UNIT_ML;
        }

        if (TextUtils.isEmpty(newUnit)) {
            // Defaultly, is ml
            newUnit = VOLUME_UNIT_ML;
        }

        if (isStandardWeaningUnit(context, oldUnit)) {
            if (isStandardVolumeUnit(context, oldUnit)) {
                // From ml
                if (VOLUME_UNIT_FL_OZ.equals(newUnit)
                        || VOLUME_UNIT_FL_OZ_BACKEND.equals(newUnit)) {
                    ret = fromMlToFlOz(value);
                } else if (FEED_WEIGHT_UNIT_GRAM.equals(newUnit)) {
                    ret = fromMlToGram(value);
                } else if (FEED_WEIGHT_UNIT_OZ.equals(newUnit)) {
                    ret = fromMlToOz(value);
                }
            } else {
                // From fl_oz
                if (VOLUME_UNIT_ML.equals(newUnit)) {
                    ret = fromFlOzToMl(value);
                } else if (FEED_WEIGHT_UNIT_GRAM.equals(newUnit)) {
                    ret = fromFlOzToGram(value);
                } else if (FEED_WEIGHT_UNIT_OZ.equals(newUnit)) {
                    ret = fromFlOzToOz(value);
                }
            }
        } else {
            if (isStandardFeedWeightUnit(context, oldUnit)) {
                // From gram
                if (VOLUME_UNIT_ML.equals(newUnit)) {
                    ret = fromGramToMl(value);
                } else if (VOLUME_UNIT_FL_OZ.equals(newUnit)
                        || VOLUME_UNIT_FL_OZ_BACKEND.equals(newUnit)) {
                    ret = fromGramToFlOz(value);
                } else if (FEED_WEIGHT_UNIT_OZ.equals(newUnit)) {
                    ret = fromGramToOz(value);
                }
            } else {
                // From oz
                if (VOLUME_UNIT_ML.equals(newUnit)) {
                    ret = fromOzToMl(value);
                } else if (VOLUME_UNIT_FL_OZ.equals(newUnit)
                        || VOLUME_UNIT_FL_OZ_BACKEND.equals(newUnit)) {
                    ret = fromOzToFlOz(value);
                } else if (FEED_WEIGHT_UNIT_GRAM.equals(newUnit)) {
                    ret = fromOzToGram(value);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the short code chosen by the volume flag, not a label. The getSystem*Unit methods
     * below do the same for their groups, and getSystemWeaningUnit uses the three-flag rule.
     */
    public static String getSystemVolumeUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        if (useStandard) {
            unit = VOLUME_UNIT_ML;
        } else {
            unit = VOLUME_UNIT_FL_OZ;
        }
        return unit;
    }

    public static String getSystemFeedWeightUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        if (useStandard) {
            unit = FEED_WEIGHT_UNIT_GRAM;
        } else {
            unit = FEED_WEIGHT_UNIT_OZ;
        }
        return unit;
    }

    public static String getSystemLengthUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardLengthUnitUsed();
        if (useStandard) {
            unit = LENGTH_UNIT_CM;
        } else {
            unit = LENGTH_UNIT_INCH;
        }
        return unit;
    }

    public static String getSystemWeightUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardWeightUnitUsed();
        if (useStandard) {
            unit = WEIGHT_UNIT_KG;
        } else {
            unit = WEIGHT_UNIT_LB;
        }
        return unit;
    }

    public static String getSystemWeaningUnit(Context context) {
        String unit;
        boolean useVolumeStandard = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
        boolean useFeedWeightStandard = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
        boolean useWeaningStandard = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
        if (useWeaningStandard) {
            if (useVolumeStandard) {
                unit = VOLUME_UNIT_ML;
            } else {
                unit = VOLUME_UNIT_FL_OZ;
            }
        } else {
            if (useFeedWeightStandard) {
                unit = FEED_WEIGHT_UNIT_GRAM;
            } else {
                unit = FEED_WEIGHT_UNIT_OZ;
            }
        }
        return unit;
    }

    public static String getSystemTemperatureUnit(Context context) {
        String unit;
        boolean useStandard = SettingsUtil.getInstance().getStandardTempUnitUsed();
        if (useStandard) {
            unit = TEMPERATURE_UNIT_C;
        } else {
            unit = TEMPERATURE_UNIT_F;
        }
        return unit;
    }

    /**
     * Turns a code or localized label back into a short code. Empty or a metric match gives the
     * metric code and everything else the imperial one, with fl oz always in its spaced form.
     */
    public static String getSystemVolumeUnitFromUI(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit)
                || context.getString(R.string.unit_ml).equals(unit)) {
            ret = VOLUME_UNIT_ML;
        } else {
            ret = VOLUME_UNIT_FL_OZ;
        }

        return ret;
    }

    public static String getSystemFeedWeightUnitFromUI(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit)
                || context.getString(R.string.unit_gram).equals(unit)) {
            ret = FEED_WEIGHT_UNIT_GRAM;
        } else {
            ret = FEED_WEIGHT_UNIT_OZ;
        }

        return ret;
    }

    /**
     * Inches come back as "in", not as the "inch" code.
     */
    public static String getSystemLengthUnitFromUI(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit)
                || context.getString(R.string.unit_cm).equals(unit)) {
            ret = LENGTH_UNIT_CM;
        } else {
            ret = LENGTH_UNIT_INCH;
        }

        return ret;
    }

    public static String getSystemWeightUnitFromUI(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit)
                || context.getString(R.string.unit_kg).equals(unit)) {
            ret = WEIGHT_UNIT_KG;
        } else {
            ret = WEIGHT_UNIT_LB;
        }

        return ret;
    }

    /**
     * Also accepts the unit_title_celsius string resource as Celsius, which the other temperature
     * methods do not check.
     */
    public static String getSystemTemperatureUnitFromUI(Context context, String unit) {
        String ret;
        if (TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit)
                || context.getString(R.string.unit_celsius).equals(unit)
                || context.getString(R.string.unit_title_celsius).equals(unit)) {
            ret = TEMPERATURE_UNIT_C;
        } else {
            ret = TEMPERATURE_UNIT_F;
        }

        return ret;
    }
}
