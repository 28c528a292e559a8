package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of a thread's comments; next is the start index of the following page.
 */
public class CommentListResult {
    private CommentItem[] list;
    private int next;

    public CommentItem[] getList() {
        return list;
    }

    public int getNext() {
        return next;
    }

    public void setList(CommentItem[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}
