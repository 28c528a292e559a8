package obvetra.application.evvolin.backend.model.Thread;

/**
 * A board tag. Default tags are the ones shown before the user picks any; acl_desc says who may
 * write under the tag.
 */
public class Tag {
    protected String _id;
    protected String name;
    protected boolean is_default;
    protected String acl_desc;
    protected int thread_count;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return is_default;
    }

    public String getAcl_desc() {
        return acl_desc;
    }

    public int getThread_count() {
        return thread_count;
    }

    /**
     * One of the user's own lists (threads written, commented on or liked); its _id is sent as the
     * mine_type of a thread list request.
     */
    public static class MyTag extends Tag {
        public MyTag(String _id, String name, int thread_count) {
            this._id = _id;
            this.name = name;
            this.thread_count = thread_count;
        }
    }
}
