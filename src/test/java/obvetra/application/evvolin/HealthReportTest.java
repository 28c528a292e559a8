/*
 * A Robolectric test that records temperatures and a hospital visit on the main screen, then reads
 * them back in the health report. Each record is made with a quick-add button and, except the
 * last, edited and saved in the editor. The test waits for the upload and moves the clock on
 * before it opens the report from the drawer. It then checks the temperature chart's points, its
 * limit lines, the latest temperature shown and the hospital list.
 */
package obvetra.application.evvolin;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static obvetra.application.evvolin.RecordScreens.openRow;
import static obvetra.application.evvolin.RecordScreens.quickAddButton;
import static obvetra.application.evvolin.RecordScreens.waitUntilUploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The health report: the temperatures and hospital visits recorded on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthReportTest {

    @Test
    public void theReportListsTheTemperaturesAndTheHospitalVisitsRecorded() {
        // Near noon, taking an hour off the first temperature keeps it on today.
        Host.aboutNoon();
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Kai");

        // Two temperatures, the first an hour earlier, a visit to the doctor and a temperature left empty.
        Host.tap(quickAddButton(main, "temperature"));
        // After each quick add, row 0 is the record that is opened and edited.
        EvvoLinEditActivity editor = openRow(host, main, 0);
        Host.tap(editor.findViewById(R.id.btStartTimeMinusLarge));
        ((EditText) editor.findViewById(R.id.records_edit_temperature_value)).setText("101.3");
        Host.tap(editor.findViewById(R.id.btSave));
        // Waiting for the main screen lets the finished editor close and the main screen resume
        // before the next quick add.
        host.waitFor(EvvoLin.class);
        Host.tap(quickAddButton(main, "temperature"));
        editor = openRow(host, main, 0);
        ((EditText) editor.findViewById(R.id.records_edit_temperature_value)).setText("99.5");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        Host.tap(quickAddButton(main, "hospital"));
        editor = openRow(host, main, 0);
        // The disease type chosen here later shows in the list as hospital_type_disease.
        Host.tap(editor.findViewById(R.id.rbDisease));
        ((EditText) editor.findViewById(R.id.etMemo)).setText("Ear check");
        Host.tap(editor.findViewById(R.id.btSave));
        host.waitFor(EvvoLin.class);
        // This temperature is saved with no value, and the chart's two-entry check shows that it
        // is not plotted.
        Host.tap(quickAddButton(main, "temperature"));
        // Everything must be uploaded before the clock jump, so the report loads all four records.
        waitUntilUploaded(main);

        // The report reloads at most every five minutes of the clock since boot, which starts
        // at zero here: the phone has been on for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        HealthReportActivity health = host.openFromDrawer(main, R.id.health, HealthReportActivity.class);
        ViewGroup temperatures = health.findViewById(R.id.temperChartContainer);
        // The chart is child 0 of the container, and its line data is null until the report has
        // loaded.
        Host.waitUntil("the temperature chart", () -> ((LineChart) temperatures.getChildAt(0)).getLineData() != null);
        Host.picture(health, "target/health.png");
        LineChart chart = (LineChart) temperatures.getChildAt(0);
        ILineDataSet line = chart.getLineData().getDataSetByIndex(0);
        assertEquals(2, line.getEntryCount());
        assertEquals(101.3f, line.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(99.5f, line.getEntryForIndex(1).getY(), 0.01f);
        // 101.3 was saved first but timed an hour earlier, so it is the first point.
        assertTrue("oldest first", line.getEntryForIndex(0).getX() < line.getEntryForIndex(1).getX());
        // Guide lines on the even degrees Fahrenheit of the chart's range.
        Set<Float> guides = new TreeSet<>();
        // The TreeSet drops repeated limits, so the check compares only the distinct values.
        for (LimitLine guide : chart.getAxisLeft().getLimitLines()) {
            guides.add(guide.getLimit());
        }
        assertEquals(Set.of(96f, 98f, 100f, 102f, 104f), guides);
        // 99.5 °F is the latest temperature by time, and the valueless record is not counted.
        assertEquals("99.5 °F", ((TextView) health.findViewById(R.id.tvRecentTemper)).getText().toString());
        List<String> hospital = Host.texts(health.findViewById(R.id.hospitalListLayout));
        // containsAll allows other texts in the hospital list around the type and the memo.
        assertTrue(hospital.toString(), hospital.containsAll(List.of(health.getString(R.string.hospital_type_disease), "Ear check")));
    }
}
