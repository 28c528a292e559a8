package obvetra.application.evvolin.ui.DailyItemEditor;

/**
 * An editor view that follows the record's times when another view changes them. The first
 * argument says what was changed (TimeChangedHelper.TYPE_*); a view skips a change of its own kind.
 */
public interface TimeChangedReceiver {

    void onStartTimeChanged(int timeChangedType, long startMillis);

    void onEndTimeChanged(int timeChangedType, long endMillis);

    void onSpentTimeChanged(int timeChangedType, int spentTime);

    /**
     * For records with two sides: the position and the minutes of the first and second side.
     */
    void onSpentTimeChanged(int timeChangedType, String position, int spentTime, int spentTime2);
}
