package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Report;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.dialog.ReportFeedbackDialog;
import obvetra.application.evvolin.widget.EvvoLinWidget;

/**
 * Static helpers used all over the app: toasts and dialogs, units and locale checks, files and
 * folders, alarms, the widget refresh, sharing, analytics and crash logs.
 */
public class Util {
    private static final String TAG = "Util";

    private static final String PREF_LOCAL = "evvolin_pref_local";
    private static final String PREF_KEY_DEVICE_UUID = "device_uuid";
    private static final String EVVOLIN_DIR_NAME = "EvvoLin";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final List<String> ASIA_COUNTRIES = Arrays.asList("KR", "JP", "CN", "TW", "HK", "MO", "MN",
            "SG", "MY", "TH", "VN", "PH", "ID", "KH", "LA", "MM", "BN", "IN", "BD", "PK", "LK", "NP");
    private static final List<String> NORTH_AMERICA_COUNTRIES = Arrays.asList("US", "CA", "MX");
    private static final List<String> EUROPE_COUNTRIES = Arrays.asList("GB", "IE", "FR", "DE", "NL", "BE", "LU",
            "CH", "AT", "IT", "ES", "PT", "DK", "SE", "NO", "FI", "IS", "PL", "CZ", "SK", "HU", "SI", "HR", "RO",
            "BG", "GR", "EE", "LV", "LT", "CY", "MT", "RS", "UA", "BY", "RU");

    private static final Pattern STRICT_EMAIL = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    /** The one toast of the app, so a new message replaces the one still showing. */
    private static Toast sToast;

    // ---------------------------------------------------------------- toasts

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        if (context == null) return;
        cancelToast(context);
        sToast = Toast.makeText(context.getApplicationContext(), message, duration);
        sToast.show();
    }

    public static void showToastOnTop(Activity activity, String message, int yOffsetPx, int duration) {
        if (activity == null) return;
        cancelToast(activity);
        sToast = Toast.makeText(activity.getApplicationContext(), message, duration);
        sToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffsetPx);
        sToast.show();
    }

    /**
     * Asks the user to check the named input, e.g. "Please check Nickname."
     */
    public static void showToastDefaultMessage(Activity activity, String fieldName) {
        if (activity == null) return;
        showToast(activity, activity.getString(R.string.check_input_s, fieldName));
    }

    public static void cancelToast(Context context) {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    public static void showFailedToSyncToast(Activity activity, String errorCode) {
        if (activity == null) return;
        showToast(activity, getStringFailedToSync(activity, errorCode));
    }

    public static void showFailedToSyncToastWithMessage(Context context, String message) {
        showToast(context, getStringFailedToSyncWithMessage(context, message));
    }

    // ---------------------------------------------------------------- dialogs

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showDialogForConfirm(Activity activity, String title, String message) {
        if (!isActivityAlive(activity)) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The message has the error text; the listener, if any, hears the code once OK is pressed.
     */
    public static void showErrorDefaultDialog(Activity activity, String errorCode, String message) {
        showErrorDefaultDialog(activity, errorCode, message, null);
    }

    public static void showErrorDefaultDialog(Activity activity, final String errorCode, String message,
                                              final BackendApi.OnGeneralErrorCompleteListener listener) {
        if (!isActivityAlive(activity)) {
            if (listener != null) listener.handleErrorComplete(errorCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.handleErrorComplete(errorCode);
                })
                .show();
    }

    /**
     * Shown when the server refuses a baby the user may no longer use. OK downloads the baby list
     * again. The listener hears PERMISSION_ERROR when the dialog closes.
     */
    public static void showNeedSyncBabyDialog(final Activity activity,
                                              final BackendApi.OnGeneralErrorCompleteListener listener) {
        final String code = BackendApi.ResponseErrorCode.PERMISSION_ERROR;
        if (!isActivityAlive(activity)) {
            if (listener != null) listener.handleErrorComplete(code);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(BackendError.getStringFromErrorCode(activity, code) + "\n"
                        + activity.getString(R.string.sync_baby_info_or_check_permission))
                .setPositiveButton(R.string.ok, (dialog, which) -> new BackendApi.BabyListTask(activity).execute())
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    if (listener != null) listener.handleErrorComplete(code);
                })
                .show();
    }

    public static void showFailedToSyncDialog(Activity activity, String errorCode) {
        if (!isActivityAlive(activity)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(getStringFailedToSync(activity, errorCode))
                .setPositiveButton(R.string.ok, null);
        if (BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR.equals(errorCode)) {
            addHelpButtonForNetworkErrorToDialog(builder, activity);
        }
        builder.show();
    }

    /**
     * "Failed to sync." followed by the reason for the code and the code itself. An empty code
     * gives the first line alone.
     */
    public static String getStringFailedToSync(Context context, String errorCode) {
        String text = context.getString(R.string.failed_to_sync);
        if (TextUtils.isEmpty(errorCode)) {
            return text;
        }
        return text + "\n" + BackendError.getStringFromErrorCode(context, errorCode) + " (" + errorCode + ")";
    }

    /**
     * "Failed to sync." followed directly by the caller's text, e.g. " (PERMISSION_ERROR)".
     */
    public static String getStringFailedToSyncWithMessage(Context context, String message) {
        return context.getString(R.string.failed_to_sync) + (message == null ? "" : message);
    }

    public static void addHelpButtonForNetworkErrorToDialog(AlertDialog.Builder builder, final Activity activity) {
        builder.setNeutralButton(R.string.help, (dialog, which) ->
                showDialogForConfirm(activity, activity.getString(R.string.help),
                        activity.getString(R.string.network_error_help_message)));
    }

    public static void showAppInfoDialog(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.app_info_message, BuildConfig.VERSION_NAME));
    }

    public static void showOpensourceDialog(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, activity.getString(R.string.opensource_licenses_title),
                activity.getString(R.string.opensource_licenses_message));
    }

    public static void showCclDialog(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, activity.getString(R.string.ccl_title), activity.getString(R.string.ccl_message));
    }

    public static void showChangeLogForce(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, activity.getString(R.string.change_log_title, BuildConfig.VERSION_NAME),
                activity.getString(R.string.change_log_message));
    }

    public static void showTermsDialog(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, plainText(activity.getString(R.string.tr_generic_evvoLinTermsOfUse)),
                activity.getString(R.string.terms_of_use_message));
    }

    public static void showPrivatePolicyDialog(Activity activity) {
        if (!isActivityAlive(activity)) return;
        showDialogForConfirm(activity, plainText(activity.getString(R.string.tr_generic_evvoLinPrivacyPolicy)),
                activity.getString(R.string.privacy_policy_message));
    }

    /**
     * The terms and privacy titles may hold the link markup that the terms list shows.
     */
    private static String plainText(String html) {
        return Html.fromHtml(html).toString();
    }

    /**
     * After confirmation, every setting of the settings screen goes back to its default; login and
     * baby data in the same preferences stay. With restartScreen the activity is recreated so the
     * screen shows the defaults.
     */
    public static void showResetPreferencesDialog(final Activity activity, final boolean restartScreen) {
        if (!isActivityAlive(activity)) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_preferences_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    resetPreferences(activity.getApplicationContext());
                    showToast(activity, activity.getString(R.string.reset_preferences_done));
                    if (restartScreen) activity.recreate();
                })
                .show();
    }

    private static void resetPreferences(Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE).edit();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.settings)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                int keyRes = parser.getAttributeResourceValue(ANDROID_NS, "key", 0);
                String key = keyRes != 0 ? context.getString(keyRes) : parser.getAttributeValue(ANDROID_NS, "key");
                if (key != null) editor.remove(key);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // the units are chosen again by region, as on the first start
        editor.remove(SettingsUtil.PREF_KEY_TIME_OF_UNIT_INITIALIZATION).commit();
        if (SettingsUtil.getInstance() != null) SettingsUtil.getInstance().initializeUnits();
        PreferenceManager.setDefaultValues(context, SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE, R.xml.settings, true);
    }

    /**
     * The user picks a reason and may add a note; the report about the diary or thread (type
     * Report.DIARY_TYPE_KEY or THREAD_TYPE_KEY) is then sent in the background.
     */
    public static void showReportDialog(final Activity activity, final String targetId, final String type) {
        if (!isActivityAlive(activity)) return;
        final ReportFeedbackDialog dialog = new ReportFeedbackDialog(activity);
        dialog.setCancelClickListener(v -> dialog.dismiss());
        dialog.setSendReportClickListener(v -> {
            final ReportFeedbackDialog.Reason reason = dialog.getReportReason();
            final String note = dialog.getOpinionString();
            dialog.dismiss();
            new Thread(() -> {
                final BackendResult result = Report.sendReport(type, targetId,
                        reason == null ? null : reason.getKey(), note);
                activity.runOnUiThread(() -> {
                    if (!isActivityAlive(activity)) return;
                    if (result.isOk()) {
                        showToast(activity, activity.getString(R.string.report_sent));
                    } else if (result.getBackendError() != null) {
                        BackendApi.defaultCheckErrorAndToast(activity, result.getBackendError());
                    } else {
                        showToast(activity, activity.getString(R.string.error));
                    }
                });
            }).start();
        });
        dialog.show();
    }

    /**
     * Shows HTML with working links. A link to "terms" or "privacy" opens the app's own text;
     * any other link opens in a browser.
     */
    public static void setTextViewHTML(final Activity activity, TextView textView, String html) {
        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = span.getURL();
                    if ("terms".equals(url)) {
                        showTermsDialog(activity);
                    } else if ("privacy".equals(url)) {
                        showPrivatePolicyDialog(activity);
                    } else if (isActivityAlive(activity)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            };
            text.setSpan(clickable, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            text.removeSpan(span);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // ---------------------------------------------------------------- screens

    public static void showBabyProfileActivity(Activity activity) {
        startProfileActivity(activity, ProfileActivity.FRAGMENT_BABY_PROFILE);
    }

    public static void showUserProfileActivity(Activity activity) {
        startProfileActivity(activity, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
    }

    /**
     * The screen that tells the user a caregiver relation was cancelled.
     */
    public static void showDeleteRelationConfirmActivity(Activity activity) {
        startProfileActivity(activity, ProfileActivity.FRAGMENT_DISCONNECT_BABY);
    }

    private static void startProfileActivity(Activity activity, int fragmentId) {
        if (!isActivityAlive(activity)) return;
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, fragmentId);
        activity.startActivity(intent);
    }

    /**
     * Mail to the developers, with the app and device facts that help answer it.
     */
    public static void sendEmailIntent(Activity activity) {
        if (!isActivityAlive(activity)) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.developer_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n----\nApp: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
                + "\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nID: " + getDeviceUUID(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
    }

    /**
     * Sends the file through another app, e.g. mail or a messenger, by a FileProvider content URI.
     */
    public static void startShareFileIntent(Activity activity, File file, String chooserTitle, String mimeType,
                                            String subject, String text) {
        if (!isActivityAlive(activity) || file == null) return;
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, Constant.FILE_PROVIDER_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot share " + file + ": " + e.getMessage());
            showToast(activity, activity.getString(R.string.error));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void setFlagFromKeepScreenOn(Activity activity) {
        if (activity == null || SettingsUtil.getInstance() == null) return;
        if (SettingsUtil.getInstance().getKeepScreenOn()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * DatePickerDialog crashes on some Android 5.0/5.1 devices with the app theme; there the
     * platform's Holo dialog theme is used.
     */
    public static Context getSafeContextForDatePicker(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        }
        return context;
    }

    // ---------------------------------------------------------------- views, colours, units

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Brightness lowered by the factor, e.g. 0.1f gives a colour 10% darker.
     */
    public static int getColorDarker(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= (1f - factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Six upper-case hex digits without '#', e.g. "6C7A1B", the form in which DailyRecordItem stores
     * poo colours.
     */
    public static String getColorHexString(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    public static Drawable getTintedDrawable(Resources res, int drawableResId, int colorResId) {
        Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(res, drawableResId, null)).mutate();
        DrawableCompat.setTint(drawable, ResourcesCompat.getColor(res, colorResId, null));
        return drawable;
    }

    /**
     * A disabled button shows its icon faded.
     */
    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button, int iconResId) {
        button.setEnabled(enabled);
        Drawable icon = ContextCompat.getDrawable(context, iconResId).mutate();
        icon.setAlpha(enabled ? 255 : 80);
        button.setImageDrawable(icon);
    }

    /**
     * Blinks the view a few times to draw the eye to it.
     */
    public static void animationBlink(View view) {
        Animation blink = new AlphaAnimation(0.0f, 1.0f);
        blink.setDuration(200);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(3);
        view.startAnimation(blink);
    }

    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The system's 12/24-hour choice, unless the user set one in the app's settings.
     */
    public static boolean is24Format(Context context) {
        SettingsUtil settings = SettingsUtil.getInstance();
        if (settings == null || settings.useSystem24Format()) {
            return DateFormat.is24HourFormat(context);
        }
        return settings.is24FormatFromUser();
    }

    public static String getDefaultTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * How long ago the time was: just now, n minutes, n hours, n days; from a week on, the date
     * (with the time when withTime is set).
     */
    public static String getDateDifferFromUtcDate(Context context, long millis, boolean withTime) {
        long diff = Math.max(0, System.currentTimeMillis() - millis);
        long minutes = diff / (60 * 1000);
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) {
            return context.getString(R.string.last_item_right_ago);
        } else if (hours < 1) {
            return String.format(context.getString(R.string.last_item_n_minutes_ago), minutes);
        } else if (days < 1) {
            return String.format(context.getString(R.string.last_item_n_hours_ago), hours);
        } else if (days < 7) {
            return context.getString(R.string.n_days_ago, (int) days);
        }
        return withTime ? EvvoLinUtils.getDateTimeStringWithWeekDay(millis, is24Format(context))
                : EvvoLinUtils.getDateOnlyString(millis);
    }

    /**
     * The amount with its storage unit code ("ml", "fl oz"), e.g. "120ml" or "4.06fl oz".
     */
    public static String getStringOfAmount(float amount, String unit) {
        String value = UnitUtils.VOLUME_UNIT_FL_OZ.equals(unit) || UnitUtils.VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)
                ? UnitUtils.getFlozString(amount) : UnitUtils.getStandardValueString(amount);
        return value + (unit == null ? "" : unit);
    }

    /**
     * Today's feeding totals as HTML, one line per type with a value: breast feeding in minutes,
     * bottles in the volume unit, weaning food and snacks in the weaning unit.
     */
    public static String getStringOfNursingHash(Context context, HashMap<String, Float> amounts) {
        if (amounts == null) return "";
        String[][] rows = {
                {"breast_feeding", context.getString(R.string.mother_milk)},
                {"pumped_milk", context.getString(R.string.mother_milk_bottle)},
                {"dried_milk", context.getString(R.string.dry_milk)},
                {"milk", context.getString(R.string.milk)},
                {"weaning", context.getString(R.string.food)},
                {"snack", context.getString(R.string.snack)}};
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            Float value = amounts.get(row[0]);
            if (value == null || value <= 0) continue;
            String amount;
            if ("breast_feeding".equals(row[0])) {
                amount = Math.round(value) + context.getString(R.string.unit_minute);
            } else if ("weaning".equals(row[0]) || "snack".equals(row[0])) {
                amount = UnitUtils.getStringOfValueOfWeaning(value) + UnitUtils.getWeaningUnit(context);
            } else {
                amount = UnitUtils.getStringOfValueOfVolume(value) + UnitUtils.getVolumeUnit(context);
            }
            if (sb.length() > 0) sb.append("<br>");
            sb.append(TextUtils.htmlEncode(row[1])).append(" <b>").append(TextUtils.htmlEncode(amount)).append("</b>");
        }
        return sb.toString();
    }

    /**
     * Reads a number typed with either decimal separator, "," or ".". Empty or unreadable text
     * is 0.
     */
    public static float parseFloatByLocale(String text) {
        if (text == null) return 0f;
        String s = text.trim().replace(',', '.');
        if (s.isEmpty()) return 0f;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static String getDecimalSeperatorByLocale() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    // ---------------------------------------------------------------- locale and user

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static boolean isKoreanLanguage(Context context) {
        return "ko".equals(getLocale(context).getLanguage());
    }

    public static boolean isKoreanUser(Context context) {
        return "KR".equals(getLocale(context).getCountry());
    }

    public static boolean isChineseUser(Context context) {
        return "CN".equals(getLocale(context).getCountry());
    }

    public static boolean isEnUsaUser(Context context) {
        Locale locale = getLocale(context);
        return "en".equals(locale.getLanguage()) && "US".equals(locale.getCountry());
    }

    public static boolean isAsiaUser(Context context) {
        return ASIA_COUNTRIES.contains(getLocale(context).getCountry());
    }

    public static boolean isNorthAmericaUser(Context context) {
        return NORTH_AMERICA_COUNTRIES.contains(getLocale(context).getCountry());
    }

    public static boolean isEuropeUser(Context context) {
        return EUROPE_COUNTRIES.contains(getLocale(context).getCountry());
    }

    /**
     * The vaccine list of the user's country: the Korean list in Korea, the US list elsewhere.
     */
    public static String getVaccineDefaultLocale(Context context) {
        return context.getString(isKoreanUser(context) ? R.string.country_code_kr : R.string.country_code_us);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Also refuses dots at the ends or twice in a row in the name, hyphens at the ends of a domain
     * label, and a top-level domain that is not two or more letters.
     */
    public static boolean isStrictlyValidEmail(String email) {
        return !TextUtils.isEmpty(email) && STRICT_EMAIL.matcher(email).matches();
    }

    public static boolean isAdmin() {
        UserProfile user = User.getCurrentUserFromCache();
        if (user == null || user.getRoles() == null) return false;
        for (Long role : user.getRoles()) {
            if (role != null && role == User.ROLE_ID_FOR_ADMIN) return true;
        }
        return false;
    }

    /**
     * A random id made on first use and kept on the device; logging out does not change it.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL, Context.MODE_PRIVATE);
        String uuid = pref.getString(PREF_KEY_DEVICE_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREF_KEY_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * Forgets the signed-in user's settings and app state. The device's own data (device id, the
     * local preferences) stays.
     */
    public static void removeSharedPreferences(Context context) {
        for (String name : new String[]{SettingsUtil.SETTINGS_PREF, "evvolin_growth_pref", "prefs",
                AlarmVaccine.PREF, VaccineListProvider.PREF}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    // ---------------------------------------------------------------- files and folders

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The app's folder in its external files dir (its internal files dir when there is no
     * external storage).
     */
    public static String getEvvoLinDir(Context context) {
        File base = context.getExternalFilesDir(null);
        return makeDir(new File(base != null ? base : context.getFilesDir(), EVVOLIN_DIR_NAME));
    }

    public static String getEvvoLinAppDir(Context context, String subDir) {
        return makeDir(new File(getEvvoLinDir(context), subDir));
    }

    /**
     * A folder in the app's internal files dir.
     */
    public static String getAppDir(Context context, String subDir) {
        return makeDir(new File(context.getFilesDir(), subDir));
    }

    /**
     * Files to be shared go here; the FileProvider serves them.
     */
    public static String getShareDir(Context context) {
        return getEvvoLinAppDir(context, "Share");
    }

    public static String getFullDirForSavingToGallery(Context context) {
        return makeDir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EVVOLIN_DIR_NAME));
    }

    public static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The path as a user sees it on the phone's storage over USB, e.g. "Download/Export" for
     * "/storage/emulated/0/Download/Export". Other paths are returned as they are.
     */
    public static String getPathForUSBStorage(String path) {
        if (path == null) return null;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path.startsWith(root + File.separator)) {
            return path.substring(root.length() + 1);
        }
        return path;
    }

    /**
     * Writes the data to subFolder/fileName under getEvvoLinDir. Returns the file's path, or null
     * when it could not be written.
     */
    public static String writeBytesToFile(Context context, byte[] data, String subFolder, String fileName) {
        File dir = new File(getEvvoLinDir(context), subFolder);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static boolean saveBitmapToPNG(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) return false;
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Copies src over dest, making dest's folder if needed.
     */
    public static boolean copyFile(Context context, File src, File dest) {
        if (src == null || dest == null || !src.isFile()) return false;
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /**
     * Deletes everything in the folder, sub folders included; the folder itself too when
     * deleteDir is set.
     */
    public static void deleteAllFiles(File dir, boolean deleteDir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFiles(f, true);
                } else {
                    f.delete();
                }
            }
        }
        if (deleteDir) dir.delete();
    }

    /**
     * Copies the old activity database (baby_time.db) to Download/Temp/folder, named
     * name + "_baby_time.db" (with the time before the database name when withTimestamp is set).
     * Returns the copy, or null when there is no database or it could not be copied.
     */
    public static File saveLegacyDailyDB(Context context, String folder, String name, boolean withTimestamp) {
        return saveLegacyDB(context, "baby_time.db", folder, name, withTimestamp);
    }

    /**
     * As saveLegacyDailyDB, for the old growth diary database (baby_time_growth.db).
     */
    public static File saveLegacyGrowthDB(Context context, String folder, String name, boolean withTimestamp) {
        return saveLegacyDB(context, "baby_time_growth.db", folder, name, withTimestamp);
    }

    private static File saveLegacyDB(Context context, String dbName, String folder, String name, boolean withTimestamp) {
        File src = context.getDatabasePath(dbName);
        if (!src.isFile()) return null;
        File dir = new File(new File(getDownloadDir(), "Temp"), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String prefix = withTimestamp
                ? name + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) : name;
        File dest = new File(dir, prefix + "_" + dbName);
        synchronized (EvvoLin.dbLock) {
            return copyFile(context, src, dest) ? dest : null;
        }
    }

    // ---------------------------------------------------------------- alarms and widget

    /**
     * An exact alarm that also fires in Doze. Where the app may not set exact alarms (Android 12
     * on, without the permission) it falls back to an inexact one rather than being stopped by a
     * SecurityException.
     */
    public static void setExactAndAllowWhileIdleWithoutAppKill(AlarmManager alarmManager, int type,
                                                               long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    /**
     * Cancels the timer alarm, every vaccine alarm and the hunger alarms of every baby that has
     * hunger state kept by AlarmHungry.
     */
    public static void removeAllAlarm(Context context) {
        new Alarm().cancelAlarm(context);
        Alarm.removeTriggerTime(context);
        AlarmVaccine.removeAllAlarmFromShared(context);

        String json = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getString(AlarmHungry.PREF_KEY_LAST_HUNGRY_ITEM_MAP, null);
        if (!TextUtils.isEmpty(json)) {
            Map<String, Object> babies = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
            if (babies != null) {
                for (String babyId : babies.keySet()) {
                    AlarmHungry.cancelAllAlarm(context, babyId);
                }
            }
        }
    }

    public static void refreshWidgetImmediately(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, EvvoLinWidget.class);
        intent.setAction(EvvoLinWidget.ACTION_RELOAD);
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- analytics and logs

    private static boolean isAnalyticsOn() {
        return BuildConfig.USE_GOOGLE_ANALYTICS
                && (SettingsUtil.getInstance() == null || SettingsUtil.getInstance().getUseAnonymousAnalytics());
    }

    /**
     * Logs the category as the event, with the action and label. Without a context yet (before
     * BackendApi.init) the event is only written to the debug log.
     */
    public static void sendGAEvent(String category, String action, String label) {
        Context context = BackendApi.getContext();
        if (context == null || !isAnalyticsOn()) {
            log(TAG, "GA event not sent: " + category + "/" + action + "/" + label);
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent(category, params);
    }

    public static void sendGAScreenName(Application application, String screenName) {
        if (application == null || !isAnalyticsOn()) return;
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(application).logEvent("screen_view", params);
    }

    public static void sendFirebaseEvent(Context context, String event, String key, String value) {
        if (context == null || !isAnalyticsOn()) return;
        Bundle params = new Bundle();
        params.putString(key, value);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void addLogForCrash(String message) {
        if (BuildConfig.USE_CRASHLYTICS) {
            FirebaseCrashlytics.getInstance().log(message);
        }
        log(TAG, message);
    }

    public static void addExceptionLogForCrash(Throwable throwable) {
        if (BuildConfig.USE_CRASHLYTICS) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    /**
     * Debug builds only.
     */
    public static void log(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Debug builds only: a long text in pieces, since logcat cuts lines at about 4000 characters.
     */
    public static void showAllLogInfo(String tag, String message) {
        if (!BuildConfig.DEBUG || message == null) return;
        for (int i = 0; i < message.length(); i += 3000) {
            Log.d(tag, message.substring(i, Math.min(message.length(), i + 3000)));
        }
    }
}
