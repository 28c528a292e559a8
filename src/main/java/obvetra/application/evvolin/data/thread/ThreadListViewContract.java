package obvetra.application.evvolin.data.thread;

import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;

/**
 * What the thread fragments ask of the screen that hosts them: navigation between the list, detail
 * and edit views, the shared thread list with its observers, and the saved scroll position.
 */
public interface ThreadListViewContract {
    void startNewThread();

    void startDetailView(String id);

    void startEditView(ThreadItem item);

    void addList(ThreadList[] list);

    void notifyChanged();

    void removeItem(String id);

    int getIndex(String id);

    ThreadList getItem(String id);

    List<ThreadList> getAllList();

    void setItem(ThreadItem item);

    void clear();

    void registerObserver(ThreadListChangeObserver observer);

    void unregisterObserver(ThreadListChangeObserver observer);

    boolean isNeedUpdateList();

    void setNeedUpdateList(boolean isUpdate);

    int getScrollPosition();

    String getScrollPositionThreadId();

    void setScrollPosition(int scrollPosition);

    void setScrollPosition(String id);
}
