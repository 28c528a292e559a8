/*
 * Defines int codes for the kinds of "last event" summary that the main screen and the widget can
 * show. It provides the full and default ordered lists of these codes, size limits read from
 * integer resources, and labels from string resources. migrateLastInfoPref converts an old single
 * preference into separate main and widget lists, ordered by the full lists. The nested classes
 * only hold view references for these summaries.
 */
package obvetra.application.evvolin.db;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;

public class LastEventInfoHelper {
    /**
     * Public, non-final statics, so the codes can be reassigned at runtime.
     */
    public static int FEED_TYPE_2 = 0;
    public static int FEED_AMOUNT = 1;
    public static int DIAPER = 2;
    public static int SLEEP = 3;
    public static int PUMPING = 4;
    /**
     * LAST and MEDICINE share the value 5, so the label methods treat code 5 as medicine.
     */
    public static int LAST = 5;
    public static int MEDICINE = 5;

    /**
     * The order of this array sets the order of the migrated main list. Each call returns a new
     * array, so callers may change it.
     */
    public static int[] getListOfMain() {
        int[] lastInfoTypeForMain = new int[]{DIAPER, FEED_TYPE_2, FEED_AMOUNT, SLEEP, PUMPING};
        return lastInfoTypeForMain;
    }

    public static int[] getListOfWidget() {
        int[] lastInfoTypeForWidget = new int[]{FEED_TYPE_2, FEED_AMOUNT, SLEEP, DIAPER, PUMPING, MEDICINE};
        return lastInfoTypeForWidget;
    }

    /**
     * The context argument is unused. This is the default selection, a subset of getListOfMain.
     */
    public static int[] getDefaultTypesForMain(Context ctx) {
        int[] lastInfoTypeForMain = new int[]{DIAPER, FEED_TYPE_2, SLEEP};
        return lastInfoTypeForMain;
    }

    public static int[] getDefaultTypesForWidget(Context ctx) {
        int[] lastInfoTypes = new int[]{FEED_TYPE_2, SLEEP, DIAPER};
        return lastInfoTypes;
    }

    public static int getMinSizeOfLastInfoTypes(Context ctx) {
        return ctx.getResources().getInteger(R.integer.last_info_min_size);
    }

    public static int getMaxSizeOfTypes(Context ctx, boolean isForWidget) {
        int maxSize= 0;

        if(isForWidget) {
            maxSize = ctx.getResources().getInteger(R.integer.last_info_max_size_for_widget);
        } else {
            maxSize = ctx.getResources().getInteger(R.integer.last_info_max_size_for_main);
        }

        return maxSize;
    }

    /**
     * Both bounds are inclusive. With a minimum of 1 and a maximum of 3, sizes 1 to 3 pass and 0
     * or 4 fail.
     */
    public static boolean isAvailableLastInfoSize(Context ctx, int size, boolean isForWidget) {
        return size >= getMinSizeOfLastInfoTypes(ctx) && size <= getMaxSizeOfTypes(ctx, isForWidget);
    }

    /**
     * Unknown codes give an empty string.
     */
    public static String getStringByLastInfoType(Context ctx, int type) {
        String retString = "";
        if(type == FEED_TYPE_2) {
            retString = ctx.getString(R.string.last_info_type_feeding_last_2);
        } else if(type==FEED_AMOUNT) {
            retString = ctx.getString(R.string.last_info_type_feeding_amount);
        } else if(type==DIAPER) {
            retString = ctx.getString(R.string.diaper);
        } else if(type==SLEEP) {
            retString = ctx.getString(R.string.sleep);
        }  else if(type==PUMPING) {
            retString = ctx.getString(R.string.mother_milk_pump);
        }  else if(type==MEDICINE) {
            retString = ctx.getString(R.string.medicine);
        }
        return retString;
    }

    /**
     * Only the two feeding types use widget-specific strings; the other labels match
     * getStringByLastInfoType.
     */
    public static String getStringByLastInfoTypeForWidget(Context ctx, int type) {
        String retString = "";
        if(type == FEED_TYPE_2) {
            retString = ctx.getString(R.string.last_info_type_feeding_last_2_for_widget);
        } else if(type==FEED_AMOUNT) {
            retString = ctx.getString(R.string.last_info_type_feeding_amount_for_widget);
        } else if(type==DIAPER) {
            retString = ctx.getString(R.string.diaper);
        } else if(type==SLEEP) {
            retString = ctx.getString(R.string.sleep);
        }  else if(type==PUMPING) {
            retString = ctx.getString(R.string.mother_milk_pump);
        }  else if(type==MEDICINE) {
            retString = ctx.getString(R.string.medicine);
        }
        return retString;
    }

    /**
     * Reads the old preference as a JSON int array and rewrites it as two lists ordered like
     * getListOfMain and getListOfWidget. It then removes the old key. An empty array leaves the
     * key in place. For example, stored [3,0,2] becomes [2,0,3] for the main screen and [0,3,2]
     * for the widget.
     */
    public static void migrateLastInfoPref(Context ctx) {
        SettingsUtil.initializeInstance(ctx);
        SettingsUtil su = SettingsUtil.getInstance();

        String key = ctx.getString(R.string.pref_key_last_info_type);
        String strTypes = su.get(key, null);
        if(!TextUtils.isEmpty(strTypes)) {
            int[] types = new Gson().fromJson(strTypes, int[].class);

            if(types.length>0) { // 기존 정보를 새 포멧에 맞춰서 생성
                int idx = 0;
                int[] fullList = LastEventInfoHelper.getListOfMain();
                int[] types2 = new int[types.length];
                // For each code in the full list, in order, this copies it once if it appears in
                // the stored types; the break stops the search after the first match.
                for(int e: fullList) {
                    for(int et : types) {
                        if(e==et) {
                            types2[idx] = et;
                            idx++;
                            break;
                        }
                    }
                }
                su.setLastInfoTypeForMain(types2);

                idx = 0;
                fullList = LastEventInfoHelper.getListOfWidget();
                int[] types3 = new int[types.length];
                for(int e: fullList) {
                    for(int et : types) {
                        if(e==et) {
                            types3[idx] = et;
                            idx++;
                            break;
                        }
                    }
                }
                su.setLastInfoTypeForWidget(types3);
                su.remove(key);
            }
        }
    }

    /**
     * Adds a second image view to the main-screen holder for the feeding summary.
     */
    public static class LastInfoViewsFeedType extends LastInfoViews {
        public ImageView ivSecondtype;
    }

    public static class LastInfoViews {
        public TextView tvTitle;
        public TextView tvSubInfo;
        public TextView tvType;
        public ImageView ivType;
    }

    /**
     * View holder for one widget summary, separate from the main-screen holders.
     */
    public static class LastInfoWidgetViews {
        public TextView tvType;
        public TextView tvAdd1;
        public TextView tvDelay;
        public ImageView ivType;
    }
}
