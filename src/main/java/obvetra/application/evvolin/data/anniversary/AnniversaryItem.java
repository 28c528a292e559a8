package obvetra.application.evvolin.data.anniversary;

/**
 * One remarkable day of the baby's life, filled by AnniversaryHelper.
 */
public class AnniversaryItem {
    // days since birth, in the UI numbering
    public int days;
    public String date;
    public long millis;
    public String title;
}
