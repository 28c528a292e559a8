/*
 * Pairs a thread with its comment page. Both are set once in the constructor and returned as the
 * same objects.
 */
package obvetra.application.evvolin.backend.model.Thread;

/**
 * A thread together with the first page of its comments.
 */
public class ThreadItemResult {
    private ThreadItem threadDetail;
    private CommentListResult commentListResult;

    /**
     * Neither argument is checked, so either may be null.
     */
    public ThreadItemResult(ThreadItem threadDetail, CommentListResult commentListResult) {
        this.threadDetail = threadDetail;
        this.commentListResult = commentListResult;
    }

    public ThreadItem getThreadDetail() {
        return threadDetail;
    }

    public CommentListResult getCommentListResult() {
        return commentListResult;
    }
}
