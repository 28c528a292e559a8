/*
 * Places a widget on a Robolectric home screen, configures it for the baby, then uses the app's
 * widget settings screen and checks that a background choice and a font step each reach the placed
 * widget. The widget is read through the shadow AppWidgetManager, first after the scheduled reload
 * alarm is fired by hand and again after each setting change, with the first text size kept as the
 * baseline for the last check.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import obvetra.application.evvolin.widget.EvvoLinWidget;
import obvetra.application.evvolin.widget.WidgetConfigurationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget's look from the settings: its background and font step, picked on the widget
 * settings screen, show on a placed widget at once.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

    @Test
    public void backgroundAndFontStepFromTheWidgetSettingsChangeThePlacedWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Wren");

        // The home screen binds a widget and has the app configure it for the baby.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Any id works so long as the same one goes into the provider info, the configuration
        // extra and each getViewFor lookup.
        int widgetId = 7;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, EvvoLinWidget.class);
        info.initialLayout = R.layout.widget_layout;
        widgets.putWidgetInfo(widgetId, info);
        WidgetConfigurationActivity configuration = (WidgetConfigurationActivity) host.start(
                new Intent(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ListView babies = configuration.findViewById(R.id.babyListView);
        // Row 0 is the baby the later check expects to see by name, "Wren".
        babies.performItemClick(null, 0, babies.getItemIdAtPosition(0));
        host.waitFor(EvvoLin.class);
        // The reload the configuration screen schedules for half a second later.
        Host.fire(Host.alarmsFor(EvvoLinWidget.ACTION_RELOAD).get(0));
        TextView babyName = widgets.getViewFor(widgetId).findViewById(R.id.tvBabyName);
        assertEquals("Wren", babyName.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.textBlackFixed), babyName.getCurrentTextColor());
        // A baseline taken before any setting changes; the final check asks only for a larger
        // size, not a given one.
        float defaultSize = babyName.getTextSize();

        Host.clickPreference(host.openSettings(main), R.string.pref_key_screen_for_app_widget_setting);
        SettingsWidgetActivity widgetSettings = host.waitFor(SettingsWidgetActivity.class);

        Host.clickPreference(widgetSettings, R.string.pref_key_widget_background);
        AlertDialog backgrounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1, the second background entry, takes effect on the item click alone; the check
        // is that the name text turns to whiteFixed.
        backgrounds.getListView().performItemClick(null, 1, 1);
        Host.run(100);
        // Looked up again instead of reusing the earlier view, so the check reads what the manager
        // holds after the change.
        babyName = widgets.getViewFor(widgetId).findViewById(R.id.tvBabyName);
        assertEquals(ContextCompat.getColor(app, R.color.whiteFixed), babyName.getCurrentTextColor());

        Host.clickPreference(widgetSettings, R.string.pref_key_widget_font_size_step);
        AlertDialog fontSteps = (AlertDialog) ShadowDialog.getLatestDialog();
        fontSteps.getListView().performItemClick(null, 4, 4);
        // The font step choice is confirmed with the positive button, while the background choice
        // above needed only the item click.
        fontSteps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        babyName = widgets.getViewFor(widgetId).findViewById(R.id.tvBabyName);
        // The message puts both sizes in the failure text.
        assertTrue(babyName.getTextSize() + " > " + defaultSize, babyName.getTextSize() > defaultSize);
    }
}
