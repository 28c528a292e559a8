package obvetra.application.evvolin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings from the drawer: a unit switched on the units screen changes how the main screen shows
 * a formula amount, and the row size chosen on the display screen the size of its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void volumeUnitSetOnTheUnitsScreenChangesTheFormulaAmountOnTheMainScreen() {
        Host.aboutNoon();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Dana");
        // A formula record from its quick button, then its amount in the editor: the default of
        // the US units this locale starts with, plus one fl oz.
        Host.tap(RecordScreens.quickAddButton(main, "dried_milk"));
        ListView records = main.findViewById(R.id.IndexList);
        Host.layout(records);
        int row = firstRecordRow(records);
        records.performItemClick(records.getChildAt(row), row, records.getItemIdAtPosition(row));
        EvvoLinEditActivity editor = host.waitFor(EvvoLinEditActivity.class);
        assertTrue(Host.texts(editor).contains("fl oz"));
        Host.tap(visibleView(editor.getWindow().getDecorView(), R.id.btAmountPlus10));
        Host.tap(editor.findViewById(R.id.btSave));
        main = host.waitFor(EvvoLin.class);
        assertTrue(String.valueOf(recordTexts(main)), recordTexts(main).contains("Formula 4.0fl oz"));

        SettingsActivity settings = host.openSettings(main);
        Host.clickPreference(settings, R.string.pref_key_screen_for_unit);
        host.settle();
        SwitchPreferenceCompat volumeInMl = Host.preferences(settings).findPreference(settings.getString(R.string.pref_key_standard_volume_unit));
        assertFalse(volumeInMl.isChecked());
        volumeInMl.performClick();
        assertTrue(volumeInMl.isChecked());
        host.back();
        host.back();

        main = host.waitFor(EvvoLin.class);
        // 4 fl oz are 118.3 ml.
        assertTrue(String.valueOf(recordTexts(main)), recordTexts(main).contains("Formula 118ml"));

        // Large rows, chosen on the age and time display screen.
        int normalHeight = recordHeight(main);
        settings = host.openSettings(main);
        Host.clickPreference(settings, R.string.pref_key_screen_for_age);
        host.settle();
        Host.clickPreference(settings, R.string.pref_key_daily_record_size);
        host.settle();
        Host.chooseItem(1);
        host.settle();
        assertEquals("Large", String.valueOf(Host.preferences(settings).findPreference(settings.getString(R.string.pref_key_daily_record_size)).getSummary()));
        host.back();
        host.back();
        main = host.waitFor(EvvoLin.class);
        assertTrue(String.valueOf(recordTexts(main)), recordTexts(main).contains("Formula 118ml"));
        assertTrue(recordHeight(main) + " against " + normalHeight, recordHeight(main) > normalHeight);
    }

    private static int recordHeight(EvvoLin main) {
        ListView records = main.findViewById(R.id.IndexList);
        Host.layout(records);
        return records.getChildAt(firstRecordRow(records)).getHeight();
    }

    private static int firstRecordRow(ListView records) {
        for (int i = 0; i < records.getCount(); i++) {
            if (records.getItemIdAtPosition(i) >= 0) {
                return i;
            }
        }
        throw new AssertionError("no record on the main screen");
    }

    private static List<String> recordTexts(EvvoLin main) {
        ListView records = main.findViewById(R.id.IndexList);
        Host.layout(records);
        return Host.texts(records.getChildAt(firstRecordRow(records)));
    }

    /** The shown one of the views with this id (the editor holds one amount view per type). */
    private static View visibleView(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visibleView(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
