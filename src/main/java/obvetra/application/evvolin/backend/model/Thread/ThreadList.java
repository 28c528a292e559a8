/*
 * Holds one entry of a thread listing: id, creation and update times, title, like and comment
 * counts, author id and nickname, content, images and a manner_photo flag. The constructor fills
 * every field at once, getters read them, and set refreshes the fields that can change from a
 * ThreadItem.
 */
package obvetra.application.evvolin.backend.model.Thread;

import java.io.Serializable;

import obvetra.application.evvolin.backend.model.Image;

public class ThreadList implements Serializable, Cloneable {
    protected String _id;
    protected double created_at;
    protected double updated_at;
    protected String title;
    protected int like_count;
    protected int comment_count;
    protected String user_oid;
    protected String nickname;
    protected String content;
    protected Image[] images;
    protected boolean manner_photo;

    public ThreadList(String _id, double created_at, double updated_at, String title, int like_count, int comment_count, String user_oid, String nickname, String content, Image[] images, boolean manner_photo) {
        this._id = _id;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.title = title;
        this.like_count = like_count;
        this.comment_count = comment_count;
        this.user_oid = user_oid;
        this.nickname = nickname;
        this.content = content;
        this.images = images;
        this.manner_photo = manner_photo;
    }

    public int getComment_count() {
        return comment_count;
    }

    public String getContent() {
        return content;
    }

    public double getCreated_at() {
        return created_at;
    }

    public Image[] getImages() {
        return images;
    }

    public int getLike_count() {
        return like_count;
    }

    public boolean getManner_photo() {
        return manner_photo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTitle() {
        return title;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public String getUser_oid() {
        return user_oid;
    }

    public String get_id() {
        return _id;
    }

    /**
     * Copies the update time, title, counts, content, images and flag from t and keeps _id,
     * created_at, user_oid and nickname. Nothing checks that t is the same thread, and the images
     * array reference is shared with what t returns, not copied.
     */
    public void set(ThreadItem t) {
        this.updated_at = t.getUpdated_at();
        this.title = t.getTitle();
        this.like_count = t.getLike_count();
        this.comment_count = t.getComment_count();
        this.content = t.getContent();
        this.images = t.getImages();
        this.manner_photo = t.getManner_photo();
    }
}
