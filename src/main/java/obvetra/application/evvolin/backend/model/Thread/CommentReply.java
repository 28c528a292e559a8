package obvetra.application.evvolin.backend.model.Thread;

/**
 * A reply to a comment; it has the comment's fields, with parent_oid naming the comment.
 */
public class CommentReply extends CommentItem {
}
