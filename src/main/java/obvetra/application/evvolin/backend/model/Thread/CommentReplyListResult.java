package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of replies to a comment; next is the start index of the following page.
 */
public class CommentReplyListResult {
    private CommentReply[] list;
    private int next;

    public void setList(CommentReply[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}
