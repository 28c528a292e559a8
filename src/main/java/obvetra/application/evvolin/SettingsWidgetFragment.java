/*
 * Shows the widget-settings screen and keeps each entry's summary in step with what SettingsUtil
 * has stored. onCreatePreferences inflates the screen and fills the summaries, and
 * onPreferenceTreeClick sends taps on the background, transparency, font-size and last-info
 * entries to their own dialogs. Each dialog saves its choice through SettingsUtil, refreshes the
 * summary where the entry has one, and calls Util.refreshWidgetImmediately so the widget shows the
 * change at once. The hunger-status switch instead uses a change listener, which reads the private
 * SharedPreferences held in mPref, so that field must be set before any summary is initialised.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import obvetra.application.evvolin.db.LastEventInfoHelper;
import obvetra.application.evvolin.dialog.LastInfoSettingDialog;
import obvetra.application.evvolin.dialog.WidgetFontSizeSettingDialog;

public class SettingsWidgetFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsWidgetFragment";

    private SharedPreferences mPref;
    private PreferenceManager mPrefMgr;

    /**
     * The root key is placed in the arguments under "PREFERENCE_SCREEN_KEY". Nothing in this class
     * reads that key back; onCreatePreferences uses the rootKey that the framework passes in.
     */
    public static SettingsWidgetFragment newInstance(String rootKey) {
        SettingsWidgetFragment fragment = new SettingsWidgetFragment();

        Bundle bundle = new Bundle();
        bundle.putString("PREFERENCE_SCREEN_KEY", rootKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Attaches a change listener so the summary is always updated with the preference value.
     * Also fires the listener once, to initialize the summary (so it shows up before the value
     * is changed.)
     */
    private void setOnPreferenceChange(Preference preference) {
        // For a switch the stored value is read as a boolean that defaults to true, and anything
        // else is read as a string that defaults to "test". Firing the listener by hand also runs
        // its side effects, so a switch calls setChecked and refreshes the widget each time the
        // screen is built.
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        if (preference instanceof SwitchPreferenceCompat) {
            onPreferenceChangeListener.onPreferenceChange(preference, mPref.getBoolean(preference.getKey(), true));
        }
        else
            onPreferenceChangeListener.onPreferenceChange(preference, mPref.getString(preference.getKey(), "test"));
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new
     * value.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The listener always returns true, so the framework goes on to store every new value.
            // Both Boolean and String values are compared and shown as text.
            String stringValue = value.toString();

            if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);
            }
            else if (preference instanceof SwitchPreferenceCompat) {
                Log.d(TAG, "SwitchPreferenceCompat stringValue = " + stringValue);

                // Only the exact text "true" turns the switch on, so any other string, including
                // null converted to text, turns it off.
                boolean isChecked = "true".equals(stringValue);

                ((SwitchPreferenceCompat)preference).setChecked(isChecked);
                Util.refreshWidgetImmediately(getActivity());
            }
            else if (preference instanceof ListPreference) {
                Log.d(TAG, "stringValue=" + stringValue);

                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, and in
                // that case the summary is left as it was.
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
     * Joins the display names of the stored last-info types with ", ". For example, stored types
     * {2, 0} give "name(2), name(0)". An empty array leaves an empty summary.
     */
    private void setSummaryLastInfoForWidgetSetting(Preference preference) {
        int intArray[] = SettingsUtil.getInstance().getLastInfoTypeForWidget();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < intArray.length; i++) {
            str.append(LastEventInfoHelper.getStringByLastInfoTypeForWidget(getContext(), intArray[i]));
            // A separator is added after every item except the last, so the text never ends with
            // ", ".
            if (i < (intArray.length - 1))
                str.append(", ");
        }
        preference.setSummary(str.toString());
    }

    private void setSummaryWidgetBackground(Preference preference) {
        // The stored index is used directly as a position in R.array.pref_widget_background, so
        // the stored values must stay within that array's bounds.
        int index = SettingsUtil.getInstance().getWidgetBackgroundInt();
        preference.setSummary(getResources().getStringArray(R.array.pref_widget_background)[index]);
    }

    private void setSummaryWidgetFontSize(Preference preference) {
        int level = SettingsUtil.getInstance().getWidgetFontTypeInt();
        preference.setSummary(getString(R.string.font_size_level, level));
    }

    /**
     * Passes true, the widget's list of choices and the current selection to the dialog. The new
     * array is saved first and the widget refreshed before the summary is rebuilt, so the summary
     * is read from the value just saved.
     */
    private void showDialogLastInfoForWidget(final Preference preference) {

        new LastInfoSettingDialog(getActivity(), true, LastEventInfoHelper.getListOfWidget(),
                SettingsUtil.getInstance().getLastInfoTypeForWidget(),
                new LastInfoSettingDialog.LastInfoSettingDialogListener() {

                    @Override
                    public void onFinishSettingsDialog(int[] lastInfoTypeArray) {
                        SettingsUtil.getInstance().setLastInfoTypeForWidget(lastInfoTypeArray);
                        Util.refreshWidgetImmediately(getActivity());
                        setSummaryLastInfoForWidgetSetting(preference);
                    }
                }).show();
    }


    private void showDialogWidgetBackground(final Preference preference) {

        String dataArray[] = getResources().getStringArray(R.array.pref_widget_background);
        int checkedItem = SettingsUtil.getInstance().getWidgetBackgroundInt();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_widget_background_title)
                .setSingleChoiceItems(dataArray, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped row position is saved as text and read back as an int
                                // by getWidgetBackgroundInt. The positions therefore have to match
                                // the order of the pref_widget_background array, which
                                // setSummaryWidgetBackground also uses.
                                int index = which;
                                SettingsUtil.getInstance().setWidgetBackground(String.valueOf(index));
                                setSummaryWidgetBackground(preference);
                                Util.refreshWidgetImmediately(getActivity());
                                // Picking a row closes the dialog at once, so there is no OK
                                // button; dismissing it without picking saves nothing.
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    private void showDialogWidgetFontSize(final Preference preference) {
        int value = SettingsUtil.getInstance().getWidgetFontTypeInt();

        new WidgetFontSizeSettingDialog(getActivity(), value, new WidgetFontSizeSettingDialog.OnFinishListener() {
            @Override
            public void onFinished(WidgetFontSizeSettingDialog dialog, int selectedRadioIndex) {
                // The selected radio index is stored as text and later shown as the level in the
                // summary through getWidgetFontTypeInt.
                SettingsUtil.getInstance().setWidgetFontSize(String.valueOf(selectedRadioIndex));
                setSummaryWidgetFontSize(preference);
                Util.refreshWidgetImmediately(getActivity());

            }
        }).show();
    }


    /**
     * Draws a divider drawable under every visible row of the preference list. The one-argument
     * constructor takes the theme's listDivider attribute, and the two-argument constructor loads
     * a drawable resource.
     */
    private static class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private Context mCtx;

        private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;

        public DividerItemDecoration(Context context) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            mCtx = context;
            // The TypedArray is recycled only after the drawable has been read from it, because a
            // recycled array cannot be read.
            styledAttributes.recycle();
        }

        public DividerItemDecoration(Context context, int resId) {
            divider = ContextCompat.getDrawable(context, resId);
            mCtx = context;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the list's inner width, between the left and right padding,
            // whatever the row's own margins.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                // The divider starts just below the row's bottom margin and is as tall as the
                // drawable's intrinsic height. For example, a row with bottom 200, bottom margin 4
                // and a 2-pixel drawable gets bounds top 204 and bottom 206.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preference manager is pointed at the SETTINGS_PREF file in private mode, the same
        // file that mPref reads.
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
        mPrefMgr = getPreferenceManager();
        mPrefMgr.setSharedPreferencesName(SettingsUtil.SETTINGS_PREF);
        mPrefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // The divider is added here, where getListView() already returns the list.
        getListView().addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.preference_recycler_divider));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.settings_widget, rootKey);

        // Each entry is looked up by a key string from resources. The same keys are used again in
        // onPreferenceTreeClick to match taps.
        Preference widgetBackground = findPreference(getResources().getString(R.string.pref_key_widget_background));
        setSummaryWidgetBackground(widgetBackground);

        Preference widgetFontSize = findPreference(getResources().getString(R.string.pref_key_widget_font_size_step));
        setSummaryWidgetFontSize(widgetFontSize);

        Preference lastInfoForWidget = findPreference(getResources().getString(R.string.pref_key_last_info_type_for_widget));
        setSummaryLastInfoForWidgetSetting(lastInfoForWidget);

        Preference switchShowHungry = findPreference(getResources().getString(R.string.pref_key_widget_show_hunger_status));
        // Of the entries handled here, only the switch gets a change listener. The others are
        // updated only by their dialogs.
        setOnPreferenceChange(switchShowHungry);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // A tap is matched by looking up each known key again and comparing the preference found
        // with the one tapped. The four cases are exclusive, and a tap on any other entry, such as
        // the switch, only reaches the super call.
        if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_background)))) {
            Log.d(TAG, "Preference: " + getResources().getString(R.string.pref_key_widget_background));
            showDialogWidgetBackground(preference);
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_bg_alpha)))) {
            Log.d(TAG, "Preference: " + getResources().getString(R.string.pref_key_widget_bg_alpha));
            showDialogWidgetBgAlphaSetting();
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_font_size_step)))) {
            Log.d(TAG, "Preference: " + getResources().getString(R.string.pref_key_widget_font_size_step));
            showDialogWidgetFontSize(preference);
        }
        else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_last_info_type_for_widget)))) {
            Log.d(TAG, "Preference: " + getResources().getString(R.string.pref_key_last_info_type_for_widget));
            showDialogLastInfoForWidget(preference);
        }
        // super still runs after a dialog is shown, so the default tap handling and its return
        // value are kept for every entry.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The seek bar's progress is the background transparency percent. It is saved only when OK is
     * pressed, while dragging only updates the number shown next to the bar.
     */
    public void showDialogWidgetBgAlphaSetting() {

        final View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_seekbar, null);

        final SeekBar seekBar = bodyView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // show the current percent next to the seek bar
                TextView tv = (TextView) bodyView.findViewById(R.id.tvProgress);
                tv.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //do nothing
            }
        });
        // The progress is set after the listener is attached, so the label also shows the stored
        // value whenever setting it moves the bar.
        seekBar.setProgress(SettingsUtil.getInstance().getWidgetBgAlphaPercent());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_widget_bg_alpha_title);
        builder.setView(bodyView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int percent = seekBar.getProgress();
                Log.d(TAG, "widget bg alpha percent = " + percent);
                // The saved value is read from the seek bar at the moment OK is pressed, not from
                // the last listener callback.
                SettingsUtil.getInstance().setWidgetBgAlphaPercent(percent);
                Util.refreshWidgetImmediately(getActivity());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without saving, so the stored percent is left as it
                // was.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
