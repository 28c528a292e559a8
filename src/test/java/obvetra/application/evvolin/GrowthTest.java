/*
 * Robolectric tests that drive the growth chart, the growth guide and the baby profile through
 * Host, as a person would. The chart test builds an account with a 40-day-old girl, opens the
 * weight tab and checks the data sets against WHO birth weights. The guide test pages forward with
 * the next button and back with the previous one, checking each month's caption and texts. The
 * profile test checks the two listed anniversaries and the dialog's full list. Each test saves a
 * PNG under target/.
 */
package obvetra.application.evvolin;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;

import static obvetra.application.evvolin.Accounts.baby;
import static obvetra.application.evvolin.GrowthScreens.account;
import static obvetra.application.evvolin.GrowthScreens.shownChart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The growth chart's percentile lines, the month-by-month growth guide and the anniversaries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthTest {

    @Test
    public void theChartDrawsTheGirlsPercentileLinesOfTheStandard() {
        Host host = new Host();
        // The baby is 40 days old and weighed on age day 41, so account shifts today's date by 41
        // - 1 - 40 = 0 days and the weighing falls on today.
        String email = Accounts.newEmail("girlparent");
        // Weighed today: 4.1 kg.
        account(email, baby("Lea", Baby.SEX_TYPE_GIRL, 40, 3.1f), 40, new int[]{41}, new float[]{4.1f});
        GrowthStatChartActivity chart = host.openFromDrawer(Accounts.signInFromStart(host, email), R.id.growth_chart, GrowthStatChartActivity.class);
        // shownChart waits for the fragment whose "type" argument matches the pager's current
        // page, so it reads the weight chart.
        Host.tab(chart, chart.getString(R.string.weight));
        LineChart weights = shownChart(chart);
        Host.picture(chart, "target/growth-chart-girl.png");

        // The baby's line, then the lines chosen by default: 3%, 50% and 97%.
        List<String> labels = new ArrayList<>();
        // The baby's line comes first at index 0, so the percentile lines are indices 1 to 3.
        for (ILineDataSet set : weights.getLineData().getDataSets()) {
            labels.add(set.getLabel());
        }
        assertEquals(List.of("Lea", "3%", "50%", "97%"), labels);
        // WHO weight-for-age, girls at birth: 3rd percentile 2.4 kg, median 3.2322 kg, 97th 4.2 kg
        // (boys: 2.5, 3.3464 and 4.3 kg); the percentiles are published to 0.1 kg.
        assertWeightAtBirth(2.4f, 0.05f, weights.getLineData().getDataSetByIndex(1));
        // The median is known to four decimals, so its tolerance (0.005 kg) is tighter than the
        // 0.05 kg used for 3% and 97%, which is half their 0.1 kg step.
        assertWeightAtBirth(3.2322f, 0.005f, weights.getLineData().getDataSetByIndex(2));
        assertWeightAtBirth(4.2f, 0.05f, weights.getLineData().getDataSetByIndex(3));
        // The lines run on past the baby's age.
        ILineDataSet median = weights.getLineData().getDataSetByIndex(2);
        assertTrue(median.getEntryForIndex(median.getEntryCount() - 1).getX() >= 40);
    }

    @Test
    public void theGrowthGuidePagesThroughTheMonths() {
        Host host = new Host();
        EvvoLinGrowthInfoActivity guide = host.openFromDrawer(Accounts.mainScreen(host, "Eli"), R.id.growth_info, EvvoLinGrowthInfoActivity.class);
        View page = guide.findViewById(R.id.view_pager);
        // A baby of 30 days is in its first month.
        assertMonth(guide, 0, "3.4 kg", guide.getResources().getStringArray(R.array.growth_month_0)[0]);
        // On month 0 the previous button is off, and the first-year pages show the sleep section.
        assertFalse(guide.findViewById(R.id.ibPrev).isEnabled());
        assertTrue(Host.texts(page).contains(guide.getString(R.string.sleep)));

        Host.tap(guide.findViewById(R.id.ibNext));
        assertMonth(guide, 1, "5.7 kg", guide.getResources().getStringArray(R.array.growth_month_1)[0]);
        assertTrue(guide.findViewById(R.id.ibPrev).isEnabled());

        // From the first birthday on, the months share pages and the sleep section goes.
        for (int month = 2; month <= 12; month++) {
            // Eleven taps, for months 2 to 12, move the guide from month 1 to month 12.
            Host.tap(guide.findViewById(R.id.ibNext));
        }
        assertMonth(guide, 12, "10.4 kg", guide.getResources().getStringArray(R.array.growth_month_12)[0]);
        assertFalse(Host.texts(page).contains(guide.getString(R.string.sleep)));

        for (int month = 13; month <= 23; month++) {
            Host.tap(guide.findViewById(R.id.ibNext));
        }
        // Month 23 still shows the first line of growth_month_18, so that array covers the later
        // months too.
        assertMonth(guide, 23, "12.3 kg", guide.getResources().getStringArray(R.array.growth_month_18)[0]);
        // Month 23 is the last page, so next is off; one tap back reaches month 22 with the same
        // weight and text.
        assertFalse(guide.findViewById(R.id.ibNext).isEnabled());
        Host.tap(guide.findViewById(R.id.ibPrev));
        assertMonth(guide, 22, "12.3 kg", guide.getResources().getStringArray(R.array.growth_month_18)[0]);
        Host.picture(guide, "target/growth-guide.png");
    }

    /**
     * Checks that the caption reads from month to month + 1 (for example 12 to 13) and that the
     * pager's visible texts hold both the weight and the body-info line. On failure the message
     * lists the page's texts.
     */
    private static void assertMonth(EvvoLinGrowthInfoActivity guide, int month, String boyWeight, String bodyInfo) {
        assertEquals(guide.getString(R.string.from_n_month_to_next_month, month, month + 1),
                ((TextView) guide.findViewById(R.id.tvDays)).getText().toString());
        List<String> page = Host.texts(guide.findViewById(R.id.view_pager));
        assertTrue(page.toString(), page.contains(boyWeight) && page.contains(bodyInfo));
    }

    @Test
    public void theBabyProfileListsTheNextMilestoneDaysAndTheDialogAllOfThem() {
        // Day 50 (the birth day counted as day 0 here) was yesterday.
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, Accounts.newEmail("parent"), "Mio", 51);
        ProfileActivity profile = Accounts.openFromSettings(host, main, R.string.pref_key_set_baby_info);
        Host.picture(profile, "target/baby-profile.png");

        // Birth is read from the current baby's profile in the current time zone, so the expected
        // dates match those the profile formats.
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult()
                .getBirthMillisInCurrentTimezone());
        // D+50 is already past, so the profile lists only the next two milestones, each with its
        // date.
        assertEquals(List.of("D+100", afterBirth(birth, 100), "D+200", afterBirth(birth, 200)),
                Host.texts(profile.findViewById(R.id.list_anniversary)));

        Host.tap(profile.findViewById(R.id.tvAnniversaryMore));
        ListView all = ShadowDialog.getLatestDialog().findViewById(R.id.lvAnniversary);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's items, not from laid-out rows, so every item counts, even
        // one a short list would not show.
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            titles.add(((AnniversaryItem) all.getAdapter().getItem(i)).title);
        }
        // The items run in day order: D+3000, about 8.2 years, falls between the eighth and ninth
        // birthdays.
        assertEquals(List.of("D+50", "D+100", "D+200", "D+300", "First birthday", "D+500", "Second birthday",
                "D+1000", "Third birthday", "Birthday: 4 years old", "D+1500", "Birthday: 5 years old", "D+2000",
                "Birthday: 6 years old", "Birthday: 7 years old", "Birthday: 8 years old", "D+3000",
                "Birthday: 9 years old", "Birthday: 10 years old"), titles);
        // The day already past is dimmed.
        assertEquals(0.4f, all.getAdapter().getView(0, null, all).findViewById(R.id.tvDays).getAlpha(), 0);
        // getView with a null convertView builds a new row: D+50 at index 0 is dimmed to 0.4, and
        // D+100 at index 1 is fully opaque.
        assertEquals(1f, all.getAdapter().getView(1, null, all).findViewById(R.id.tvDays).getAlpha(), 0);
    }

    /**
     * Clones birth so that repeated calls don't move it, then formats the date in the default
     * locale and time zone. For example, birth plus 100 days gives the date shown under D+100.
     */
    private static String afterBirth(Calendar birth, int days) {
        Calendar date = (Calendar) birth.clone();
        date.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy. MM. dd (E)").format(date.getTime());
    }

    /**
     * The first point must sit exactly at x 0. The kilograms and the tolerance both go through
     * UnitUtils.convertWeightValue, since the chart may show another unit, and 0.01 is added as
     * slack for that conversion.
     */
    private static void assertWeightAtBirth(float kg, float toleranceKg, ILineDataSet line) {
        Entry first = line.getEntryForIndex(0);
        assertEquals(0, first.getX(), 0);
        assertEquals(line.getLabel(), UnitUtils.convertWeightValue(kg, "kg"), first.getY(),
                UnitUtils.convertWeightValue(toleranceKg, "kg") + 0.01f);
    }
}
