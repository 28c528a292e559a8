package obvetra.application.evvolin.data.thread;

/**
 * Told by the thread list holder (ThreadListViewContract) that its list has changed.
 */
public interface ThreadListChangeObserver {
    void notifyChanged();
}
