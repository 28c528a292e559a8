package obvetra.application.evvolin.backend.model.Thread;

import java.util.List;

import obvetra.application.evvolin.backend.model.Image;

/**
 * A new or edited thread: title, content, the ids of its tags and its uploaded images.
 */
public class UploadThreadParams {
    private String title;
    private String content;
    private List<String> tags;
    private boolean manner_photo;
    private Image[] images;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setManner_photo(boolean manner_photo) {
        this.manner_photo = manner_photo;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }
}
