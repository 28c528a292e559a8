package obvetra.application.evvolin.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Process-wide cache of WidgetData per baby id. Each entry is persisted as JSON in "evvolin_pref"
 * under "pref_key_widget_data_for_baby_" plus the baby id.
 */
public class WidgetDataHelper {
    private static WidgetDataHelper sInstance;
    private static SharedPreferences mPref;

    private HashMap<String, WidgetData> sWidgetMap;

    public static final String TAG = "WidgetData";
    private static final String PREF_KEY_PREFIX_WIDGET_DATA_FOR_BABY = "pref_key_widget_data_for_baby_";

    /**
     * Only the first caller's context is used. Later getInstance() calls ignore their argument.
     */
    private WidgetDataHelper(@NonNull Context ctx) {
        mPref = ctx.getSharedPreferences(
                "evvolin_pref",
                Context.MODE_PRIVATE);

        sWidgetMap = new HashMap<>();
    }

    public static synchronized WidgetDataHelper getInstance(@NonNull Context ctx) {
        if (sInstance == null) {
            sInstance = new WidgetDataHelper(ctx);
        }

        return sInstance;
    }

    private static String getPrefKeyWidgetDataForBaby(@NonNull String babyId) {
        return PREF_KEY_PREFIX_WIDGET_DATA_FOR_BABY + babyId;
    }

    // Clear map data
    public void clear() {
        if (sWidgetMap != null) sWidgetMap.clear();
    }

    /**
     * An empty id returns a fresh object with id "ID_FOR_NO_BABY", which is neither cached nor
     * stored. Otherwise a cached object is reused. Missing or unparsable JSON resets it with
     * init() and the given id, and load() always runs before returning.
     */
    public WidgetData loadFromStore(@NonNull String babyId) {
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "loadFromStore() error: babyId is null! Return dummy object!");

            return new WidgetData("ID_FOR_NO_BABY");
        }

        // Get or create WidgetData object
        WidgetData widgetData = sWidgetMap.get(babyId);
        // The first request for a baby creates its entry, so later calls and putToStore() share
        // the same object.
        if (widgetData == null) {
            widgetData = new WidgetData(babyId);

            // put it to map
            sWidgetMap.put(babyId, widgetData);
        }

        // Load data from store if stored data exist.
        String widgetDataString = mPref.getString(getPrefKeyWidgetDataForBaby(babyId), null);

        if (widgetDataString == null) {
            Log.getStackTraceString(new Exception("로그 babyId = " + babyId));

            // If store does not have data then create data and use it!
            widgetData.init();
            widgetData.setBabyId(babyId);

            // put it to map
            sWidgetMap.put(babyId, widgetData);
        } else {
            // convert string to data structure
            WidgetData dataFromJson = new Gson().fromJson(widgetDataString, WidgetData.class);

            if (dataFromJson == null) {
                Log.e(TAG, Log.getStackTraceString(new Exception("fromJson result is null! babyId:" + babyId)));

                widgetData.init();
                widgetData.setBabyId(babyId);

                // put it to map
                sWidgetMap.put(babyId, widgetData);
            } else {
                if (!babyId.equals(dataFromJson.getBabyId())) {
                    // 오류 상황. 왜 이렇게 될까...
                    Log.e(TAG, Log.getStackTraceString(new Exception("Wrong baby Id for widget! expected: " + babyId + ", error: " + dataFromJson.getBabyId())));

                    // 실패한 경우 그냥 다 지워준다 :/
                    widgetData.init();
                    widgetData.setBabyId(babyId);

                    // put it to map
                    sWidgetMap.put(babyId, widgetData);
                } else {
                    // Copy stored data into the cached object
                    widgetData.fromWidgetData(dataFromJson);

                    // put it to map
                    sWidgetMap.put(babyId, widgetData);
                }
            }
        }

        // Load data
        widgetData.load();

        return widgetData;
    }

    /**
     * Rejects an empty id, data that is not loaded, and data whose own baby id differs from the
     * key. Only after these checks is the cache updated and the JSON written asynchronously.
     */
    public void putToStore(@NonNull String babyId, @NonNull WidgetData wd) {
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "putToStore() error: babyId is null!");
            return;
        }

        if ((wd == null) || (!wd.isLoaded()) || (TextUtils.isEmpty(babyId))) {
            Log.e(TAG, "putToStore() error: First, load data by using loadFromStore()");
            return;
        }

        if (!babyId.equals(wd.getBabyId())) {
            Log.e(TAG, "putToStore() error: babyId is not match from widgetData's babyId(babyId=" + babyId + ", widgetData.babyId:" + wd.getBabyId());
            return;
        }

        // put object to map
        sWidgetMap.put(babyId, wd);

        // Convert it to JSON string
        String widgetDataString = new Gson().toJson(wd, WidgetData.class);
        // Save (async)
        mPref.edit().putString(getPrefKeyWidgetDataForBaby(babyId), widgetDataString).apply();
    }

    /**
     * Clears both the stored JSON and the cached entry. An empty id is ignored.
     */
    public void removeFromStore(@NonNull String babyId) {
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "removeFromStore() error: babyId is null! Skip!");
            return;
        }

        mPref.edit().remove(getPrefKeyWidgetDataForBaby(babyId)).apply();
        sWidgetMap.remove(babyId);
    }

}
