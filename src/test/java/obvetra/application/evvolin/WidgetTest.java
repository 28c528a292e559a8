/*
 * Places each of the five widget sizes the way a launcher would, configures it for a baby through
 * its configuration screen, then fires the scheduled alarms by hand and reads the widget's texts
 * to see what it shows. The helpers work in sequence: providerInfo reads the provider XML,
 * placeAndConfigure binds, broadcasts and configures, fireAlarms runs the reload or update alarms,
 * and shown with after turn the widget view into title and value pairs. Records come either from
 * the app's own screens or straight through the backend API, then show up once a reload alarm
 * fires.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;
import java.util.UUID;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;

import obvetra.application.evvolin.widget.EvvoLinWidget;
import obvetra.application.evvolin.widget.EvvoLinWidget_2x2;
import obvetra.application.evvolin.widget.EvvoLinWidget_3x1;
import obvetra.application.evvolin.widget.EvvoLinWidget_4x2;
import obvetra.application.evvolin.widget.EvvoLinWidget_5x2;
import obvetra.application.evvolin.widget.WidgetConfigurationActivity;
import obvetra.application.evvolin.widget.WidgetDataRefreshService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget in its five sizes: placed and configured for a baby, it shows the last
 * events recorded in the app and follows a new record.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The Android attribute namespace; without it the android-prefixed initialLayout and configure
     * attributes in the provider XML would not be found.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * The order counts: ids follow it as 101 + index, ids[0] is the size with no total row, and
     * ids[3] is EvvoLinWidget_4x2.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[]{
            EvvoLinWidget.class, EvvoLinWidget_2x2.class, EvvoLinWidget_3x1.class, EvvoLinWidget_4x2.class, EvvoLinWidget_5x2.class};

    @Test
    public void widgetsOfEverySizeShowTheLastEventsAndFollowANewRecord() {
        Host.aboutNoon();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Dami");
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        // One formula record before any widget exists, so the first reload shows a time on the
        // formula row while the diaper row still has nothing.
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        host.back();

        int[] ids = new int[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Ids 101 to 105, one per size in PROVIDERS order.
            ids[i] = 101 + i;
            placeAndConfigure(host, PROVIDERS[i], ids[i], "Dami");
            assertTrue("a placed widget shows it is loading", shown(ids[i]).contains(app().getString(R.string.loading)));
        }
        // Five configurations leave exactly one pending reload alarm, not one per widget;
        // fireAlarms returns the number it fired.
        assertEquals("the configuration asks for a reload", 1, fireAlarms(EvvoLinWidget.ACTION_RELOAD));
        for (int id : ids) {
            List<String> texts = shown(id);
            assertTrue(texts.toString(), texts.contains("Dami"));
            // after returns the value under a title: the recorded formula gives the time prefix,
            // while diaper, never recorded, gives the no-info text.
            assertEquals(texts.toString(), app().getString(R.string.widget_time_prefix_right), after(texts, app().getString(R.string.dry_milk)));
            assertEquals(texts.toString(), app().getString(R.string.no_info_for_last_info), after(texts, app().getString(R.string.diaper)));
        }

        // The one-minute chain: each size redraws and arms its next minute.
        assertEquals(PROVIDERS.length, fireAlarms("EVVOLIN_WIDGET_UPDATE"));
        // Each provider, once its update alarm fired, armed a new one, so the count stays at one
        // per size.
        List<ShadowAlarmManager.ScheduledAlarm> next = Host.alarmsFor("EVVOLIN_WIDGET_UPDATE");
        assertEquals(PROVIDERS.length, next.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : next) {
            // More than 50 seconds ahead, so each redraw sets up the next minute rather than an
            // immediate repeat.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
        }

        // A diaper and 4 fl oz of formula recorded in the app show on every widget once the app
        // is left, the formula in the day's total on the sizes with a total row (all but the first).
        host.startFromLauncher();
        EvvoLin again = host.waitFor(EvvoLin.class);
        Host.tap(RecordScreens.quickAddButton(again, "diaper"));
        Host.tap(RecordScreens.quickAddButton(again, "dried_milk"));
        // Row 0 of the list is opened to give the formula an amount of 4, which the total rows
        // should then show.
        EvvoLinEditActivity editor = RecordScreens.openRow(host, again, 0);
        ((EditText) editor.findViewById(R.id.records_edit_dried_milk_amount).findViewById(R.id.etAmount)).setText("4");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // Leaving the app is the point at which the widgets are expected to have caught up.
        host.back();
        for (int id : ids) {
            List<String> texts = shown(id);
            // ids[0] is skipped since that size has no total row; every other size must end its
            // day total with "4.0fl oz".
            assertTrue(texts.toString(), id == ids[0] || String.valueOf(after(texts, app().getString(R.string.today))).endsWith("4.0fl oz"));
            // The diaper record shows under the urine title with a time, the same as the formula
            // row.
            assertEquals(texts.toString(), app().getString(R.string.widget_time_prefix_right), after(texts, app().getString(R.string.urine)));
            assertEquals(texts.toString(), app().getString(R.string.widget_time_prefix_right), after(texts, app().getString(R.string.dry_milk)));
        }

        // A tap on a widget opens the app on its baby; its gear, the widget settings.
        widgets().getViewFor(ids[3]).findViewById(R.id.ID_LAYOUT).performClick();
        host.start(shadowOf(app()).getNextStartedActivity());
        EvvoLin opened = host.waitFor(EvvoLin.class);
        // Both the intent extra and the app's current baby must point at the baby the widget was
        // configured for.
        assertEquals(babyId, opened.getIntent().getStringExtra(EvvoLin.EXTRA_KEY_SELECTED_BABY_ID));
        assertEquals(babyId, BabyListManager.getInstance().getCurrentBabyId());
        widgets().getViewFor(ids[3]).findViewById(R.id.ID_SETTING_LAYOUT).performClick();
        host.waitFor(SettingsWidgetActivity.class);
    }

    @Test
    public void theReloadButtonBringsTheRecordsSavedOnAnotherPhone() {
        Host host = new Host();
        Accounts.mainScreen(host, "Yuna");
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        host.back();
        placeAndConfigure(host, EvvoLinWidget_4x2.class, 201, "Yuna");
        fireAlarms(EvvoLinWidget.ACTION_RELOAD);
        // No feeding record exists yet, so that row shows the no-info text before the remote
        // record is added.
        assertEquals(app().getString(R.string.no_info_for_last_info), after(shown(201), app().getString(R.string.feeding_food)));

        // 120 ml of formula, recorded on another phone of the family.
        ActivityRecord record = new ActivityRecord();
        record.setType(ActivityRecord.TYPE_DRIED_MILK);
        record.setBaby_oid(babyId);
        record.setTemp_id(UUID.randomUUID().toString());
        // Times are stored in seconds as a double, and start and end are the same moment.
        record.setStarted_at(System.currentTimeMillis() / 1000.0);
        record.setEnded_at(System.currentTimeMillis() / 1000.0);
        OptionDriedMilk option = new OptionDriedMilk();
        // Both the entered and the standard amount are 120 with the unit set to millilitres.
        option.setAmount(120);
        option.setAmount_std(120);
        option.setUnit(ActivityRecord.UNIT_ML);
        record.setOption(option);
        // Asserting isOk stops the test here if the record is not stored, instead of failing later
        // on a missing row.
        assertTrue(obvetra.application.evvolin.backend.api.Activity.createActivityRecord(record).isOk());

        widgets().getViewFor(201).findViewById(R.id.ID_RELOAD_LAYOUT).performClick();
        Host.run(50);
        // The reload button starts a service that Robolectric only records, so the test builds it
        // and runs its start command itself.
        Intent refresh = shadowOf(app()).getNextStartedService();
        assertNotNull("the reload button starts the refresh", refresh);
        Robolectric.buildService(WidgetDataRefreshService.class, refresh).create().startCommand(0, 1);
        // The refresh works in the background; its end is seen when a reload alarm has been
        // scheduled.
        Host.waitUntil("the refresh to ask for a reload", () -> !Host.alarmsFor(EvvoLinWidget.ACTION_RELOAD).isEmpty());
        assertEquals("the refresh sets the hunger alarms of the feed it brought", 3, Host.alarmsTo(AlarmHungry.class).size());
        fireAlarms(EvvoLinWidget.ACTION_RELOAD);

        List<String> texts = shown(201);
        assertEquals(texts.toString(), app().getString(R.string.widget_time_prefix_right), after(texts, app().getString(R.string.dry_milk)));
        // Today's bottle total, in the unit of the phone's locale.
        String total = after(texts, app().getString(R.string.today));
        // 120 ml shows as 120, or as about 4.06 in fluid ounces (120 / 29.57), depending on the
        // locale's unit.
        assertTrue(texts.toString(), total != null && (total.contains("120") || total.contains("4.06")));
    }

    /**
     * What a launcher and the system do when a widget is placed: bind it to the provider with the
     * provider info its manifest entry names, tell the provider, then open its configuration
     * screen, where the baby is chosen.
     */
    private static void placeAndConfigure(Host host, Class<? extends AppWidgetProvider> provider, int id, String babyName) {
        ComponentName component = new ComponentName(app(), provider);
        AppWidgetProviderInfo info = providerInfo(component);
        // Bound with the provider info read from the XML, so the configure component used below is
        // the one the app declares.
        widgets().addBoundWidget(id, info);
        // Enabled is sent before the first update, matching what happens when the first widget of
        // a provider is placed.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Host.run(50);

        Activity config = host.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The configure attribute must name WidgetConfigurationActivity for every size.
        assertTrue(config instanceof WidgetConfigurationActivity);
        ListView babies = config.findViewById(R.id.babyListView);
        // A row of -1 means the baby was not found; with duplicate names the last matching row
        // wins.
        int row = -1;
        for (int i = 0; i < babies.getAdapter().getCount(); i++) {
            if (babyName.equals(((WidgetConfigurationActivity.ListViewItem) babies.getAdapter().getItem(i)).getName())) {
                row = i;
            }
        }
        assertTrue("the baby is offered", row >= 0);
        // A real row view is passed instead of null, in case the click handler reads from it.
        babies.performItemClick(babies.getAdapter().getView(row, null, babies), row, row);
        // A configuration screen must finish with RESULT_OK, or the launcher drops the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        host.settle();
    }

    /** The provider info as the system reads it: the manifest's meta-data names the provider XML. */
    private static AppWidgetProviderInfo providerInfo(ComponentName component) {
        try {
            // Without GET_META_DATA the receiver's metaData bundle is not filled in.
            ActivityInfo receiver = app().getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
            int xml = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            XmlResourceParser parser = app().getResources().getXml(xml);
            // Skips the document start and any text until the first element, which must be
            // appwidget-provider.
            while (parser.next() != XmlPullParser.START_TAG) {
                // to the appwidget-provider element
            }
            assertEquals("appwidget-provider", parser.getName());
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = component;
            // A missing initialLayout reads as 0, which the assertion below turns into a failure.
            info.initialLayout = parser.getAttributeResourceValue(ANDROID, "initialLayout", 0);
            // A missing configure attribute throws from the ComponentName constructor and ends as
            // the AssertionError below.
            info.configure = new ComponentName(app(), parser.getAttributeValue(ANDROID, "configure"));
            assertTrue(info.initialLayout != 0);
            return info;
        } catch (Exception e) {
            // Wraps a missing receiver or an XML read error so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }

    /** Fires the scheduled alarms that send the widget the given action. */
    private static int fireAlarms(String action) {
        // The list is taken before any alarm fires, so the count returned is only of those fired
        // here; it is 0 when none are due.
        List<ShadowAlarmManager.ScheduledAlarm> due = Host.alarmsFor(action);
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            Host.fire(alarm);
        }
        return due.size();
    }

    /** The texts a widget shows. */
    private static List<String> shown(int id) {
        return Host.texts(widgets().getViewFor(id));
    }

    /** The text shown right after the given one (a row's value after its title). */
    private static String after(List<String> texts, String title) {
        int at = texts.indexOf(title);
        // Only the first match counts; for ["Dami", "Diaper"] and the title "Diaper", at is 1 and
        // 2 >= 2, so the result is null, as it also is when the title is missing.
        return at < 0 || at + 1 >= texts.size() ? null : texts.get(at + 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }
}
