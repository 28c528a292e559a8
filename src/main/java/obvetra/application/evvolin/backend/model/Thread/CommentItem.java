/*
 * Holds one thread comment: its id, text, author id and nickname, parent id, depth, status,
 * creation time and thread id. Getters and setters read and write each field, and setItem updates
 * an existing comment in place from another copy with the same id.
 */
package obvetra.application.evvolin.backend.model.Thread;

import java.io.Serializable;

public class CommentItem implements Serializable, Cloneable {
    private String _id;
    private String content;
    private String nickname;
    private String parent_oid;
    private int status;
    private double created_at;
    private String thread_oid;

    private int depth;
    private String user_oid;

    public String getContent() {
        return content;
    }
    public double getCreated_at() {
        return created_at;
    }
    public int getDepth() {
        return depth;
    }
    public String getNickname() {
        return nickname;
    }
    public String getParent_oid() {
        return parent_oid;
    }
    public int getStatus() {
        return status;
    }
    public String getThread_oid() {
        return thread_oid;
    }
    public String getUser_oid() {
        return user_oid;
    }
    public String get_id() {
        return _id;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public void setCreated_at(double created_at) {
        this.created_at = created_at;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }
    /**
     * Copies every field except _id from c, and only when both ids are equal; with a different id
     * this comment stays as it was. This comment's _id and c must both be non-null, or the equals
     * call throws NullPointerException.
     */
    public void setItem(CommentItem c) {
        if ( !_id.equals(c.get_id()) ) {
            return;
        }
        content = c.getContent();
        user_oid = c.getUser_oid();
        nickname = c.getNickname();
        depth = c.getDepth();
        status = c.getStatus();
        parent_oid = c.getParent_oid();
        created_at = c.getCreated_at();
        thread_oid = c.getThread_oid();
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public void setParent_oid(String parent_oid) {
        this.parent_oid = parent_oid;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setThread_oid(String thread_oid) {
        this.thread_oid = thread_oid;
    }
    public void setUser_oid(String user_oid) {
        this.user_oid = user_oid;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
}
