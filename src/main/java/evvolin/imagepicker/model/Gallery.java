package evvolin.imagepicker.model;

import java.util.List;

/**
 * A folder of images: its name and absolute path, the image shown for it and its images.
 */
public class Gallery {
    public String name;
    public String path;
    public ImageFile cover;
    public List<ImageFile> images;

    public Gallery(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
