/*
 * Draws the home-screen widget for one baby per widget instance. Each build reads the baby picked
 * for that widget, the app settings and the cached WidgetData, then fills a RemoteViews with age
 * text, a hunger status, today's bottle total and up to four "time since last event" rows.
 * onReceive routes broadcasts to onUpdate, which calls updateAppWidget per id; that builds the
 * face through updateActivitiesTypeViews and pushes it. A one-shot alarm, re-armed one minute
 * ahead on each ACTION_UPDATE tick, keeps the text current and stops once a provider class has no
 * widgets. A reload tap sends ACTION_REFRESH_DATA, which passes the baby and widget ids to
 * WidgetDataRefreshService.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.SettingsWidgetActivity;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.db.LastEventInfoHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Provider for the 2x1 widget_layout. Its onReceive also names four sibling provider classes when
 * reloading, and all of them share the static view-building code below. Builds copy settings into
 * static fields that every widget instance shares.
 */
public class EvvoLinWidget extends AppWidgetProvider {
    public static final String PREF = "pref";
    /**
     * Action of the self-scheduled tick. createUpdateIntent stamps it onto an explicit intent, so
     * the first branch of onReceive handles it, redraws that provider's widgets and arms the next
     * tick.
     */
    static final String ACTION_UPDATE = "EVVOLIN_WIDGET_UPDATE";
    /**
     * Asks for an immediate redraw of every widget of all five provider classes, with a fresh
     * one-minute alarm per class. onReceive handles it in the same branch as RELOAD_ON_PAUSE.
     */
    public static final String ACTION_RELOAD = "EVVOLIN_WIDGET_RELOAD";
    /**
     * Fired by each widget's reload area. onReceive does not redraw for it; it passes the carried
     * baby id and widget id on to WidgetDataRefreshService.
     */
    public static final String ACTION_REFRESH_DATA = "EVVOLIN_WIDGET_REFRESH_DATA";

    /**
     * Second action string that onReceive handles exactly like ACTION_RELOAD.
     */
    public static final String RELOAD_ON_PAUSE = "RELOAD_ON_PAUSE";

    static final String TAG = "Widget";
    /**
     * Base for activity PendingIntents. updateActivitiesTypeViews adds the widget id so each
     * widget keeps its own extras: widget 12 uses request code 5921 + 12 = 5933.
     */
    public static final int REQUEST_CODE_BASE_FOR_APP_EXECUTION = 5921;
    /**
     * Fixed request code for the tick PendingIntent. Because it never varies, only the explicit
     * component class tells one provider's alarm apart from another's.
     */
    public static final int REQUEST_CODE_FOR_UPDATE = 1925;
    /**
     * Base for the reload broadcast. Widget 12 gets 3301 + 12 = 3313, so FLAG_UPDATE_CURRENT for
     * one widget cannot overwrite another widget's baby id extra.
     */
    public static final int REQUEST_CODE_BASE_FOR_REFRESH_DATA = 3301;
    protected static int layoutIdForTest;

    /**
     * 60,000 ms between ticks. enableAlarm also uses it as the first delay, so a newly armed alarm
     * never fires at once.
     */
    static final int UPDATE_INTERVAL = 1000 * 60; // 1 min

    public static final String NOTIFICATION_HUNGRY_CHANNEL_ID = "obvetra.application.evvolin.widget.HUNGRY.ID";
    public static final String NOTIFICATION_HUNGRY_CHANNEL_TITLE = "EvvoLin Alarm";

    // ====================
    // start :: for dynamic widget setting
    // ====================
    static boolean bBirthdaySet;
    /**
     * updateActivitiesTypeViews rewrites these statics on every call, and all widget instances
     * share them, so they hold the values of whichever widget was built last. bBirthdaySet and
     * bDueDateSet are true only when the matching millis value is above zero.
     */
    static boolean bDueDateSet;
    static long birthdayMillis;
    static long dueDateMillis;
    /**
     * Copied from SettingsUtil on each build. feedInterval is in minutes and replaces the
     * age-based default only when it lies between 30 and 360. basisTime 1 makes the feed row
     * measure from the end of a timed feed.
     */
    static int bgType;
    static int feedInterval;
    static int basisTime;
    // ====================
    // end :: for dynamic widget setting
    // ====================

    private PendingIntent createUpdateIntent(Context context, String providerClassName) {
        // An explicit component sends the tick to exactly the named provider class. With the fixed
        // request code and FLAG_UPDATE_CURRENT, every call for the same class yields the same
        // PendingIntent, which is what lets disableAlarm cancel the alarm that enableAlarm set.
        Intent updateIntent = new Intent();
        updateIntent.setComponent(new ComponentName(context.getPackageName(), providerClassName));
        updateIntent.setAction(ACTION_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_FOR_UPDATE, updateIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void disableAlarm(Context context, String providerClassName) {
        // Builds the same PendingIntent again instead of storing one. AlarmManager.cancel matches
        // on PendingIntent equality, so any pending tick for this provider class is dropped.
        PendingIntent pendingIntent = createUpdateIntent(context, providerClassName);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void enableAlarm(Context context, String providerClassName) {
        // Arms the first tick one interval from now. Because the type is RTC and not RTC_WAKEUP,
        // the alarm does not wake a sleeping device and is delivered at its next wake. The
        // ACTION_UPDATE branch of onReceive arms later ticks.
        PendingIntent pendingIntent = createUpdateIntent(context, providerClassName);
        long firstTime = System.currentTimeMillis() + UPDATE_INTERVAL;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Util.setExactAndAllowWhileIdleWithoutAppKill(alarmManager, AlarmManager.RTC, firstTime, pendingIntent);
    }

    /**
     * Carries the widget's baby id into EvvoLin, so a tap opens the app on that baby.
     */
    public static final String EXTRA_KEY_SELECTED_BABY_ID = "ExtraKeySelectedBabyId";

    /**
     * Swaps the widget face for a themed loading message by reusing the error overlay of the
     * widget's initial layout. Nothing happens when the id has no provider info. The following
     * full build hides the overlay again through lyErrorMessage.
     */
    public static void showLoadingToWidget(Context context, int appWidgetId) {
        String packageName = context.getPackageName();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo != null) {
            // The views are built on the provider's own initialLayout, so the loading message
            // appears in the same sized layout as the real face.
            RemoteViews views = new RemoteViews(packageName, appWidgetInfo.initialLayout);

            // Initializes the settings singleton before reading it, so this static entry point
            // works even if onReceive has not run first in this process.
            SettingsUtil.initializeInstance(context);
            int backgroundPref = SettingsUtil.getInstance().getWidgetBackgroundInt();

            int bgId;
            int textColor;
            views.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);

            // Background setting 0 picks the light box with blue text. Every other value picks the
            // dark box with white text, the same split the full build uses.
            if (backgroundPref == 0) {
                bgId = R.drawable.bg_box_widget_light;
                textColor = context.getResources().getColor(R.color.primaryBlue);
            } else {
                bgId = R.drawable.bg_box_widget_dark;
                textColor = context.getResources().getColor(R.color.white);
            }

            views.setInt(R.id.lyErrorMessage, "setBackgroundResource", bgId);
            views.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.loading___));
            views.setTextColor(R.id.tvErrorTitle, textColor);

            // The loading state hides the subtitle. Only the missing-baby path of
            // updateActivitiesTypeViews makes it visible, with its own text.
            views.setViewVisibility(R.id.tvErrorSubtitle, View.GONE);
            views.setTextColor(R.id.tvErrorSubtitle, textColor);

            // A RuntimeException from the push is caught and logged, so a caller that shows
            // loading before a refresh keeps running.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (RuntimeException e) {
                Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Builds the complete face for one widget id and returns it. It returns null when nothing
     * should be pushed: no context, no provider info, no baby, no profile, or no cached
     * WidgetData. In the missing-baby case it pushes an error face itself before returning null.
     * The steps run in order: click intents, theme colors, settings copied into the statics, size
     * choice by layout, age text, today's total, mapping types to rows, hunger status, then each
     * row's text.
     */
    private static RemoteViews updateActivitiesTypeViews(Context context,
                                                  AppWidgetManager appWidgetManager, int appWidgetId) {
        if (context == null) {
            Log.e(TAG, "Error: context is null on updateAppWidget!!!");
            return null;
        }

        AppWidgetProviderInfo appWidgetInfo = null;
        RemoteViews views = null;

        // set data
        final String babyId = WidgetConfigurationActivity.getBabyIdForThisWidget(context, appWidgetId);
        // The RemoteViews comes from the provider's initialLayout, so one routine serves every
        // widget size. Every later layout comparison depends on this id.
        try {
            String packageName = context.getPackageName();
            appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo == null) {
                Log.e(TAG, "Failed to getAppWidgetInfo(). Skip to update widget.");
                return null;
            }
            int layoutId = appWidgetInfo.initialLayout;
            views = new RemoteViews(packageName, layoutId);
        } catch (Exception e2) {
            String errMsg = e2.getMessage();
            Log.e(TAG, "Exception: " + errMsg);
        } catch (StackOverflowError e3) {
            Log.e(TAG, "StackOverflowError");
        } catch (Error e4) {
            Log.e(TAG, "Error");
        } catch (Throwable e5) {
            Log.e(TAG, "Throwable");
        }


        // An explicit broadcast back to this class. The ACTION_REFRESH_DATA branch of onReceive
        // reads these two extras under the same keys, "BabyName" and "AppWidgetId".
        Intent refreshDataIntent = new Intent(context, EvvoLinWidget.class);
        refreshDataIntent.setAction(ACTION_REFRESH_DATA);
        refreshDataIntent.putExtra("BabyName", babyId);
        refreshDataIntent.putExtra("AppWidgetId", appWidgetId);
        // Offsetting the request code by the widget id keeps one PendingIntent per widget. Without
        // the offset, FLAG_UPDATE_CURRENT would rewrite a single shared intent with the last
        // widget's baby id.
        PendingIntent pendingIntentReload = PendingIntent.getBroadcast(context, REQUEST_CODE_BASE_FOR_REFRESH_DATA + appWidgetId,
                refreshDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntentReload == null) {
            Log.e(TAG, "pendingIntentReload is null");
        }
        views.setOnClickPendingIntent(R.id.ID_RELOAD_LAYOUT, pendingIntentReload);


        // The provider info is read again here. Its initialLayout drives every size, layout and
        // visibility branch that follows.
        appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

        // this pending intent is for running the app
        Intent intent = new Intent(context, EvvoLin.class);
        // EvvoLin reads this baby id so a tap opens the app on the baby this widget shows.
        intent.putExtra(EXTRA_KEY_SELECTED_BABY_ID, babyId);
        // NEW_TASK is needed to start an activity from a broadcast context. CLEAR_TASK with it
        // replaces any existing app task, so the launch starts fresh and sees the baby id extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent runPendingIntent =
                PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (runPendingIntent == null) {
            Log.e(TAG, "runPendingIntent is null");
        }
        views.setOnClickPendingIntent(R.id.ID_LAYOUT, runPendingIntent);

        // The settings tap opens SettingsWidgetActivity. The flags reuse an instance already on
        // top, or bring an existing one forward, instead of stacking copies.
        Intent intentSetting = new Intent(context, SettingsWidgetActivity.class);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // This shares the launch intent's request code, base plus widget id. The two
        // PendingIntents stay separate because their target components differ, and
        // Intent.filterEquals compares components.
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId,
                intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntentSetting == null) {
            Log.e(TAG, "pendingIntentReload is null");
        }
        views.setOnClickPendingIntent(R.id.ID_SETTING_LAYOUT, pendingIntentSetting);


        // ====================
        // start :: init
        // ====================
        int bgId;
        int largeIconId;
        int totalAmountTitleTextColor;
        int totalAmountTextColor;
        int titleTextColor;
        int smallTitleTextColor;
        int delayTextColor;
        int addTextColor;
        int babyNameTextColor;


        // This read comes before the initializeInstance call further down, so it depends on an
        // earlier initialization such as the one at the start of onReceive. Setting 0 picks the
        // light palette with the colored app icon; any other value picks the dark palette with the
        // white icon.
        if (SettingsUtil.getInstance().getWidgetBackgroundInt() == 0) {
            delayTextColor = context.getResources().getColor(R.color.primaryBlueFixed);
            addTextColor = context.getResources().getColor(R.color.textBlackFixed);
            titleTextColor = context.getResources().getColor(R.color.textBlackFixed);

            smallTitleTextColor = context.getResources().getColor(R.color.blueGreyFixed);
            babyNameTextColor = context.getResources().getColor(R.color.textBlackFixed);
            totalAmountTitleTextColor = context.getResources().getColor(R.color.blueGreyFixed);
            totalAmountTextColor = context.getResources().getColor(R.color.primaryBlueFixed);

            bgId = R.drawable.bg_box_widget_light;
            largeIconId = R.drawable.app_icon_12dp;
        } else {
            delayTextColor = context.getResources().getColor(R.color.whiteFixed);
            addTextColor = context.getResources().getColor(R.color.cloudyBlueFixed);
            titleTextColor = context.getResources().getColor(R.color.cloudyBlueFixed);

            smallTitleTextColor = context.getResources().getColor(R.color.blueGreyFixed);
            babyNameTextColor = context.getResources().getColor(R.color.whiteFixed);
            totalAmountTitleTextColor = context.getResources().getColor(R.color.cloudyBlueFixed);
            totalAmountTextColor = context.getResources().getColor(R.color.whiteFixed);

            bgId = R.drawable.bg_box_widget_dark;
            largeIconId = R.drawable.app_icon_white_12dp;
        }

        // ====================
        // start :: for dynamic widget setting
        // ====================
        SettingsUtil.initializeInstance(context);
        bgType = SettingsUtil.getInstance().getWidgetBackgroundInt();
        feedInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
        basisTime = SettingsUtil.getInstance().getWidgetFeedBaseInt();
        // ====================
        // end :: for dynamic widget setting
        // ====================


        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(babyId, false);
        if (babyListItem == null) {
            // Drops the cached WidgetData for this baby id so its stale values cannot reappear
            // later.
            WidgetDataHelper.getInstance(context).removeFromStore(babyId);


            views.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);
            views.setInt(R.id.lyErrorMessage, "setBackgroundResource", bgId);
            views.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.no_info_for_last_info)); // NO INFO
            views.setTextColor(R.id.tvErrorTitle, babyNameTextColor);

            views.setViewVisibility(R.id.tvErrorSubtitle, View.VISIBLE);
            views.setTextViewText(R.id.tvErrorSubtitle, context.getString(R.string.need_to_register_widget_again));
            views.setTextColor(R.id.tvErrorSubtitle, babyNameTextColor);

            // Hides the reload and settings areas and clears their click intents, so only a tap on
            // the whole face stays active.
            views.setViewVisibility(R.id.ID_RELOAD_LAYOUT, View.GONE);
            views.setOnClickPendingIntent(R.id.ID_RELOAD_LAYOUT, null);

            views.setViewVisibility(R.id.ID_SETTING_LAYOUT, View.GONE);
            views.setOnClickPendingIntent(R.id.ID_SETTING_LAYOUT, null);

            // A tap on the face now opens WidgetConfigurationActivity with show_widget_error_help
            // set, replacing the app-launch click set on ID_LAYOUT above.
            Intent intentErrorMsg = new Intent(context, WidgetConfigurationActivity.class);
            intentErrorMsg.putExtra("show_widget_error_help", true);
            intentErrorMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntentShowSettings =
                    PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId,
                            intentErrorMsg, PendingIntent.FLAG_UPDATE_CURRENT);
            if (runPendingIntent == null) {
                Log.e(TAG, "runPendingIntent is null");
            }
            views.setOnClickPendingIntent(R.id.ID_LAYOUT, pendingIntentShowSettings);

            // This path pushes the error face itself and then returns null, so updateAppWidget
            // does not push a second time.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (RuntimeException e) {
                Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
            }

            return null;
        }

        // The normal face starts here. The overlay is hidden, and the four rows plus the reload
        // and settings areas are made visible. The row-count logic further down hides the third
        // and fourth rows again as needed.
        views.setViewVisibility(R.id.lyErrorMessage, View.GONE);

        views.setViewVisibility(R.id.iv1stType, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv2ndType, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv3rdType, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv4thType, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thTitle, View.VISIBLE);
        views.setViewVisibility(R.id.ID_RELOAD_LAYOUT, View.VISIBLE);
        views.setViewVisibility(R.id.ID_SETTING_LAYOUT, View.VISIBLE);


        // Without a profile there are no birth or due dates. The method returns null without
        // pushing, so the widget keeps its previous face.
        BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        if (babyProfileResult == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyId);
            return null;
        }
        // Both timestamps are in the current time zone, and zero or less counts as unset. The age
        // text below uses the birthday ahead of the due date.
        birthdayMillis = babyProfileResult.getBirthMillisInCurrentTimezone();
        bBirthdaySet = birthdayMillis > 0;

        dueDateMillis = babyProfileResult.getDueDateMillisInCurrentTimezone();
        bDueDateSet = dueDateMillis > 0;

        String babyName = babyListItem.getBabyName();

        SettingsUtil settingUtil = SettingsUtil.getInstance();

        int[] typeOfLastEvents;
        // Ordered event types chosen for the rows. Index 0 fills the top row, and only indexes 0
        // to 3 are ever mapped to rows.
        typeOfLastEvents  = settingUtil.getLastInfoTypeForWidget();
        int initialLayout = appWidgetInfo.initialLayout;

        float feedTitleTextSize;
        float feedBreastTitleTextSize;
        float feedPumpingTitleTextSize;
        float feedWeaningTitleTextSize;
        float feedMedicineTitleTextSize;
        float sleepPeeTitleTextSize;
        float timeTextSize;
        float timeAddTextSize;
        float babyNameTextSize;
        float birthdayTextSize;
        float totalTitleTextSize;
        float totalAmountTextSize;
        boolean bNeedToLoadBabyImage = false;
        boolean bNeedToShowHungerText = false;
        boolean bNeedToShowLongBirthText = false;

        // Each layout picks its own dimension set and passes it through makeWidgetFontSize.
        // getDimension returns pixels, which is why every size is applied with COMPLEX_UNIT_PX.
        // The flags turn on extras by size: 3x1 adds hunger text, while 4x2, 5x2 and 2x2 add
        // hunger text, the baby photo and the long age text. An unknown layout falls back to the
        // 2x1 values with no extras.
        if (initialLayout == R.layout.widget_layout) {
            // normal (2x1)
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x1));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x1));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x1));
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x1));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
        } else if (initialLayout == R.layout.widget_layout_3x1) {
            // normal large (3x1)
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_3x1));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_3x1));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_3x1));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_3x1));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_3x1));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_3x1));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_3x1));
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_3x1));
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_3x1));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_3x1));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_3x1));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_3x1));
            bNeedToShowHungerText = true;
        } else if (initialLayout == R.layout.widget_layout_4x2) {
            // extra large (4x2)
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_4x2));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_4x2));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_4x2));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_4x2));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_4x2));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_4x2));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_4x2));
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_4x2));
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_4x2));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_4x2));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_4x2));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_4x2));
            bNeedToLoadBabyImage = true;
            bNeedToShowHungerText = true;
            bNeedToShowLongBirthText = true;
        } else if (initialLayout == R.layout.widget_layout_5x2) {
            // extra extra large (5x2)
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_5x2));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_5x2));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_5x2));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_5x2));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_5x2));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_5x2));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_5x2));
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_5x2));
            // The 5x2 layout takes the 4x2 baby-name dimension; its other eleven sizes come from
            // the 5x2 set.
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_4x2));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_5x2));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_5x2));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_5x2));
            bNeedToLoadBabyImage = true;
            bNeedToShowHungerText = true;
            bNeedToShowLongBirthText = true;
        } else if (initialLayout == R.layout.widget_layout_2x2) {
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x2));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x2));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x2));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x2));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x2));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x2));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x2));
            // The 2x2 layout mixes dimension sets: its "ago" and birth date sizes come from the
            // 2x1 set and the rest from 2x2.
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x2));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
            bNeedToLoadBabyImage = true;
            bNeedToShowLongBirthText = true;
            bNeedToShowHungerText = true;
        } else{
            // defaultSize (2x1)
            feedTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1));
            feedBreastTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1));
            feedPumpingTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1));
            feedWeaningTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1));
            feedMedicineTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x1));
            sleepPeeTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x1));
            timeTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x1));
            timeAddTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            babyNameTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x1));
            birthdayTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            totalTitleTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            totalAmountTextSize = settingUtil.makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
        }

        int totalStringColor = totalAmountTextColor;

        // Colors and time sizes are applied to all four rows whether or not they are shown. Title
        // sizes are set later, per event type, in each row's block.
        views.setTextColor(R.id.tv1stDelay, delayTextColor);
        views.setTextColor(R.id.tv1stAdd, addTextColor);
        views.setTextColor(R.id.tv1stTitle, titleTextColor);

        views.setTextColor(R.id.tv2ndDelay, delayTextColor);
        views.setTextColor(R.id.tv2ndAdd, addTextColor);
        views.setTextColor(R.id.tv2ndTitle, titleTextColor);

        views.setTextColor(R.id.tv3rdDelay, delayTextColor);
        views.setTextColor(R.id.tv3rdAdd, addTextColor);
        views.setTextColor(R.id.tv3rdTitle, titleTextColor);

        views.setTextColor(R.id.tv4thDelay, delayTextColor);
        views.setTextColor(R.id.tv4thAdd, addTextColor);
        views.setTextColor(R.id.tv4thTitle, titleTextColor);

        views.setTextColor(R.id.tvBirthdayOnWidget, smallTitleTextColor);
        views.setTextColor(R.id.tvBabyName, babyNameTextColor);

        views.setTextViewTextSize(R.id.tv1stDelay, TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        views.setTextViewTextSize(R.id.tv1stAdd, TypedValue.COMPLEX_UNIT_PX, timeAddTextSize);

        views.setTextViewTextSize(R.id.tv2ndDelay, TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        views.setTextViewTextSize(R.id.tv2ndAdd, TypedValue.COMPLEX_UNIT_PX, timeAddTextSize);

        views.setTextViewTextSize(R.id.tv3rdDelay, TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        views.setTextViewTextSize(R.id.tv3rdAdd, TypedValue.COMPLEX_UNIT_PX, timeAddTextSize);

        views.setTextViewTextSize(R.id.tv4thDelay, TypedValue.COMPLEX_UNIT_PX, timeTextSize);
        views.setTextViewTextSize(R.id.tv4thAdd, TypedValue.COMPLEX_UNIT_PX, timeAddTextSize);

        views.setTextViewTextSize(R.id.tvBabyName, TypedValue.COMPLEX_UNIT_PX, babyNameTextSize);

        views.setTextViewTextSize(R.id.tvBirthdayOnWidget, TypedValue.COMPLEX_UNIT_PX, birthdayTextSize);

        // The total-amount views are styled on every layout except the 2x1 widget_layout, the same
        // layout the today-total logic below skips.
        if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
            views.setTextColor(R.id.tvTotalAmountTitle, totalAmountTitleTextColor);
            views.setTextColor(R.id.tvTotalAmountOfToday, totalStringColor);
            views.setTextViewTextSize(R.id.tvTotalAmountTitle, TypedValue.COMPLEX_UNIT_PX, totalTitleTextSize);
            views.setTextViewTextSize(R.id.tvTotalAmountOfToday, TypedValue.COMPLEX_UNIT_PX, totalAmountTextSize);
        }

        // The photo loads only on layouts with bNeedToLoadBabyImage. Glide decodes the file
        // asynchronously, and the AppWidgetTarget pushes the bitmap into this widget when it is
        // ready, apart from the RemoteViews push. The lastModified signature changes the cache key
        // whenever the file is replaced.
        if (bNeedToLoadBabyImage) {
            // Uses the one-argument getBabyListItem overload. The file is loaded only if it
            // exists; otherwise ivBabyProfile is left untouched.
            File imageFile = BabyListManager.getInstance().getBabyListItem(babyId).getDownloadedImageForIcon();
            if (imageFile != null && imageFile.exists()) {
                AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.ivBabyProfile, views, appWidgetId);
                Glide.with(context.getApplicationContext())
                        .asBitmap()
                        .load(imageFile)
                        .signature(new ObjectKey(String.valueOf(imageFile.lastModified())))
                        .into(appWidgetTarget);
            }
        }

        views.setImageViewResource(R.id.ivAppIcon, largeIconId);
        views.setImageViewResource(R.id.ivBackground, bgId);
        // Converts a percent to a 0 to 255 alpha. Multiplying first stops integer division from
        // truncating: 80 percent gives 80 * 255 / 100 = 204, whereas 80 / 100 * 255 would be 0.
        views.setInt(R.id.ivBackground, "setAlpha", SettingsUtil.getInstance().getWidgetBgAlphaPercent() * 255/100);

        // TextUtils.isEmpty treats null and "" alike, so a missing name hides the view instead of
        // leaving a blank line.
        if (TextUtils.isEmpty(babyName)) {
            views.setViewVisibility(R.id.tvBabyName, View.GONE);
        } else {
            views.setViewVisibility(R.id.tvBabyName, View.VISIBLE);
            views.setTextViewText(R.id.tvBabyName, babyName);
        }

        String addString;

        int growthDays = 0;
        int growthDayForUI = 0;

        long todayMillis = System.currentTimeMillis();
        String birthInfoBasedOnWeeksString = "";
        String longBirthInfoBasedOnWeeksString = "";
        boolean bDisplayBirthInfo = false;
        // The age text uses the birthday if set, otherwise the due date. The raw day count goes
        // through getGrowthDayForUI. A negative result is formatted with R.string.n_days_ago using
        // its absolute value, so -5 is passed as 5.
        if (bBirthdaySet) {
            long diffDays = EvvoLinUtils.getDaysBetween(birthdayMillis, todayMillis);
            growthDays = (int) diffDays;
            growthDayForUI = SettingsUtil.getInstance().getGrowthDayForUI(growthDays);
            if (growthDayForUI < 0) {
                addString = context.getString(R.string.n_days_ago, Math.abs(growthDayForUI));
            } else {
                addString = context.getString(R.string.n_days, growthDayForUI);
            }
            birthInfoBasedOnWeeksString = addString;

            // check birth-time and due-date weeks difference
            // "384일(D+3)"
            if (bDueDateSet && (initialLayout == R.layout.widget_layout_4x2 || initialLayout == R.layout.widget_layout_5x2)) {
                long diffDaysBasedOnDueDate = EvvoLinUtils.getDaysBetween(dueDateMillis, todayMillis);
                int growthDaysBasedOnDueDate = (int) diffDaysBasedOnDueDate;
                int growthDayForUIBasedOnDueDate = SettingsUtil.getInstance().getGrowthDayForUI(growthDaysBasedOnDueDate);

                if (Math.abs(growthDayForUI - growthDayForUIBasedOnDueDate) >= 7) {
                    String addStringBasedOnDueDate;

                    if (growthDayForUIBasedOnDueDate < 0) {
                        addStringBasedOnDueDate = context.getString(R.string.n_days_ago, Math.abs(growthDayForUIBasedOnDueDate));
                    } else {
                        addStringBasedOnDueDate = context.getString(R.string.n_days, growthDayForUIBasedOnDueDate);
                    }

                    birthInfoBasedOnWeeksString = birthInfoBasedOnWeeksString + "(" + addStringBasedOnDueDate + ")";
                }
            }
            bDisplayBirthInfo = true;
        } else if (bDueDateSet) {
            long diffDays = EvvoLinUtils.getDaysBetween(dueDateMillis, todayMillis);
            growthDays = (int) diffDays;
            growthDayForUI = SettingsUtil.getInstance().getGrowthDayForUI(growthDays);
            if (growthDayForUI < 0) {
                addString = context.getString(R.string.n_days_ago, Math.abs(growthDayForUI));
            } else {
                addString = context.getString(R.string.n_days, growthDayForUI);
            }
            birthInfoBasedOnWeeksString = addString;
            bDisplayBirthInfo = true;
        } else {
            addString = "";
            bDisplayBirthInfo = false;
        }

        // Smaller layouts show the day-count string alone. Layouts with bNeedToShowLongBirthText
        // build a longer template from day counts based on the birthday if set, otherwise the due
        // date.
        if (bDisplayBirthInfo) {
            longBirthInfoBasedOnWeeksString = birthInfoBasedOnWeeksString;
            if (bNeedToShowLongBirthText) {
                String longBirthInfoBasedOnDays;
                long baseMillis = bBirthdaySet ? birthdayMillis : dueDateMillis;

                // Age expression type 1 selects getDaysBasedOn30DdaysString; any other value
                // selects getDaysBasedOnDaysOfMonthString.
                if (SettingsUtil.getInstance().getTypeOfAgeExpressionInt() == 1) {
                    longBirthInfoBasedOnDays = EvvoLinUtils.getDaysBasedOn30DdaysString(context, baseMillis, todayMillis);
                } else {
                    longBirthInfoBasedOnDays = EvvoLinUtils.getDaysBasedOnDaysOfMonthString(context, baseMillis, todayMillis);
                }

                String longBirthInfoBasedOnDaysOfWeeks = EvvoLinUtils.getDaysBasedOnDaysOfWeekString(context, baseMillis, todayMillis);
                // The 2x2 template takes two arguments and leaves out the month-based part; the
                // other template takes three. The finished string is upper-cased as a whole.
                if (initialLayout == R.layout.widget_layout_2x2) {
                    longBirthInfoBasedOnWeeksString = context.getString(R.string.widget_large_birth_info_text_for_2x2, birthInfoBasedOnWeeksString, longBirthInfoBasedOnDaysOfWeeks);
                } else {
                    longBirthInfoBasedOnWeeksString = context.getString(R.string.widget_large_birth_info_text, birthInfoBasedOnWeeksString, longBirthInfoBasedOnDaysOfWeeks, longBirthInfoBasedOnDays);
                }

                longBirthInfoBasedOnWeeksString = longBirthInfoBasedOnWeeksString.toUpperCase();
            }


            views.setTextViewText(R.id.tvBirthdayOnWidget, longBirthInfoBasedOnWeeksString);
            views.setViewVisibility(R.id.tvBirthdayOnWidget, View.VISIBLE);
        } else {
            // With neither date set, the view gets a zero-day placeholder but goes INVISIBLE, so
            // it still takes up its space in the layout.
            views.setTextViewText(R.id.tvBirthdayOnWidget, context.getString(R.string.n_days, 0));
            views.setViewVisibility(R.id.tvBirthdayOnWidget, View.INVISIBLE);
        }


        // One timestamp serves the total check and every row, so all of them agree within a single
        // build.
        long currentTimeMillis = System.currentTimeMillis();

        // Only the sleep row uses this, to turn the stored type key into a label.
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);

        WidgetDataHelper widgetDataHelper = WidgetDataHelper.getInstance(context);
        // The cached per-baby snapshot. A null here abandons the whole build without pushing.
        WidgetData widgetData = widgetDataHelper.loadFromStore(babyId);

        if (widgetData != null) {
            long updatedMillisOfTodayNursingBottle = widgetData.getUpdatedMillisOfTodayNursingBottle();
            String totalAmountOfTodayString = widgetData.getTotalAmountString(context);
            // Every layout except 2x1 handles the today-total area. It is shown when a positive
            // update time comes with a non-empty total string, or when the last update is under
            // three days old (3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int).
            // Otherwise the area is hidden.
            if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
                long diffFromLastUpdate = currentTimeMillis - updatedMillisOfTodayNursingBottle;
                long MILLIS_without_total_amount = 3 * 24 * 60 * 60 * 1000; // 3Day
                boolean bWithinTime = diffFromLastUpdate < MILLIS_without_total_amount;

                if ((updatedMillisOfTodayNursingBottle > 0 && !TextUtils.isEmpty(totalAmountOfTodayString)) ||
                        (bWithinTime)) {
                    views.setViewVisibility(R.id.lyTotalAmountOfToday, View.VISIBLE);

                    String todayDate = EvvoLinUtils.getDateStringForKey(currentTimeMillis);
                    String dateOfData = EvvoLinUtils.getDateStringForKey(updatedMillisOfTodayNursingBottle);

                    // The total belongs to its update day. When the day key of the stored update
                    // differs from today's, a zero amount in the stored unit replaces the earlier
                    // day's figure.
                    if (!todayDate.equals(dateOfData)) {
                        String TEMP_TOTAL_AMOUNT_OF_TODAY_FOR_WIDGET = Util.getStringOfAmount(0.0f, widgetData.getTotalAmountUnitOfTodayNursingBottle());
                        views.setTextViewText(R.id.tvTotalAmountOfToday, TEMP_TOTAL_AMOUNT_OF_TODAY_FOR_WIDGET);
                    } else {
                        // The 2x2 and 3x1 layouts use the small variant of the total string. Both
                        // variants go through Html.fromHtml, so markup in the stored string is
                        // rendered.
                        if (appWidgetInfo.initialLayout == R.layout.widget_layout_2x2 || appWidgetInfo.initialLayout == R.layout.widget_layout_3x1) {
                            totalAmountOfTodayString = widgetData.getTotalAmountStringSmall(context);
                            views.setTextViewText(R.id.tvTotalAmountOfToday, Html.fromHtml(totalAmountOfTodayString));
                        } else {
                            views.setTextViewText(R.id.tvTotalAmountOfToday, Html.fromHtml(totalAmountOfTodayString));
                        }
                    }
                } else {
                    views.setViewVisibility(R.id.lyTotalAmountOfToday, View.GONE);
                }
            }



            // The number of configured types sets the row count. At or above getMaxSizeOfTypes
            // both lower rows show; below it the fourth row hides, and the third shows only when
            // the count is above getMinSizeOfLastInfoTypes.
            int count = typeOfLastEvents.length;
            if (count >= LastEventInfoHelper.getMaxSizeOfTypes(context, true)) {
                views.setViewVisibility(R.id.layout3rd, View.VISIBLE);
                views.setViewVisibility(R.id.layout4th, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.layout4th, View.GONE);

                if (count > LastEventInfoHelper.getMinSizeOfLastInfoTypes(context)) {
                    views.setViewVisibility(R.id.layout3rd, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.layout3rd, View.GONE);
                }
            }

            // Each group holds the view ids of one event type's row. A 0 means the type has no
            // row, and its drawing block below is skipped entirely.
            int iconImageViewId_feed = 0;
            int timeTitleId_feed = 0;
            int timeTextId_feed = 0;
            int timeAddTextId_feed = 0;

            int iconImageViewId_diaper = 0;
            int timeAddTextId_diaper = 0;
            int timeTitleId_diaper = 0;
            int timeTextId_diaper = 0;

            int iconImageViewId_sleepPee = 0;
            int timeAddTextId_sleepPee = 0;
            int timeTitleId_sleepPee = 0;
            int timeTextId_sleepPee = 0;

            int iconImageViewId_pumping = 0;
            int timeAddTextId_pumping = 0;
            int timeTitleId_pumping = 0;
            int timeTextId_pumping = 0;

            int iconImageViewId_medicine = 0;
            int timeAddTextId_medicine = 0;
            int timeTitleId_medicine = 0;
            int timeTextId_medicine = 0;

            int iconImageViewId_feed2 = 0;
            int timeAddTextId_feed2 = 0;
            int timeTitleId_feed2 = 0;
            int timeTextId_feed2 = 0;

            // unknown types fall back to the feed time slot
            for (int i = 0; i < typeOfLastEvents.length; i++) {
                // Each index binds its row's icon, title, time and suffix views to the type found
                // there. If a type appears twice, the later index overwrites the earlier ids, and
                // the earlier row gets no text from this code.
                if (i == 0) {
                    // FEED_TYPE_2 rows show the time since the last feed. FEED_AMOUNT rows show
                    // the same feed's amount or duration through the feed2 ids.
                    if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_TYPE_2) {
                        iconImageViewId_feed = R.id.iv1stType;
                        timeTitleId_feed = R.id.tv1stTitle;
                        timeTextId_feed = R.id.tv1stDelay;
                        timeAddTextId_feed = R.id.tv1stAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_AMOUNT) {
                        iconImageViewId_feed2 = R.id.iv1stType;
                        timeTitleId_feed2 = R.id.tv1stTitle;
                        timeTextId_feed2 = R.id.tv1stDelay;
                        timeAddTextId_feed2 = R.id.tv1stAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.DIAPER) {
                        iconImageViewId_diaper = R.id.iv1stType;
                        timeAddTextId_diaper = R.id.tv1stAdd;
                        timeTextId_diaper = R.id.tv1stDelay;
                        timeTitleId_diaper = R.id.tv1stTitle;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.SLEEP) {
                        iconImageViewId_sleepPee = R.id.iv1stType;
                        timeTitleId_sleepPee = R.id.tv1stTitle;
                        timeTextId_sleepPee = R.id.tv1stDelay;
                        timeAddTextId_sleepPee = R.id.tv1stAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.PUMPING) {
                        iconImageViewId_pumping = R.id.iv1stType;
                        timeTitleId_pumping = R.id.tv1stTitle;
                        timeTextId_pumping = R.id.tv1stDelay;
                        timeAddTextId_pumping = R.id.tv1stAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.MEDICINE) {
                        iconImageViewId_medicine = R.id.iv1stType;
                        timeTitleId_medicine = R.id.tv1stTitle;
                        timeTextId_medicine = R.id.tv1stDelay;
                        timeAddTextId_medicine = R.id.tv1stAdd;
                    } else {
                        iconImageViewId_feed = R.id.iv1stType;
                        timeTitleId_feed = R.id.tv1stTitle;
                        timeTextId_feed = R.id.tv1stDelay;
                        timeAddTextId_feed = R.id.tv1stAdd;
                    }
                } else if (i == 1) {
                    if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_TYPE_2) {
                        iconImageViewId_feed = R.id.iv2ndType;
                        timeTitleId_feed = R.id.tv2ndTitle;
                        timeTextId_feed = R.id.tv2ndDelay;
                        timeAddTextId_feed = R.id.tv2ndAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_AMOUNT) {
                        iconImageViewId_feed2 = R.id.iv2ndType;
                        timeTitleId_feed2 = R.id.tv2ndTitle;
                        timeTextId_feed2 = R.id.tv2ndDelay;
                        timeAddTextId_feed2 = R.id.tv2ndAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.DIAPER) {
                        iconImageViewId_diaper = R.id.iv2ndType;
                        timeAddTextId_diaper = R.id.tv2ndAdd;
                        timeTextId_diaper = R.id.tv2ndDelay;
                        timeTitleId_diaper = R.id.tv2ndTitle;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.SLEEP) {
                        iconImageViewId_sleepPee = R.id.iv2ndType;
                        timeTitleId_sleepPee = R.id.tv2ndTitle;
                        timeTextId_sleepPee = R.id.tv2ndDelay;
                        timeAddTextId_sleepPee = R.id.tv2ndAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.PUMPING) {
                        iconImageViewId_pumping = R.id.iv2ndType;
                        timeTitleId_pumping = R.id.tv2ndTitle;
                        timeTextId_pumping = R.id.tv2ndDelay;
                        timeAddTextId_pumping = R.id.tv2ndAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.MEDICINE) {
                        iconImageViewId_medicine = R.id.iv2ndType;
                        timeTitleId_medicine = R.id.tv2ndTitle;
                        timeTextId_medicine = R.id.tv2ndDelay;
                        timeAddTextId_medicine = R.id.tv2ndAdd;
                    } else {
                        iconImageViewId_feed = R.id.iv2ndType;
                        timeTitleId_feed = R.id.tv2ndTitle;
                        timeTextId_feed = R.id.tv2ndDelay;
                        timeAddTextId_feed = R.id.tv2ndAdd;
                    }
                } else if (i == 2) {
                    if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_TYPE_2) {
                        iconImageViewId_feed = R.id.iv3rdType;
                        timeTitleId_feed = R.id.tv3rdTitle;
                        timeTextId_feed = R.id.tv3rdDelay;
                        timeAddTextId_feed = R.id.tv3rdAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_AMOUNT) {
                        iconImageViewId_feed2 = R.id.iv3rdType;
                        timeTitleId_feed2 = R.id.tv3rdTitle;
                        timeTextId_feed2 = R.id.tv3rdDelay;
                        timeAddTextId_feed2 = R.id.tv3rdAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.DIAPER) {
                        iconImageViewId_diaper = R.id.iv3rdType;
                        timeAddTextId_diaper = R.id.tv3rdAdd;
                        timeTextId_diaper = R.id.tv3rdDelay;
                        timeTitleId_diaper = R.id.tv3rdTitle;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.SLEEP) {
                        iconImageViewId_sleepPee = R.id.iv3rdType;
                        timeTitleId_sleepPee = R.id.tv3rdTitle;
                        timeTextId_sleepPee = R.id.tv3rdDelay;
                        timeAddTextId_sleepPee = R.id.tv3rdAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.PUMPING) {
                        iconImageViewId_pumping = R.id.iv3rdType;
                        timeTitleId_pumping = R.id.tv3rdTitle;
                        timeTextId_pumping = R.id.tv3rdDelay;
                        timeAddTextId_pumping = R.id.tv3rdAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.MEDICINE) {
                        iconImageViewId_medicine = R.id.iv3rdType;
                        timeTitleId_medicine = R.id.tv3rdTitle;
                        timeTextId_medicine = R.id.tv3rdDelay;
                        timeAddTextId_medicine = R.id.tv3rdAdd;
                    } else {
                        iconImageViewId_feed = R.id.iv3rdType;
                        timeTitleId_feed = R.id.tv3rdTitle;
                        timeTextId_feed = R.id.tv3rdDelay;
                        timeAddTextId_feed = R.id.tv3rdAdd;
                    }
                } else if (i == 3) {
                    if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_TYPE_2) {
                        iconImageViewId_feed = R.id.iv4thType;
                        timeTitleId_feed = R.id.tv4thTitle;
                        timeTextId_feed = R.id.tv4thDelay;
                        timeAddTextId_feed = R.id.tv4thAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.FEED_AMOUNT) {
                        iconImageViewId_feed2 = R.id.iv4thType;
                        timeTitleId_feed2 = R.id.tv4thTitle;
                        timeTextId_feed2 = R.id.tv4thDelay;
                        timeAddTextId_feed2 = R.id.tv4thAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.DIAPER) {
                        iconImageViewId_diaper = R.id.iv4thType;
                        timeAddTextId_diaper = R.id.tv4thAdd;
                        timeTextId_diaper = R.id.tv4thDelay;
                        timeTitleId_diaper = R.id.tv4thTitle;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.SLEEP) {
                        iconImageViewId_sleepPee = R.id.iv4thType;
                        timeTitleId_sleepPee = R.id.tv4thTitle;
                        timeTextId_sleepPee = R.id.tv4thDelay;
                        timeAddTextId_sleepPee = R.id.tv4thAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.PUMPING) {
                        iconImageViewId_pumping = R.id.iv4thType;
                        timeTitleId_pumping = R.id.tv4thTitle;
                        timeTextId_pumping = R.id.tv4thDelay;
                        timeAddTextId_pumping = R.id.tv4thAdd;
                    } else if (typeOfLastEvents[i] == LastEventInfoHelper.MEDICINE) {
                        iconImageViewId_medicine = R.id.iv4thType;
                        timeTitleId_medicine = R.id.tv4thTitle;
                        timeTextId_medicine = R.id.tv4thDelay;
                        timeAddTextId_medicine = R.id.tv4thAdd;
                    } else {
                        iconImageViewId_feed = R.id.iv4thType;
                        timeTitleId_feed = R.id.tv4thTitle;
                        timeTextId_feed = R.id.tv4thDelay;
                        timeAddTextId_feed = R.id.tv4thAdd;
                    }
                }
            }

            // getLastFeedFullMillis serves only as the hunger deadline below. The feed, sleep and
            // diaper infos drive their rows.
            long lastFeedingMillisForMother = widgetData.getLastFeedFullMillis();
            LastEventInfo lastFeedInfo = widgetData.getLastFeedTime();
            long lastFeedEventMillis = lastFeedInfo.millis;
            LastEventInfo lastSleepPeeInfo = widgetData.getLastSleepTime();
            long lastSleepPeeMillis = lastSleepPeeInfo.millis;
            int lastSpentTime = lastSleepPeeInfo.spentTime;
            LastEventInfo lastWasteTime = widgetData.getLastWasteTime();
            long lastDiaperMillis = lastWasteTime.millis;
            LastEventInfo pumpingInfo = widgetData.getLastPumpingTime();
            long lastPumpingMillis = 0;

            // Pumping and medicine infos may be null; they then stay at 0, which their rows show
            // as no info. A timed entry (spentTime above 0) counts from endMillis, its finish,
            // instead of its start.
            if (pumpingInfo != null) {
                lastPumpingMillis = pumpingInfo.millis;
                if (pumpingInfo.spentTime > 0) {
                    lastPumpingMillis = pumpingInfo.endMillis;
                }
            }
            LastEventInfo medicineInfo = widgetData.getLastMedicineTime();
            long lastMedicineMillis = 0;

            if (medicineInfo != null) {
                lastMedicineMillis = medicineInfo.millis;
                if (medicineInfo.spentTime > 0) {
                    lastMedicineMillis = medicineInfo.endMillis;
                }
            }
            // basis time 1: count from the end of the last feeding
            if (basisTime == 1) {
                // Only when basisTime is 1 and the feed was timed does the feed row switch to
                // endMillis. The hunger status uses this value only as a "has fed" test, never as
                // its deadline.
                if (lastFeedInfo.spentTime > 0) {
                    lastFeedEventMillis = lastFeedInfo.endMillis;
                }
            }
            // A timed sleep entry always counts from its end, whatever basisTime is.
            if (lastSpentTime > 0) {
                lastSleepPeeMillis = lastSleepPeeInfo.endMillis;
            }

            // With the hunger option off, the icon and text go INVISIBLE and keep their space.
            if (!SettingsUtil.getInstance().getShowHungerStatusOnWidget()) {
                views.setViewVisibility(R.id.ivWarn, View.INVISIBLE);
                views.setViewVisibility(R.id.tvHungryText, View.INVISIBLE);
            } else {
                if (lastFeedEventMillis > 0) {
                    // The age-based default uses the day count computed earlier, which stays 0
                    // when neither a birthday nor a due date is set.
                    long defaultFeedInterval = EvvoLinUtils.getFeedIntervalByAge(growthDayForUI);
                    long feedIntervalMillis = defaultFeedInterval;
                    // a configured interval (in minutes) overrides the age based default
                    if (feedInterval >= 30 && feedInterval <= 360) {
                        // The cast to long before multiplying keeps the product in 64 bits: 180
                        // minutes gives 10,800,000 ms. Values such as 20 or 400 fail the range
                        // test and leave the age default in place.
                        int feedIntervalMinutes = feedInterval;
                        feedIntervalMillis = (long) feedIntervalMinutes * 1000 * 60;
                    }
                    views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
                    views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);
                    // Time left until the stored deadline; zero or less means the deadline has
                    // passed.
                    long remainTime = lastFeedingMillisForMother - currentTimeMillis;

                    String hungerStatusText;
                    int hungerStatusColor;
                    // With a 180-minute interval (10,800,000 ms): remainTime at or below 0 shows
                    // icon 04; under 0.2 of the interval (36 minutes) shows icon 03; under 0.67
                    // (about 120.6 minutes) shows icon 02; anything larger shows icon 01 with the
                    // full text. Without a birthday, icon 00 and the no-info text appear even when
                    // a due date exists.
                    if (bBirthdaySet) {
                        // 0 times the interval is zero, so this branch fires once the deadline is
                        // reached or passed.
                        if (remainTime <= 0 * (double) feedIntervalMillis) {
                            // 수유가 시급함
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_04);
                            hungerStatusText = context.getString(R.string.hungry_status_very_hungry);
                            hungerStatusColor = context.getResources().getColor(R.color.hungry_status_4_text);
                        } else if (remainTime < 0.2 * (double) feedIntervalMillis) {
                            // 수유가 필요
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_03);
                            hungerStatusText = context.getString(R.string.hungry_status_hungry);
                            hungerStatusColor = context.getResources().getColor(R.color.hungry_status_3_text);
                        } else if (remainTime < 0.67 * (double) feedIntervalMillis) {
                            // 아직 배고프지 않음
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_02);
                            hungerStatusText = context.getString(R.string.hungry_status_normal_full);
                            hungerStatusColor = context.getResources().getColor(R.color.hungry_status_2_text);
                        } else if (remainTime < feedIntervalMillis) {
                            // 배부름 : 아직 수유 텀이 남음
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
                            hungerStatusText = context.getString(R.string.hungry_status_full);
                            hungerStatusColor = context.getResources().getColor(R.color.hungry_status_1_text);
                        } else {
                            // 배부름 : 아직 수유 텀이 남음
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
                            hungerStatusText = context.getString(R.string.hungry_status_full);
                            hungerStatusColor = context.getResources().getColor(R.color.hungry_status_1_text);
                        }
                    } else {
                        views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
                        hungerStatusText = context.getString(R.string.no_info_for_last_info);
                        hungerStatusColor = context.getResources().getColor(R.color.hungry_status_0_text);
                    }

                    // Every layout gets the icon, but only layouts with bNeedToShowHungerText get
                    // the status text and its color.
                    if (bNeedToShowHungerText) {
                        views.setTextViewText(R.id.tvHungryText, hungerStatusText);
                        views.setTextColor(R.id.tvHungryText, hungerStatusColor);
                    }
                } else {
                    // The hunger option is on but no feed is recorded yet, so the no-info icon is
                    // shown.
                    views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
                    views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);

                    // NO INFO
                    views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
                    if (bNeedToShowHungerText) {
                        views.setTextViewText(R.id.tvHungryText, context.getResources().getString(R.string.no_info_for_last_info));
                        views.setTextColor(R.id.tvHungryText, context.getResources().getColor(R.color.hungry_status_0_text));
                    }
                }
            }


            if (iconImageViewId_feed != 0) {
                if (lastFeedEventMillis > 0) {
                    // Elapsed time splits into whole hours and leftover minutes: 2 h 5 min is
                    // 7,500 s, so hours = 2 and minutes = 125 - 120 = 5. A future timestamp is
                    // clamped to 0 and reads as "right now". Under a minute shows
                    // widget_time_prefix_right, and 48 hours or more shows the long-time text.
                    long diff = currentTimeMillis - lastFeedEventMillis;
                    if (diff < 0) {
                        diff = 0;
                    }
                    long seconds = diff / 1000;
                    long hours = seconds / 3600;
                    long minutes = seconds / 60 - (hours * 60);
                    String timeText;
                    if (minutes < 1 && hours == 0) {
                        timeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (hours >= 48) {
                        timeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (hours > 0) {
                        if (minutes < 1) {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
                        } else {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
                        }
                    } else {
                        timeText = "";
                        timeText = timeText + String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
                    }

                    // fix for alignment left view
                    if (hours >= 48 || hours == 0 || ((hours < 10 && minutes < 10) /* 1h 11m */)) {
                        timeText = " " + timeText;
                    }

                    // The "before" suffix goes in the separate add view beside the time text.
                    views.setTextViewText(timeAddTextId_feed, context.getString(R.string.widget_time_postfix_before));

                    views.setTextViewText(timeTextId_feed, timeText);
                    // The stored type string picks the icon and title. For breast feeding, the
                    // position codes map to short side labels, and an unknown code falls back to
                    // the mother's milk label.
                    if (lastFeedInfo.type.equals("breast_feeding")) {
                        int resId;
                        resId = R.drawable.daily_buttons_breast_feeding;
                        views.setImageViewResource(iconImageViewId_feed, resId);

                        String breastPositionString = "";

                        if (lastFeedInfo.position.equals("U")) {
                            breastPositionString = context.getString(R.string.mother_milk);
                        } else if (lastFeedInfo.position.equals("L")) {
                            breastPositionString = " L ";
                        } else if (lastFeedInfo.position.equals("R")) {
                            breastPositionString = " R ";
                        } else if (lastFeedInfo.position.equals("B")) {
                            breastPositionString = "L+R";
                        } else if (lastFeedInfo.position.equals("BL=R")) {
                            breastPositionString = "L+R";
                        } else if (lastFeedInfo.position.equals("LTR")) {
                            breastPositionString = "L\u2192R";
                        } else if (lastFeedInfo.position.equals("RTL")) {
                            breastPositionString = "R\u2192L";
                        } else {
                            breastPositionString = context.getString(R.string.mother_milk); // mother's milk: default
                        }

                        views.setTextViewText(timeTitleId_feed, breastPositionString);

                        // RemoteViews.setTextViewTextSize exists only from API 16. The mother's
                        // milk label gets the dedicated breast size, and side labels get the
                        // normal feed size.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // assuming that breastPositionString == context.getString(R.string.mother_milk) means we save space.
                            if (breastPositionString.equals(context.getString(R.string.mother_milk))) {
                                views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedBreastTitleTextSize);
                            } else {
                                views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                            }
                        }
                    } else if (lastFeedInfo.type.equals("pumped_milk")) {
                        int resId;
                        resId = R.drawable.daily_buttons_pumped;
                        views.setImageViewResource(iconImageViewId_feed, resId);
                        views.setTextViewText(timeTitleId_feed, context.getString(R.string.mother_milk_bottle_for_widget));
                        views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedPumpingTitleTextSize);
                    } else if (lastFeedInfo.type.equals("dried_milk")) {
                        int resId;
                        resId = R.drawable.daily_buttons_dry;
                        views.setImageViewResource(iconImageViewId_feed, resId);
                        views.setTextViewText(timeTitleId_feed, context.getString(R.string.dry_milk));
                        views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                    } else if (lastFeedInfo.type.equals("milk")) {
                        int resId;
                        resId = R.drawable.daily_buttons_milk;
                        views.setImageViewResource(iconImageViewId_feed, resId);
                        views.setTextViewText(timeTitleId_feed, context.getString(R.string.milk));
                        views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                    } else if (lastFeedInfo.type.equals("weaning")) {
                        int resId;
                        resId = R.drawable.daily_buttons_weaning;
                        views.setImageViewResource(iconImageViewId_feed, resId);
                        views.setTextViewText(timeTitleId_feed, context.getString(R.string.food));
                        views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedWeaningTitleTextSize);
                    } else {
                        // An unknown feed type gets the dry-milk icon and the feed title size, but
                        // no title text is set.
                        int resId;
                        resId = R.drawable.daily_buttons_dry;
                        views.setImageViewResource(iconImageViewId_feed, resId);
                        views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                    }
                } else {
                    // No feed on record: the row shows the generic feeding title, the no-info text
                    // padded with spaces, an empty suffix and an icon hidden in place.
                    views.setTextViewTextSize(timeTitleId_feed, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);

                    views.setTextViewText(timeTitleId_feed, context.getString(R.string.feeding_food));
                    views.setTextViewText(timeTextId_feed, " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_feed, "");
                    views.setViewVisibility(iconImageViewId_feed, View.INVISIBLE);
                }
            }

            if (iconImageViewId_feed2 != 0) {
                // The amount row reuses the same last feed but shows how much was given instead of
                // when.
                if (lastFeedEventMillis > 0) {
                    String breastPositionString = "";

                    if (lastFeedInfo.type.equals("breast_feeding")) {
                        int resId;
                        resId = R.drawable.daily_buttons_breast_feeding;
                        views.setImageViewResource(iconImageViewId_feed2, resId);

                        if (lastFeedInfo.position.equals("U")) {
                            breastPositionString = context.getString(R.string.mother_milk);
                        } else if (lastFeedInfo.position.equals("L")) {
                            breastPositionString = " L ";
                        } else if (lastFeedInfo.position.equals("R")) {
                            breastPositionString = " R ";
                        } else if (lastFeedInfo.position.equals("B")) {
                            breastPositionString = "L+R";
                        } else if (lastFeedInfo.position.equals("BL=R")) {
                            breastPositionString = "L+R";
                        } else if (lastFeedInfo.position.equals("LTR")) {
                            breastPositionString = "L\u2192R";
                        } else if (lastFeedInfo.position.equals("RTL")) {
                            breastPositionString = "R\u2192L";
                        } else {
                            breastPositionString = context.getString(R.string.mother_milk);
                        }

                        // For breast feeding, the row shows spentTime as stored, clamped at 0,
                        // followed by the unit_minute label.
                        long seconds = lastFeedInfo.spentTime;
                        if (seconds < 0) {
                            seconds = 0;
                        }
                        String timeText = "" + String.valueOf(seconds);
                        views.setTextViewText(timeTextId_feed2, " " + timeText);
                        views.setTextViewText(timeAddTextId_feed2, context.getString(R.string.unit_minute));
                        views.setTextViewText(timeTitleId_feed2, breastPositionString);

                        if (breastPositionString.equals(context.getString(R.string.mother_milk))) {
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedBreastTitleTextSize);
                        } else {
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                        }
                    } else if (lastFeedInfo.type.equals("weaning")) {
                        int resId;
                        resId = R.drawable.daily_buttons_weaning;
                        views.setImageViewResource(iconImageViewId_feed2, resId);
                        views.setTextViewText(timeTitleId_feed2, context.getString(R.string.food));
                        views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedWeaningTitleTextSize);

                        // Weaning clamps negative amounts first and then converts with
                        // convertWeaningUnitValue; the bottle branch below converts first and
                        // clamps afterward.
                        float amountValue = lastFeedInfo.amount;
                        if (amountValue < 0) {
                            amountValue = 0;
                        }

                        amountValue = UnitUtils.convertWeaningUnitValue(amountValue, lastFeedInfo.amountUnit);
                        String amountText = "";
                        int integerValue = (int) amountValue;

                        // A fractional part under 0.099 uses format_float_value_only_d; anything
                        // larger uses format_float_value_d_point_1. So 120.05 takes the first and
                        // 120.5 the second.
                        if (amountValue - integerValue < 0.099f) {
                            amountText = context.getString(R.string.format_float_value_only_d, amountValue);
                        } else {
                            amountText = context.getString(R.string.format_float_value_d_point_1, amountValue);
                        }
                        views.setTextViewText(timeTextId_feed2, " " + amountText);
                        views.setTextViewText(timeAddTextId_feed2, UnitUtils.getWeaningUnit(context));
                    } else {
                        // All remaining types are treated as bottles. Pumped, dried and plain milk
                        // get their own icon and title, and anything else gets the dry icon with
                        // no title. Every one shows a volume in the user's volume unit.
                        String amountText = "";
                        if (lastFeedInfo.type.equals("pumped_milk")) {
                            int resId;
                            resId = R.drawable.daily_buttons_pumped;
                            views.setImageViewResource(iconImageViewId_feed2, resId);
                            views.setTextViewText(timeTitleId_feed2, context.getString(R.string.mother_milk_bottle_for_widget));
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedPumpingTitleTextSize);
                        } else if (lastFeedInfo.type.equals("dried_milk")) {
                            int resId;
                            resId = R.drawable.daily_buttons_dry;
                            views.setImageViewResource(iconImageViewId_feed2, resId);
                            views.setTextViewText(timeTitleId_feed2, context.getString(R.string.dry_milk));
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                        } else if (lastFeedInfo.type.equals("milk")) {
                            int resId;
                            resId = R.drawable.daily_buttons_milk;
                            views.setImageViewResource(iconImageViewId_feed2, resId);
                            views.setTextViewText(timeTitleId_feed2, context.getString(R.string.milk));
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                        } else {
                            int resId;
                            resId = R.drawable.daily_buttons_dry; // unknown items use the dry milk icon
                            views.setImageViewResource(iconImageViewId_feed2, resId);
                            views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                        }

                        float amountValue = lastFeedInfo.amount;
                        amountValue = UnitUtils.convertVolumeUnitValue(amountValue, lastFeedInfo.amountUnit);
                        if (amountValue < 0) {
                            amountValue = 0;
                        }

                        int integerValue = (int) amountValue;

                        if (amountValue - integerValue < 0.099f) {
                            amountText = context.getString(R.string.format_float_value_only_d, amountValue);
                        } else {
                            amountText = context.getString(R.string.format_float_value_d_point_1, amountValue);
                        }

                        views.setTextViewText(timeTextId_feed2, " " + amountText);
                        views.setTextViewText(timeAddTextId_feed2, UnitUtils.getVolumeUnit(context));
                    }
                } else {
                    views.setTextViewTextSize(timeTitleId_feed2, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                    views.setTextViewText(timeTitleId_feed2, context.getString(R.string.feeding_food));
                    views.setTextViewText(timeTextId_feed2, " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_feed2, "");
                    views.setViewVisibility(iconImageViewId_feed2, View.INVISIBLE);
                }
            }

            // The diaper row always shows the diaper icon. Its title follows the last waste type:
            // pee, poo, or anything else shown as both.
            if (iconImageViewId_diaper != 0) {
                views.setTextViewTextSize(timeTitleId_diaper, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                int resId;
                resId = R.drawable.daily_buttons_diaper;
                views.setImageViewResource(iconImageViewId_diaper, resId);

                if (lastDiaperMillis > 0) {
                    // 14 days (336 h) or more shows the long-time text, and 48 h or more shows
                    // days and hours (50 h becomes 2 days 2 h). Under a minute shows "right now",
                    // and the rest shows hours and minutes. There is no clamp, but leftover
                    // minutes are never positive for a future timestamp, so it always lands in the
                    // "right now" branch.
                    long timeDiff = (currentTimeMillis - lastDiaperMillis) / 1000;
                    long hours = timeDiff / 3600;
                    long minutes = timeDiff / 60 - (hours * 60);
                    String timeText = "";
                    if (hours >= 14 * 24) {
                        timeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (hours >= 48) {
                        long days = hours / 24;
                        hours = hours - 24 * days;
                        timeText = context.getString(R.string.widget_time_prefix_n_days_n_hours, days, hours);
                    } else if (minutes < 1 && hours <= 0) {
                        timeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (hours > 0) {
                        if (minutes < 1) {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
                        } else {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
                        }
                    } else {
                        timeText = "";
                        timeText += String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
                    }



                    // fix for alignment left view
                    if (hours >= 14 * 24 || hours == 0 || ((hours < 10 && minutes < 10) /* 1h 11m */)) {
                        timeText = " " + timeText;
                    }

                    views.setTextViewText(timeAddTextId_diaper, context.getString(R.string.widget_time_postfix_before));

                    views.setTextViewText(timeTextId_diaper, timeText);

                    if (lastWasteTime.type.equals("pee")) {
                        views.setTextViewText(timeTitleId_diaper, context.getString(R.string.urine));
                    } else if (lastWasteTime.type.equals("poo")) {
                        views.setTextViewText(timeTitleId_diaper, context.getString(R.string.feces));
                    } else {
                        views.setTextViewText(timeTitleId_diaper, context.getString(R.string.both_urine_and_feces));
                    }
                } else {
                    views.setTextViewText(timeTitleId_diaper, context.getString(R.string.diaper));
                    views.setTextViewText(timeTextId_diaper,  " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_diaper, "");
                }
            }

            // Sleep row. A timed sleep was already moved to its end time earlier, and the title is
            // the label getStringByKey returns for the stored type key.
            if (iconImageViewId_sleepPee != 0) {
                int resId;
                resId = R.drawable.daily_buttons_sleeping;
                views.setImageViewResource(iconImageViewId_sleepPee, resId);

                if (lastSleepPeeMillis > 0) {
                    long diff = currentTimeMillis - lastSleepPeeMillis;
                    long seconds = diff / 1000;
                    long hours = seconds / 3600;
                    long minutes = seconds / 60 - (hours * 60);
                    String timeText = "";
                    if (minutes < 1 && hours == 0) {
                        timeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (hours >= 48) {
                        timeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (hours > 0) {
                        if (minutes < 1) {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
                        } else {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
                        }
                    } else {
                        timeText = String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
                    }

                    if (hours >= 48 || hours == 0 /* US English */ || ((hours < 10 && minutes < 10) /* 1h 11m */)) {
                        timeText = " " + timeText;
                    }
                    views.setTextViewText(timeTextId_sleepPee, timeText);
                    views.setTextViewText(timeAddTextId_sleepPee, context.getString(R.string.widget_time_postfix_before));

                    String lastTypeTimelineString = "";

                    // Korean uses the two-argument lookup; other languages pass true as a third
                    // argument.
                    if (Util.isKoreanLanguage(context)) {
                        lastTypeTimelineString = dbHelper.getStringByKey(context, lastSleepPeeInfo.type);
                    } else {
                        lastTypeTimelineString = dbHelper.getStringByKey(context, lastSleepPeeInfo.type, true);
                    }

                    // For a finished sleep, Korean adds the awake word after the type label, while
                    // other languages replace the label with it. Either way the smaller sleepPee
                    // title size is used.
                    if (lastSpentTime > 0) {
                        if (Util.isKoreanLanguage(context)) {
                            lastTypeTimelineString += " " + context.getString(R.string.awake);
                        } else {
                            lastTypeTimelineString = context.getString(R.string.awake);
                        }
                        views.setTextViewTextSize(timeTitleId_sleepPee, TypedValue.COMPLEX_UNIT_PX, sleepPeeTitleTextSize);
                    } else {
                        views.setTextViewTextSize(timeTitleId_sleepPee, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                    }
                    views.setTextViewText(timeTitleId_sleepPee, lastTypeTimelineString);
                } else {
                    views.setTextViewTextSize(timeTitleId_sleepPee, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);

                    views.setTextViewText(timeTitleId_sleepPee, context.getString(R.string.sleep));
                    views.setTextViewText(timeTextId_sleepPee,  " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_sleepPee, "");
                }
            }

            // Pumping row. It uses the feed row's time formatting without the negative clamp, and
            // its title comes from the position code, defaulting to the pump label. BL=R shows
            // "L=R" here, while the feed rows show "L+R".
            if (iconImageViewId_pumping != 0) {
                int resId;
                resId = R.drawable.daily_buttons_pumping;
                views.setImageViewResource(iconImageViewId_pumping, resId);

                if (lastPumpingMillis > 0) {
                    long diff = currentTimeMillis - lastPumpingMillis;
                    long seconds = diff / 1000;
                    long hours = seconds / 3600;
                    long minutes = seconds / 60 - (hours * 60);
                    String timeText;
                    if (minutes < 1 && hours == 0) {
                        timeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (hours >= 48) {
                        timeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (hours > 0) {
                        if (minutes < 1) {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
                        } else {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
                        }
                    } else {
                        timeText = "";
                        timeText += String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
                    }

                    if (hours >= 48 || hours == 0 /* US English */|| ((hours < 10 && minutes < 10) /* 1h 11m */)) {
                        timeText = " " + timeText;
                    }

                    views.setTextViewText(timeAddTextId_pumping, context.getString(R.string.widget_time_postfix_before));
                    views.setTextViewText(timeTextId_pumping, timeText);

                    String breastPositionString = context.getString(R.string.mother_milk_pump); // mothers milk
                    // pumpingInfo cannot be null here, because lastPumpingMillis stays 0 whenever
                    // it is null.
                    if (pumpingInfo.position.equals("U")) {
                        breastPositionString = context.getString(R.string.mother_milk_pump);
                    } else if (pumpingInfo.position.equals("L")) {
                        breastPositionString = " L ";
                    } else if (pumpingInfo.position.equals("R")) {
                        breastPositionString = " R ";
                    } else if (pumpingInfo.position.equals("B")) {
                        breastPositionString = "L+R";
                    } else if (pumpingInfo.position.equals("LTR")) {
                        breastPositionString = "L\u2192R";
                    } else if (pumpingInfo.position.equals("RTL")) {
                        breastPositionString = "R\u2192L";
                    } else if (pumpingInfo.position.equals("BL=R")) {
                        breastPositionString = "L=R";
                    }

                    views.setTextViewText(timeTitleId_pumping, breastPositionString);

                    views.setTextViewTextSize(timeTitleId_pumping, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                } else {
                    views.setTextViewText(timeTitleId_pumping, context.getString(R.string.mother_milk_pump));
                    views.setTextViewText(timeTextId_pumping,  " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_pumping, "");
                }
            }

            // Medicine row. The 48-hour test comes first, so a long gap never reaches the "right
            // now" branch. Padding uses a strict over-48 test, so exactly 48 h shows the long-time
            // text without a leading space.
            if (iconImageViewId_medicine != 0) {
                int resId;
                resId = R.drawable.daily_buttons_medicine;
                views.setImageViewResource(iconImageViewId_medicine, resId);

                if (lastMedicineMillis > 0) {
                    long diff = currentTimeMillis - lastMedicineMillis;
                    long seconds = diff / 1000;
                    long hours = seconds / 3600;
                    long minutes = seconds / 60 - (hours * 60);
                    String timeText;
                    if (hours >= 48) {
                        timeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (minutes < 1 && hours <= 0) {
                        timeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (hours > 0) {
                        if (minutes < 1) {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
                        } else {
                            timeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
                        }
                    } else {
                        timeText = "";
                        timeText += String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
                    }

                    if (hours > 48 || hours == 0 /* US English */ || ((hours < 10 && minutes < 10) /* 1h 11m */)) {
                        timeText = " " + timeText;
                    }

                    views.setTextViewText(timeAddTextId_medicine, context.getString(R.string.widget_time_postfix_before));
                    views.setTextViewText(timeTextId_medicine, timeText);
                    // The name is sized by length and cut with "‥". For Korean or Chinese users,
                    // up to 3 characters use the feed size, 4 to 5 the medicine size, and longer
                    // names keep 4 characters ("ABCDEFG" becomes "ABCD‥"). Otherwise the cutoffs
                    // are 8 and 14, and longer names keep 13 characters.
                    String itemName = medicineInfo.itemName;
                    if (!TextUtils.isEmpty(itemName)) {
                        int length = itemName.length();

                        if (Util.isKoreanLanguage(context) || Util.isChineseUser(context)) {
                            if (length <= 3) { // as is
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                            } else if (length <= 5) {
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedMedicineTitleTextSize);
                            } else {
                                itemName = itemName.substring(0, 4) + "‥";
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedMedicineTitleTextSize);
                            }
                        } else {
                            if (length <= 8) {
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedTitleTextSize);
                            } else if (length <= 14) {
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedMedicineTitleTextSize);
                            } else {
                                itemName = itemName.substring(0, 13) + "‥";
                                views.setTextViewTextSize(timeTitleId_medicine, TypedValue.COMPLEX_UNIT_PX, feedMedicineTitleTextSize);
                            }
                        }

                        views.setTextViewText(timeTitleId_medicine, itemName);
                    } else {
                        // An empty or null item name falls back to the generic medicine label.
                        views.setTextViewText(timeTitleId_medicine, context.getString(R.string.medicine));
                    }
                } else {
                    views.setTextViewText(timeTitleId_medicine, context.getString(R.string.medicine));
                    views.setTextViewText(timeTextId_medicine, " "+context.getString(R.string.no_info_for_last_info)+" ");
                    views.setTextViewText(timeAddTextId_medicine, "");
                }
            }
        } else {
            // No cached data: nothing is pushed, and updateAppWidget skips this widget.
            Log.e(TAG, "widgetData is null. baby info is removed?");
            return null;
        }

        return views;
    }

    /**
     * Builds and pushes one widget. A null from updateActivitiesTypeViews means there is nothing
     * to push, either because building stopped early or because the error face was already pushed.
     */
    private static void updateAppWidget(Context applicationContext,
                                 AppWidgetManager appWidgetManager, int appWidgetId) {
        appWidgetManager.getAppWidgetInfo(appWidgetId);
        RemoteViews views = updateActivitiesTypeViews(applicationContext, appWidgetManager, appWidgetId);
        if (views == null) {
            return;
        }

        // A failed push is counted in the evvolin_pref preferences. The
        // count_of_widget_update_error value is incremented, and the same number is written to
        // new_count_of_widget_update_error, each through its own editor and apply call.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (RuntimeException e) {
            Log.e(TAG, "System server dead! " + Log.getStackTraceString(e));
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
            long numberOfErrors = sharedPreferences.getLong("count_of_widget_update_error", 0) + 1;

            sharedPreferences.edit().putLong("count_of_widget_update_error", numberOfErrors).apply();
            sharedPreferences.edit().putLong("new_count_of_widget_update_error", numberOfErrors).apply();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the stored baby ids of the deleted widgets. The framework reaches this through
        // super.onReceive at the end of onReceive.
        WidgetConfigurationActivity.clearBabyIdForThisWidget(context, appWidgetIds);
    }

    /**
     * Routes every broadcast for this provider. Custom and lifecycle actions are handled first,
     * and super.onReceive still runs afterward to dispatch standard widget intents to onUpdate,
     * onDeleted and the other callbacks. So a standard APPWIDGET_UPDATE reaches onUpdate twice:
     * once from the final else branch here and once from the parent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The settings singleton is set up first because the view-building code reads it before
        // initializing it itself.
        SettingsUtil.initializeInstance(context);
        if (context == null) {
            Log.e(TAG, "context is null in onReceive()!");
            return;
        }

        String action = intent.getAction();
        // The provider class comes from the intent's explicit component, so each provider class
        // handles ticks and updates only for its own widgets.
        String providerClassName = intent.getComponent().getClassName();

        // Tick: redraws this provider's widgets and schedules the next tick one interval ahead.
        // When no widgets remain, the alarm is cancelled and the chain ends.
        if (action.equals(ACTION_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getPackageName(), providerClassName));

            if (appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
                PendingIntent pendingIntent = createUpdateIntent(context, providerClassName);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                // From Android M, setExactAndAllowWhileIdle lets the tick fire during Doze; an
                // IllegalStateException is logged and the chain stops there. KitKat up to L uses
                // setExact, and nothing is re-armed below KitKat.
                if (sdkInt >= Build.VERSION_CODES.M) {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
                    } catch (IllegalStateException e) {
                        Util.addExceptionLogForCrash(e);
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                } else if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
                }
            } else {
                disableAlarm(context, providerClassName);
            }
        } else if (action.equals(ACTION_REFRESH_DATA)) {
            // Reload tap: when WidgetDataRefreshService.isAvailable allows it, the service starts
            // with the same two extras, and the widget id defaults to -1 if missing. From Android
            // O it must be a foreground start, so the service has to call startForeground
            // promptly.
            if (WidgetDataRefreshService.isAvailable(context)) {
                String babyId = intent.getStringExtra("BabyName");
                int appWidgetId = intent.getIntExtra("AppWidgetId", -1);
                Intent serviceIntent = new Intent(context, WidgetDataRefreshService.class);
                serviceIntent.putExtra("BabyName", babyId);
                serviceIntent.putExtra("AppWidgetId", appWidgetId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } else if (action.equals(ACTION_RELOAD) || action.equals(RELOAD_ON_PAUSE)) {
            // Every one of the five provider classes is redrawn and gets a fresh alarm. Cancelling
            // before enabling replaces any pending tick. Classes with no widgets only have their
            // alarm cancelled.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            String widgetProviderNames[] = {
                    EvvoLinWidget.class.getName(),
                    EvvoLinWidget_2x2.class.getName(),
                    EvvoLinWidget_3x1.class.getName(),
                    EvvoLinWidget_4x2.class.getName(),
                    EvvoLinWidget_5x2.class.getName(),
            };

            for (int i = 0; i < widgetProviderNames.length; i++) {
                int appWidgetIds[] = appWidgetManager.getAppWidgetIds(
                        new ComponentName(context.getPackageName(), widgetProviderNames[i]));
                if (appWidgetIds.length > 0) {
                    onUpdate(context, appWidgetManager, appWidgetIds);
                    disableAlarm(context, widgetProviderNames[i]);
                    enableAlarm(context, widgetProviderNames[i]);
                } else {
                    disableAlarm(context, widgetProviderNames[i]);
                }
            }
        } else if (action.equals("android.appwidget.action.APPWIDGET_ENABLED")) { // widget added
            // The first widget of this provider was added: a long toast suggests adjusting the
            // size, and the tick chain starts.
            Toast.makeText(context, context.getString(R.string.if_wrong_size_then_try_to_adjust), Toast.LENGTH_LONG).show();
            enableAlarm(context, providerClassName);
        } else if (action.equals("android.appwidget.action.APPWIDGET_DISABLED")) {
            // The last widget of this provider was removed, so the tick chain is cancelled. This
            // string equals ACTION_APPWIDGET_DISABLED, so only APPWIDGET_DELETED reaches the next
            // branch, and its cleanup runs in onDeleted through super.onReceive.
            disableAlarm(context, providerClassName);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // nothing to update for these actions
        } else {
            // Any other action, including the standard APPWIDGET_UPDATE, redraws this provider's
            // widgets and restarts the tick one interval from now. A provider with no widgets only
            // has its alarm cancelled.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getPackageName(), providerClassName));
            if (appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
                // update alarm
                disableAlarm(context, providerClassName);
                enableAlarm(context, providerClassName);
            } else {
                disableAlarm(context, providerClassName);
            }
        }
        // Runs for every action, so onUpdate, onDeleted, onEnabled and onDisabled still fire for
        // the standard widget intents.
        super.onReceive(context, intent);
    }

    /**
     * Null guards first, then each widget id is built and pushed in turn. A RuntimeException from
     * a push stays inside updateAppWidget's catch and does not stop the remaining ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context == null) {
            Log.e(TAG, "Error: context is null in onUpdate!!!");
            return;
        }

        if (appWidgetIds == null) {
            Log.e(TAG, "Error: appWidgetIds is null in onUpdate!!!");
            return;
        }

        int numberOfAppWidgetIds = appWidgetIds.length;
        for (int i = 0; i < numberOfAppWidgetIds; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }
}
