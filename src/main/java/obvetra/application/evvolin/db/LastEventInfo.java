/*
 * Holds the latest event of one kind (start and end times, type, spent time, amount with unit,
 * position, item name) together with an error code. Gson maps each field through its
 * @SerializedName key. Each save method is a read-modify-write on one tab's WidgetData: it loads
 * the tab's data, sets one slot to this object and stores it again, while the other slots keep
 * their loaded values.
 */
package obvetra.application.evvolin.db;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.widget.WidgetDataHelper;

public class LastEventInfo {
    /**
     * Any negative code counts as an error in hasError, so ErrorCode_NO_DATA is both an error and
     * the case isNoDataError checks.
     */
    public static final int ErrorCode_OK = 0;
    public static final int ErrorCode_ERROR = -10;
    public static final int ErrorCode_NO_DATA = -5;

    public LastEventInfo(){}

    @SerializedName("errorCode")
    public int errorCode = ErrorCode_OK;

    // 발생시간 (시작시간)
    @SerializedName("millis")
    public long millis = 0;

    // 발생시간 (종료시간)
    @SerializedName("endMillis")
    public long endMillis = 0;

    // 발생 유형 (Diaper, Feeding, etc..)
    @SerializedName("type")
    public String type = "";

    @SerializedName("spentTime")
    public int spentTime = 0;

    @SerializedName("amount")
    public float amount = 0;

    /**
     * Defaults to "ml" even when amount is 0.
     */
    @SerializedName("amountUnit")
    public String amountUnit = "ml";

    @SerializedName("position")
    public String position = "";

    @SerializedName("itemName")
    public String itemName = "";

    /**
     * True for both ErrorCode_ERROR and ErrorCode_NO_DATA.
     */
    public boolean hasError() {
        return errorCode < 0;
    }

    public boolean isNoDataError() {
        return errorCode == ErrorCode_NO_DATA;
    }

    /**
     * The same instance is stored as the tab's second feeding entry; the methods below follow this
     * pattern for their own slots.
     */
    public void saveLastFeed2TimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastFeed2Time(this);
        wdh.putToStore(tabID, wd);
    }

    public void saveLastFeedTimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastFeedTime(this);
        wdh.putToStore(tabID, wd);
    }

    public void saveLastMedicineTimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastMedicineTime(this);
        wdh.putToStore(tabID, wd);
    }

    public void saveLastPumpingTimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastPumpingTime(this);
        wdh.putToStore(tabID, wd);
    }

    public void saveLastSleepTimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastSleepTime(this);
        wdh.putToStore(tabID, wd);
    }

    public void saveLastWasteTimeToStore(Context ctx, String tabID) {
        WidgetDataHelper wdh = WidgetDataHelper.getInstance(ctx);
        WidgetData wd = wdh.loadFromStore(tabID);
        wd.setLastWasteTime(this);
        wdh.putToStore(tabID, wd);
    }
}
