package obvetra.application.evvolin.backend.model;

import java.io.Serializable;

/**
 * An image stored on the backend, known by its id. The size types name the variants that
 * ImageApi.getImageUrlWithImageId can ask for.
 */
public class Image implements Serializable {
    public static final String SIZE_TYPE_ICON = "icon";
    public static final String SIZE_TYPE_SMALL = "small";
    public static final String SIZE_TYPE_MIDDLE = "middle";

    private String _id;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
