/*
 * Describes one month of a baby's data for export. The constructor takes the month of a start
 * instant, widens it to the first and last day of that month and clips the end at the current
 * time. It then stores the range either as second timestamps or as day offsets from birth,
 * depending on the export kind.
 */
package obvetra.application.evvolin.backend.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;

public class DataExportParams {

    /**
     * Each kind pairs a name prefix with a file extension; all three use .zip.
     */
    public static enum ExportDataType {
        ACTIVITY ("Activity_", ".zip"),
        STAT ("Stat_", ".zip"),
        DIARY ("Diary_", ".zip");;

        private String mPrefix;
        private String mExtension;
        ExportDataType(String prefix, String extension) { mPrefix = prefix; mExtension = extension; }
        public String getExtension() {
            return mExtension;
        }
        public String getPrefix() {
            return mPrefix;
        }
    }

    /**
     * Marked transient, so Java serialization, and any serializer that honours the modifier,
     * leaves it out; it chooses which range fields the constructor fills.
     */
    private transient ExportDataType exportDataType;
    private String  baby_oid;
    private String ym;
    private Integer start_days;
    private Integer end_days;
    private Double start_ts;
    private Double end_ts;
    private Integer birth_base_day;
    private String lang;
    private String timezone;

    /**
     * Delegates the range computation first, then records birth_base_day, which the four-argument
     * form leaves null.
     */
    public DataExportParams(ExportDataType exportDataType, String babyOid, long birthDayMillis, long rawStartDateMillis, int birthBaseDayForExport) {
        this(exportDataType, babyOid, birthDayMillis, rawStartDateMillis);
        this.birth_base_day = birthBaseDayForExport;
    }

    public ExportDataType getExportDataType() {
        return exportDataType;
    }

    public String getYm() {
        return ym;
    }

    public void setBirthBaseDay(int birthBaseDay) {
        this.birth_base_day = birthBaseDay;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTimezone(String zone) {
        this.timezone = zone;
    }

    public DataExportParams(ExportDataType exportDataType,
                            String baby_oid, long birthDayMillis, long rawStartDateMillis) {
        this.exportDataType = exportDataType;
        this.baby_oid = baby_oid;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // SimpleDateFormat uses the default time zone, so ym holds the local year and month of
        // rawStartDateMillis as six digits.
        this.ym = sdf.format(rawStartDateMillis);

        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTimeInMillis(rawStartDateMillis);
        // Moving to day 1 keeps the time of day from rawStartDateMillis;
        // getStartMillisFromDayMillis is then applied to that day's instant.
        startDateCal.set(Calendar.DAY_OF_MONTH, 1);
        startDateCal.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(startDateCal.getTimeInMillis()));

        Calendar endDateCal = Calendar.getInstance();
        endDateCal.setTimeInMillis(rawStartDateMillis);
        // getActualMaximum gives the real length of the month, so the end lands on day 28, 29, 30
        // or 31 as the month requires.
        endDateCal.set(Calendar.DAY_OF_MONTH, endDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDateCal.setTimeInMillis(EvvoLinUtils.getEndMillisFromDayMillis(endDateCal.getTimeInMillis()));

        // The range must not end in the future.
        long currentTimeStampMillis = System.currentTimeMillis();
        // Re-derives the end from the current instant, so the range stops on the current day
        // instead of the last day of the month.
        if (endDateCal.getTimeInMillis() > currentTimeStampMillis) {
            endDateCal.setTimeInMillis(currentTimeStampMillis);
            endDateCal.setTimeInMillis(EvvoLinUtils.getEndMillisFromDayMillis(endDateCal.getTimeInMillis()));
        }
        // Only one pair of range fields is set; the other pair stays null.
        switch (exportDataType) {
            case ACTIVITY:
            case STAT:
                double startMillisForRange = startDateCal.getTimeInMillis();
                // Dividing as a double keeps the milliseconds as a fraction: 1,500 ms becomes 1.5
                // seconds.
                this.start_ts = startMillisForRange / 1000.0;
                double endMillisForRange = endDateCal.getTimeInMillis();
                this.end_ts = endMillisForRange / 1000.0;
                break;
            case DIARY:
                // daysBetween counts the day offsets from birthDayMillis, and the results are
                // narrowed to int.
                this.start_days = (int) EvvoLinUtils.daysBetween(birthDayMillis, startDateCal.getTimeInMillis());
                this.end_days = (int) EvvoLinUtils.daysBetween(birthDayMillis, endDateCal.getTimeInMillis());
                break;
        }
    }
}
