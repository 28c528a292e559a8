/*
 * Holds a baby id, date, day number, locale, language and GrowthData together as one parameter
 * object, with a getter and a setter for each.
 */
package obvetra.application.evvolin.backend.model;

public class CreateGrowthParams {
    protected String baby_oid;
    protected String date;
    /**
     * A primitive int, so it can never be null; both constructors assign it.
     */
    protected int day;
    protected String locale;
    protected String lang;
    protected GrowthData growth;

    public CreateGrowthParams(String baby_oid, String date, int day, String locale, String lang, GrowthData growth) {
        this.baby_oid = baby_oid;
        this.date = date;
        this.day = day;
        this.locale = locale;
        this.lang = lang;
        this.growth = growth;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public GrowthData getGrowth() {
        return growth;
    }

    public String getLang() {
        return lang;
    }

    public String getLocale() {
        return locale;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setGrowth(GrowthData growth) {
        this.growth = growth;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Sets only baby_oid and day; date, locale, lang and growth stay null until their setters are
     * called.
     */
    public CreateGrowthParams(String baby_oid, int day) {
        this.baby_oid = baby_oid;
        this.day = day;
    }
}
