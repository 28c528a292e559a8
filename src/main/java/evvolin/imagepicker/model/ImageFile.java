package evvolin.imagepicker.model;

import androidx.annotation.NonNull;

/**
 * One image of the MediaStore: its file path, display name and the time it was added (seconds,
 * MediaStore.Images.Media.DATE_ADDED).
 */
public class ImageFile {
    public String path;
    public String name;
    public long create_time;

    public ImageFile(String path, String name, long createTime) {
        this.path = path;
        this.name = name;
        this.create_time = createTime;
    }

    public ImageFile(ImageFile other) {
        this(other.path, other.name, other.create_time);
    }

    @NonNull
    @Override
    public String toString() {
        return "ImageFile{path=" + path + ", name=" + name + ", create_time=" + create_time + "}";
    }
}
