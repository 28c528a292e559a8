package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of threads for the given tags; next is the start index of the following page.
 */
public class ThreadListResult {
    private Tag[] tags;
    private ThreadList[] list;
    private int next;

    public ThreadList[] getList() {
        return list;
    }

    public int getNext() {
        return next;
    }

    public void setTags(Tag[] tags) {
        this.tags = tags;
    }

    public void setList(ThreadList[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}
