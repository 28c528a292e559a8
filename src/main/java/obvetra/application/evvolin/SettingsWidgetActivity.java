package obvetra.application.evvolin;

import android.os.Bundle;

/**
 * Hosts SettingsWidgetFragment, the look of the home-screen widget. Reached from the settings
 * screen and from the widget's setting button.
 */
public class SettingsWidgetActivity extends BaseActivityWithToolbar {
    private static final String TAG = "SettingsWidgetActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The widget's button can open this screen in a fresh process.
        SettingsUtil.initializeInstance(getApplicationContext());
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.pref_item_app_widget_setting);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, SettingsWidgetFragment.newInstance(null))
                    .commit();
        }
    }
}
