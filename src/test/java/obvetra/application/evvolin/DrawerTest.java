package obvetra.application.evvolin;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The navigation drawer: every item of drawer_menu opens its screen from the main screen, and from
 * a screen opened by the drawer the main screen's item leads back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void everyDrawerItemOpensItsScreen() {
        Map<Integer, Class<? extends Activity>> screens = new HashMap<>();
        screens.put(R.id.statistics, EvvoLinStatActivity.class);
        screens.put(R.id.pattern, EvvoLinPatternActivity.class);
        screens.put(R.id.growth_info, EvvoLinGrowthInfoActivity.class);
        screens.put(R.id.growth_report, GrowthReportActivity.class);
        screens.put(R.id.nav_diary, GrowthDiaryActivity.class);
        screens.put(R.id.public_diaries, GrowthShared.class);
        screens.put(R.id.growth_chart, GrowthStatChartActivity.class);
        screens.put(R.id.health, HealthReportActivity.class);
        screens.put(R.id.nav_vaccine, VaccineActivity.class);
        screens.put(R.id.thread, ThreadActivity.class);
        screens.put(R.id.register_alarm, AlarmMain.class);
        screens.put(R.id.baby_music_box, LullabyActivity.class);
        screens.put(R.id.nav_search, SearchRecordActivity.class);
        screens.put(R.id.nav_settings, SettingsActivity.class);

        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Roa");
        // The growth report is a labs item, shown (from the next return to the main screen on)
        // once the labs setting enables it.
        SettingsUtil.getInstance().putEnableGrowthReport(true);
        // Robolectric runs no service by itself: the music box binds to the app's own service.
        Host.bindableService(LullabyService.class);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(screens.size() + 1, menu.size());

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.nav_main) {
                continue;
            }
            Class<? extends Activity> screen = screens.get(item.getItemId());
            assertTrue(item.getTitle() + " is shown", item.isVisible());
            assertTrue(item.getTitle().toString(), menu.performIdentifierAction(item.getItemId(), 0));
            Activity opened = host.waitFor(screen);
            Host.run(300);
            host.settle();
            assertTrue(item.getTitle() + " stays open", host.top() == opened && !opened.isFinishing());
            host.back();
            Host.waitUntil("back on the main screen from " + item.getTitle(), () -> {
                host.settle();
                return host.top() == main;
            });
        }

        // From a drawer screen, the main screen's item goes back to the same main screen.
        assertTrue(menu.performIdentifierAction(R.id.thread, 0));
        ThreadActivity thread = host.waitFor(ThreadActivity.class);
        Menu threadMenu = ((NavigationView) thread.findViewById(R.id.nav_view)).getMenu();
        assertTrue(threadMenu.performIdentifierAction(R.id.nav_main, 0));
        assertTrue(host.waitFor(EvvoLin.class) == main);
        assertTrue(thread.isFinishing() || thread.isDestroyed());
        assertEquals("EvvoLin", host.toString());
    }
}
