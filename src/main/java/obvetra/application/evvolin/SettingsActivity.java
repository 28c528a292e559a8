package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

/**
 * Hosts SettingsFragment. The fragment itself reads the intent extra "PREFERENCE_SCREEN_KEY" and
 * then shows that nested screen as its root. A nested screen tapped in the list opens as a new
 * SettingsFragment on the back stack, so back returns to the list it came from.
 */
public class SettingsActivity extends BaseActivityWithToolbar
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String TAG = "SettingsActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hungry notification can open this screen in a fresh process.
        SettingsUtil.initializeInstance(getApplicationContext());
        super.onCreate(savedInstanceState);

        // The arrow goes back one screen, as the back key does.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the fragments and their back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, SettingsFragment.newInstance(pref.getKey()))
                .addToBackStack(pref.getKey())
                .commit();
        return true;
    }
}
