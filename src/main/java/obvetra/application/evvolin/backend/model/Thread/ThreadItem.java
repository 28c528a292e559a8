package obvetra.application.evvolin.backend.model.Thread;

/**
 * One thread in full: the list fields plus its tag ids and whether the user likes it.
 */
public class ThreadItem extends ThreadList {
    private String[] tags;
    private boolean like;

    public ThreadItem() {
        super(null, 0, 0, null, 0, 0, null, null, null, null, false);
    }

    public String[] getTags() {
        return tags;
    }

    public boolean getLike() {
        return like;
    }
}
