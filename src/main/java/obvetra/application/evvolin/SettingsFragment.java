/*
 * Builds the app's settings screens from one preference XML resource, picking a sub-screen by a
 * key read first from the host activity's intent and then from the fragment arguments. For the
 * chosen sub-screen, onCreatePreferences attaches change listeners to specific preferences and
 * replays each stored value through them once, so summaries, enabled states and visibility match
 * the saved settings before the user touches anything. The bind helpers read stored values through
 * mPref, which opens the same private file the PreferenceManager is told to use, so they only work
 * after that setup. Clicks on action rows are routed in onPreferenceTreeClick to dialogs and other
 * activities, and a RecyclerView decoration draws a divider under each row.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;
import obvetra.application.evvolin.billing.BillingRemoveAdActivity;
import obvetra.application.evvolin.billing.BillingUnlockCaregiverActivity;
import obvetra.application.evvolin.dialog.NightTimeSettingDialog;

/**
 * Shows one preference tree at a time. The subtree comes from mScreenKey, and getTitleString maps
 * the same key to the toolbar title, so a new sub-screen needs a branch in both places.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsFragment";
    /**
     * Opened in onCreatePreferences on the same file name given to mPrefMgr, so reads through it
     * see what the preference widgets persist. It is null until onCreatePreferences runs, so the
     * bind helpers must not be called earlier.
     */
    private SharedPreferences mPref;
    private PreferenceManager mPrefMgr;
    /**
     * Key of the PreferenceScreen inside R.xml.settings to use as root. Empty or null means the
     * framework's root key decides.
     */
    private String mScreenKey;

    /**
     * Shared listener for plain preferences. Text fields show the raw value, switches sync their
     * checked state and run side effects by key, and list preferences show the readable entry.
     * Returning true lets the framework persist the new value.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Switches pass a Boolean and lists a String, so toString gives "true"/"false" or the
            // stored list value. A null value would throw here.
            final String stringValue = value.toString();
            if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);
            }
            else if (preference instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) preference).setChecked("true".equals(stringValue));
                // Applies keep-screen-on to the host activity through Util. This also runs each
                // time the screen opens, because setOnPreferenceChange replays the stored value
                // through this listener.
                if (preference.getKey().equals(getString(R.string.pref_key_keep_screen_on))) {
                    Util.setFlagFromKeepScreenOn(getActivity());
                } else if (preference.getKey().equals(getString(R.string.pref_key_labs_enable_growth_report))) {
                    // Sends the new "true"/"false" string as an analytics event. Because of the
                    // replay in setOnPreferenceChange, an event is also sent each time the labs
                    // screen opens.
                    Util.sendFirebaseEvent(getContext(), "EnableGrowth", "enable", stringValue);

                }
            }
            else if (preference instanceof  ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not in entryValues, for example
                // the "test" fallback for a missing key. The existing summary is then kept.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : preference.getSummary());
            }
            return true;
        }
    };
    /**
     * Listener for the widget interval list. Besides the summary, it shows or hides the
     * manual-interval switch depending on whether a positive interval is chosen.
     */
    private final Preference.OnPreferenceChangeListener onWidgetIntervalChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object interval) {
            String stringValue = (String) interval;
            // The list's values must be integer strings. parseInt throws NumberFormatException for
            // anything else.
            int nInterval = Integer.parseInt(stringValue);

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : preference.getSummary());

            // 위젯 수동입력 시간 간격여부에 따라서.. 수동입력 Switch Preference 에 대해 setVisible처리와 setEnable 처리를 한다.
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding));
            // The switch may not be in the inflated subtree. In that case only the summary
            // changes.
            if (switchPreferenceCompat != null) {
                // Example: value "0" hides and disables the switch and sets it off, and setChecked
                // persists that off state. A value of "30" shows and enables it again but leaves
                // it unchecked.
                if ((nInterval) > 0) {
                    switchPreferenceCompat.setVisible(true);
                    switchPreferenceCompat.setEnabled(true);
                }
                else {
                    switchPreferenceCompat.setVisible(false);
                    switchPreferenceCompat.setEnabled(false);
                    switchPreferenceCompat.setChecked(false);
                }
            }
            return true;
        }
    };
    /**
     * Links the two time-format switches. While the system format is followed, the user 24-hour
     * switch is disabled and its example summary is cleared.
     */
    private final Preference.OnPreferenceChangeListener onTimeExpressionChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final String stringValue = value.toString();
            // The switch is set to the new value before the summary is built below.
            // set24FormatExampleToPreferenceSummary reads isChecked, so without this the example
            // would show the previous value.
            if (preference instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) preference).setChecked("true".equals(stringValue));
            }

            if (preference.getKey().equals(getString(R.string.pref_key_time_expression_by_system))) {
                SwitchPreferenceCompat expressionUserPref = (SwitchPreferenceCompat)
                        findPreference(getString(
                                R.string.pref_key_time_expression_by_user_24h));
                // The enabled state must be set before the summary is refreshed, because the
                // summary helper reads isEnabled to decide whether to show an example at all.
                expressionUserPref.setEnabled(!"true".equals(stringValue));
                set24FormatExampleToPreferenceSummary(expressionUserPref);
            }
            else if (preference.getKey().equals(getString(R.string.pref_key_time_expression_by_user_24h))) {
                set24FormatExampleToPreferenceSummary((SwitchPreferenceCompat)preference);
            }
            return true;
        }
    };
    /**
     * Listener for the hunger-notification type list. It updates the summary and passes the parsed
     * type to NotificationHelper so the channel follows the new choice.
     */
    private final Preference.OnPreferenceChangeListener onHungryNotiTypeChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final String stringValue = value.toString();
            if (preference.getKey().equals(getString(R.string.pref_key_notify_hungry_alarm_type))) {
                setSummaryListPreference(preference, stringValue);

                // getActivity() is dereferenced, so this only works while the fragment is
                // attached. The value must be an integer string.
                NotificationHelper.setHungryChannelAlarmType(
                        getActivity().getApplicationContext(), Integer.parseInt(stringValue));
            }
            return true;
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Use
     * newInstance to pass the screen key.
     */
    public SettingsFragment() {

    }

    /**
     * Stores the key under the same "PREFERENCE_SCREEN_KEY" name that onCreatePreferences reads
     * from the intent, so both paths end in mScreenKey. A null key leaves the root choice to the
     * framework.
     */
    public static SettingsFragment newInstance(String screenKey) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("PREFERENCE_SCREEN_KEY", screenKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts a sample of the current time into the user switch's summary. When checked it is the
     * digital clock string; otherwise the am/pm string is added after a space. A disabled switch
     * gets an empty summary.
     */
    private void set24FormatExampleToPreferenceSummary(
            SwitchPreferenceCompat preferenceUserPref) {
        String newExample = "";
        Calendar now = Calendar.getInstance();
        if (preferenceUserPref.isEnabled()) {
            boolean by24 = preferenceUserPref.isChecked();
            String time24hDigit = EvvoLinUtils.getTimeDigitalClockString(
                    getContext(), now, by24);
            newExample = time24hDigit + (by24 ? "" : (" " + EvvoLinUtils.getTimeAmPm(getContext(), now)));
        }
        preferenceUserPref.setSummary(newExample);
    }

    /**
     * Attaches the shared listener and replays the stored value through it at once, so the summary
     * and the side effects match the saved settings on open.
     */
    private void setOnPreferenceChange(Preference preference) {
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SwitchPreferenceCompat) {
            // A switch key missing from the file is replayed as on.
            boolean defaultOnOff = true;
            onPreferenceChangeListener.onPreferenceChange(
                    preference,
                    mPref.getBoolean(preference.getKey(), defaultOnOff));
        }
        else {
            // A non-switch key missing from the file falls back to "test". That matches no list
            // entry, so a list summary stays unchanged, while a text field shows it as its
            // summary.
            onPreferenceChangeListener.onPreferenceChange(
                    preference,
                    mPref.getString(preference.getKey(), "test"));
        }
    }
    /**
     * Unlike the other bind helpers, this does not call the listener. NotificationHelper is told
     * the type only when the user changes it, and the first summary comes from the list's own
     * current value.
     */
    private void setOnPreferenceChangeHungryNotiType(Preference preference) {
        preference.setOnPreferenceChangeListener(onHungryNotiTypeChangeListener);

        ListPreference listPreference = (ListPreference) preference;
        setSummaryListPreference(preference, listPreference.getValue());
    }
    /**
     * Same replay pattern as setOnPreferenceChange, but through the time-expression listener, so
     * the user switch's enabled state and example summary are set on open.
     */
    private void setOnPreferenceChangeTimeExpression(Preference preference) {
        preference.setOnPreferenceChangeListener(onTimeExpressionChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SwitchPreferenceCompat) {
            boolean defaultOnOff = true;
            onTimeExpressionChangeListener.onPreferenceChange(
                    preference,
                    mPref.getBoolean(preference.getKey(), defaultOnOff));
        }
        else {
            onTimeExpressionChangeListener.onPreferenceChange(
                    preference,
                    mPref.getString(preference.getKey(), "test"));
        }
    }
    /**
     * Replays the stored interval so the manual-interval switch is shown or hidden correctly
     * before the user edits the list.
     */
    private void setOnPreferenceChangeWidgetInterval(Preference preference) {
        preference.setOnPreferenceChangeListener(onWidgetIntervalChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        onWidgetIntervalChangeListener.onPreferenceChange(
                preference,
                mPref.getString(preference.getKey(), "test"));
    }

    /**
     * Same entry lookup as inside the listeners, used where only the summary needs refreshing.
     */
    private void setSummaryListPreference(Preference preference, String stringValue) {
        ListPreference listPreference = (ListPreference) preference;
        int index = listPreference.findIndexOfValue(stringValue);

        // Set the summary to reflect the new value.
        preference.setSummary(
                index >= 0
                        ? listPreference.getEntries()[index]
                        : preference.getSummary());
    }

    /**
     * Shows the night-sleep start or end threshold as a clock time. The key decides which pair
     * SettingsUtil supplies, and any other key stays at 0:00. In 12-hour mode "a hh:mm" puts the
     * marker first, so 22:15 prints as the PM marker followed by "10:15".
     */
    private void setSummaryNightThresholdTime(Preference preference) {
        int nHour = 0, nMinute = 0;
        if (preference.getKey().equals(getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute))) {
            nHour = SettingsUtil.getInstance().getThresholdOfNightSleepStartHour();
            nMinute = SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute();
        } else if (preference.getKey().equals(getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute))) {
            nHour = SettingsUtil.getInstance().getThresholdOfNightSleepEndHour();
            nMinute = SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute();
        }

        // Only hour and minute are replaced; the date and seconds stay those of now. That is
        // harmless because only hours and minutes are printed.
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.set(Calendar.HOUR_OF_DAY, nHour);
        timeOfDay.set(Calendar.MINUTE, nMinute);

        String prefTimeDescriptionString = "", timeString = "";
        Date startTime = new Date(timeOfDay.getTimeInMillis());
        if (Util.is24Format(getContext())) {
            // HH pads with zeros, so 7:30 prints as "07:30". The start and end range built in
            // setSummaryNotifyHungryShowSleepTime uses %d and prints "7:30".
            timeString = new SimpleDateFormat("HH:mm").format(startTime);
        } else {
            timeString = new SimpleDateFormat("a hh:mm").format(startTime);
        }

        prefTimeDescriptionString = timeString;
        preference.setSummary(prefTimeDescriptionString);
    }
    /**
     * Builds the "start - end" night range by hand for the hunger-notification summary. For
     * example, start 22:00 and end 6:30 in 24-hour mode give "22:00 - 6:30".
     */
    private void setSummaryNotifyHungryShowSleepTime(Preference preference) {
        int startHour = SettingsUtil.getInstance().getThresholdOfNightSleepStartHour();
        int startMinute = SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute();
        int endHour = SettingsUtil.getInstance().getThresholdOfNightSleepEndHour();
        int endMinute = SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute();
        String startString = "";
        String endString = "";
        if (Util.is24Format(getContext())) {
            startString = String.format("%d:%02d", startHour, startMinute);
            endString = String.format("%d:%02d", endHour, endMinute);
        }
        else  {
            String startUnit = getString(R.string.AM_english);
            // Hours from 12 drop 12 and take the PM string, e.g. 22:15 becomes "10:15" with
            // PM_english. Hour 0 is shown as 12.
            if (startHour >= 12) {
                startUnit = getString(R.string.PM_english);
                startHour -= 12;
            }
            // Hour 0 becomes 12 with the AM string, and hour 12 drops to 0 above and then becomes
            // 12 with the PM string.
            if (startHour == 0) startHour = 12;
            String endUnit = getString(R.string.AM_english);
            if (endHour >= 12) {
                endUnit = getString(R.string.PM_english);
                endHour -= 12;
            }
            if (endHour == 0) endHour = 12;
            startString = String.format("%d:%02d %s", startHour, startMinute, startUnit);
            endString = String.format("%d:%02d %s", endHour, endMinute, endUnit);
        }
        // Example in 12-hour mode: start 22:15 and end 0:30 give "10:15 " plus the PM string, then
        // " - 12:30 " plus the AM string.
        String formattedString = startString + " - " + endString;
        // The range is passed as the one argument of a format string resource.
        preference.setSummary(getString(R.string.pref_notify_hungry_show_night_sleep_description, formattedString));
    }

    /**
     * Opens the picker seeded with the stored end threshold. On selection the time is saved
     * through SettingsUtil and the summary is redrawn, so the row matches the stored value.
     */
    private void showDialogNightTimeEnd(final Preference preference) {
        NightTimeSettingDialog nightTimeSettingDialog =
                new NightTimeSettingDialog(getActivity(), NightTimeSettingDialog.Type.END_TIME);
        nightTimeSettingDialog
                .setTitle(preference.getTitle().toString())
                .setTime(SettingsUtil.getInstance().getThresholdOfNightSleepEndHour(),
                        SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute())
                .setListener(new NightTimeSettingDialog.OnNightSleepTimeSelectListener() {
                    @Override
                    public void onTimeSelected(NightTimeSettingDialog dialog, int nHourOfDay, int nMinute) {
                        // Saved before the summary refresh, because setSummaryNightThresholdTime
                        // reads the time back from SettingsUtil.
                        SettingsUtil.getInstance().setThresholdOfNightSleepEndFull(nHourOfDay, nMinute);
                        setSummaryNightThresholdTime(preference);
                    }
                });

        nightTimeSettingDialog.getDialog().show();
    }
    /**
     * Mirror of showDialogNightTimeEnd for the start threshold, using the START_TIME picker type
     * and the start setter.
     */
    private void showDialogNightTimeStart(final Preference preference) {
        NightTimeSettingDialog nightTimeSettingDialog =
                new NightTimeSettingDialog(getActivity(), NightTimeSettingDialog.Type.START_TIME);
        nightTimeSettingDialog
                .setTitle(preference.getTitle().toString())
                .setTime(SettingsUtil.getInstance().getThresholdOfNightSleepStartHour(),
                        SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute())
                .setListener(new NightTimeSettingDialog.OnNightSleepTimeSelectListener() {
                    @Override
                    public void onTimeSelected(NightTimeSettingDialog dialog, int nHourOfDay, int nMinute) {
                        // As in the end-time dialog, the time must be saved before the summary is
                        // rebuilt from SettingsUtil.
                        SettingsUtil.getInstance().setThresholdOfNightSleepStartFull(nHourOfDay, nMinute);
                        setSummaryNightThresholdTime(preference);
                    }
                });

        nightTimeSettingDialog.getDialog().show();
    }

    private void startActivityForSettingsWidget() {
        Intent intent = new Intent(getActivity(), SettingsWidgetActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing widget settings activity forward
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getActivity().startActivity(intent);
    }

    /**
     * Maps mScreenKey to the toolbar title. An empty or unknown key falls back to the generic
     * settings title. It is called from onCreateView, which runs after onCreatePreferences has set
     * the key.
     */
    public String getTitleString() {
        String title = getString(R.string.settings);
        if (!TextUtils.isEmpty(mScreenKey)) {
            if (getString(R.string.pref_key_screen_for_iab).equals(mScreenKey)) {
                title = getString(R.string.pref_iab_category_title);
            }
            else if (getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey)) {
                title = getString(R.string.pref_feed_status);
            }
            else if (getString(R.string.pref_key_screen_for_age).equals(mScreenKey)) {
                title = getString(R.string.pref_expression_of_age_for_main_page);
            }
            else if (getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey)) {
                title = getString(R.string.pref_setting_night_sleep);
            }
            else if (getString(R.string.pref_key_screen_for_unit).equals(mScreenKey)) {
                title = getString(R.string.pref_standard_unit_screen_title);
            }
            else if (getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey)) {
                title = getString(R.string.pref_set_auto_sync_title);
            }
            else if (getString(R.string.pref_key_screen_for_help).equals(mScreenKey)) {
                title = getString(R.string.pref_help_title);
            }
            else if (getString(R.string.pref_key_screen_for_terms_setting).equals(mScreenKey)) {
                title = getString(R.string.pref_terms_category_title);
            }
            else if (getString(R.string.pref_key_screen_for_version_license).equals(mScreenKey)) {
                title = getString(R.string.pref_app_version_license);
            }
            else if (getString(R.string.pref_key_screen_keep_screen_on_setting).equals(mScreenKey)) {
                title = getString(R.string.pref_keep_screen_on_setting);
            }
            else if (getString(R.string.pref_key_labs_setting).equals(mScreenKey)) {
                title = getString(R.string.pref_labs_setting_title);
            }
        }
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adds the custom divider once the list exists. Every call adds one more decoration, so
        // this must run only once per list view.
        getListView().addItemDecoration(new DividerItemDecoration(getContext(),
                R.drawable.preference_recycler_divider));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // The manager's file name and mode must be set before setPreferencesFromResource, so
        // inflated preferences read and persist in the same file mPref opens.
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
        mPrefMgr = getPreferenceManager();
        mPrefMgr.setSharedPreferencesName(SettingsUtil.SETTINGS_PREF);
        mPrefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Load the setting from key in intent preferences, from touched by user.
        Intent intent = getActivity().getIntent();
        // The intent extra takes priority over fragment arguments. Removing it after reading makes
        // a later fragment in the same activity fall back to its own arguments instead of reusing
        // this key.
        String screenKey = intent.getStringExtra("PREFERENCE_SCREEN_KEY");
        if (screenKey != null) {
            intent.removeExtra("PREFERENCE_SCREEN_KEY");
            mScreenKey = screenKey;
        }
        // Arguments are used only when the intent gave no key.
        if (TextUtils.isEmpty(mScreenKey) && getArguments() != null) {
            mScreenKey = getArguments().getString("PREFERENCE_SCREEN_KEY");
        }

        if (!TextUtils.isEmpty(mScreenKey)) {
            // Inflates only the PreferenceScreen with this key as root. findPreference below sees
            // only that subtree and returns null for keys outside it.
            setPreferencesFromResource(R.xml.settings, mScreenKey);
            if (getString(R.string.pref_key_screen_for_iab).equals(mScreenKey)) {
                // Do nothing.
            }
            else if (getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey)) {
                // The interval is bound first so its listener sets the manual switch's visibility.
                // The manual switch is then replayed from mPref by the next bind.
                Preference preference = findPreference(getResources().getString(R.string.pref_key_widget_interval));
                setOnPreferenceChangeWidgetInterval(preference);

                preference = findPreference(getResources().getString(
                        R.string.pref_key_hunger_alarm_manual_interval_with_feeding));
                setOnPreferenceChange(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_widget_feed_base));
                setOnPreferenceChange(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_notify_hungry_show_night_sleep));
                // The night range summary has no listener. It is computed only when this screen is
                // built.
                setSummaryNotifyHungryShowSleepTime(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_notify_hungry_alarm_type));
                setOnPreferenceChangeHungryNotiType(preference);
            }
            else if (getString(R.string.pref_key_screen_for_age).equals(mScreenKey)) {
                Preference preference = findPreference(getResources().getString(
                        R.string.pref_key_type_of_age_expression));
                setOnPreferenceChange(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_daily_record_size));
                setOnPreferenceChange(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_time_expression_by_system));
                // The system switch is bound before the user switch. Its pass sets the user
                // switch's enabled state, which the user switch's own pass then reads when
                // building its example.
                setOnPreferenceChangeTimeExpression(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_time_expression_by_user_24h));
                setOnPreferenceChangeTimeExpression(preference);
            }
            else if (getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey)) {
                Preference preference = findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute));
                // The night thresholds only get summaries here. Editing goes through the dialogs
                // opened in onPreferenceTreeClick.
                setSummaryNightThresholdTime(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute));
                setSummaryNightThresholdTime(preference);

                preference = findPreference(getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat));
                setOnPreferenceChange(preference);
            }
            else if (getString(R.string.pref_key_screen_for_unit).equals(mScreenKey)) {
                // Do nothing.
            }
            else if (getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey)) {
                // Do nothing.
            }
            else if (getString(R.string.pref_key_screen_for_version_license).equals(mScreenKey)) {
                // Kept when the package lookup throws, so the summary is never left blank.
                String versionName = "Unknown Version";
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // versionName is the display string and versionCode the integer build number
                    // of the installed package.
                    versionName = "Version: " + pInfo.versionName + " (Code: " + pInfo.versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore.
                }
                Preference preference = findPreference(getResources().getString(R.string.pref_key_app_version));
                preference.setSummary(versionName);
            }
            else if (getString(R.string.pref_key_screen_for_terms_setting).equals(mScreenKey)) {
                // Do nothing.
            }
            else if (getString(R.string.pref_key_screen_keep_screen_on_setting).equals(mScreenKey)) {
                Preference preference = findPreference(getResources().getString(R.string.pref_key_keep_screen_on));
                setOnPreferenceChange(preference);
            }
            else if (getString(R.string.pref_key_labs_setting).equals(mScreenKey)) {
                Preference preference = findPreference(getResources().getString(R.string.pref_key_labs_enable_growth_report));
                setOnPreferenceChange(preference);
            }
        }
        else {
            // With no screen key, the framework's root key s decides the root; null inflates the
            // whole file.
            setPreferencesFromResource(R.xml.settings, s);
        }

        // The labs screen is shown only for non-Korean ASIA, NORTH_AMERICA and EUROPE data regions.
        GrowthReportFragment.DataRegion dataRegion = GrowthReportFragment.getCurrentDataRegion(getContext());
        // Example: a Korean-language device in ASIA gives false and the labs entry is removed,
        // while any language in EUROPE gives true.
        boolean isRegionAsia = (!Util.isKoreanLanguage(getContext()) && dataRegion == GrowthReportFragment.DataRegion.ASIA)
                                    || dataRegion == GrowthReportFragment.DataRegion.NORTH_AMERICA
                                    || dataRegion == GrowthReportFragment.DataRegion.EUROPE;
        if (!isRegionAsia) {
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_key_screen_category_for_general_settings));
            PreferenceScreen preference = (PreferenceScreen) findPreference(getString(R.string.pref_key_labs_setting));
            // Both lookups return null when the current root is a sub-screen without them. So
            // removal only happens in the tree that holds the general category.
            if (category != null && preference != null) {
                category.removePreference(preference);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        ((SettingsActivity)(getActivity())).setToolbarTitle(getTitleString());
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Each branch compares against a findPreference lookup in the current tree. Keys outside
        // the shown subtree give null and never match, and every click still reaches the super
        // call below.
        if (preference.equals(findPreference(getResources().getString(R.string.pref_key_set_baby_info)))) {
            Util.showBabyProfileActivity(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_set_my_account_info)))) {
            Util.showUserProfileActivity(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_iab_remove_ad)))) {
            startActivity(BillingRemoveAdActivity.newIntent(getActivity()));
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_iab_unlock_caregiver)))) {
            startActivity(BillingUnlockCaregiverActivity.newIntent(getActivity()));
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute)))) {
            showDialogNightTimeStart(preference);
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute)))) {
            showDialogNightTimeEnd(preference);
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_screen_for_app_widget_setting)))) {
            startActivityForSettingsWidget();
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_export_data)))) {
            startActivity(DataExportActivity.newIntent(getActivity()));
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_open_app_help_message)))) {
            // The same help row opens the diary record admin screen for admin users and the app
            // info dialog for everyone else.
            if (Util.isAdmin()) {
                startActivity(new Intent(getActivity(), DiaryRecordAdminActivity.class));
            } else {
                Util.showAppInfoDialog(getActivity());
            }
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_opensource)))) {
            Util.showOpensourceDialog(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_ccl)))) {
            Util.showCclDialog(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_reset_pref)))) {
            Util.showResetPreferencesDialog(getActivity(), true);
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_app_version)))) {
            Util.showChangeLogForce(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_send_email_to_developer)))) {
            Util.sendEmailIntent(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_terms)))) {
            Util.showTermsDialog(getActivity());
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_private_policy)))) {
            Util.showPrivatePolicyDialog(getActivity());
        }

        // Called after any handling above, so preferences that carry a fragment or intent still
        // get the framework's default navigation.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Draws a divider below each item of the list.
     */
    private static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Attribute list for obtainStyledAttributes; index 0 of the result is the theme's
         * listDivider.
         */
        private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;
        private Context mCtx;

        /**
         * Default divider will be used
         */
        public DividerItemDecoration(Context ctx) {
            // Reads the theme divider and then recycles the TypedArray, as TypedArray requires
            // after use.
            final TypedArray styledAttributes = ctx.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            mCtx = ctx;
            styledAttributes.recycle();
        }

        /**
         * Custom divider will be used
         */
        public DividerItemDecoration(Context ctx, int resId) {
            // The drawable's intrinsic height sets the divider's thickness in onDraw.
            divider = ContextCompat.getDrawable(ctx, resId);
            mCtx = ctx;
        }

        /**
         * Paints under the item views on each frame. Each divider runs from just under a child's
         * bottom margin and spans the parent's inner width. getItemOffsets is not overridden, so
         * no extra space is reserved. Example: child bottom 200, margin 0, drawable height 2 gives
         * a strip from 200 to 202.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            // Only attached children are visited, so rows scrolled off screen are not drawn.
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The cast works because children laid out by a RecyclerView carry
                // RecyclerView.LayoutParams.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }


    }

}
