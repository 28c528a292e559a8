package obvetra.application.evvolin.model;

import android.text.TextUtils;

/**
 * An image shown in an editor: either a local file not yet uploaded, or an image already on the
 * server, known by its id. Two infos are equal when they name the same file or the same server
 * image.
 */
public class ImageInfo {
    private String localImagePath;
    private String serverImageId;

    public static ImageInfo newLocalImageInfo(String localImagePath) {
        ImageInfo info = new ImageInfo();
        info.localImagePath = localImagePath;
        return info;
    }

    public static ImageInfo newServerImageInfo(String serverImageId) {
        ImageInfo info = new ImageInfo();
        info.serverImageId = serverImageId;
        return info;
    }

    public boolean isLocalImage() {
        return !TextUtils.isEmpty(localImagePath);
    }

    public boolean isSeverImage() {
        return !TextUtils.isEmpty(serverImageId);
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    public String getServerImageId() {
        return serverImageId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageInfo)) {
            return false;
        }
        ImageInfo other = (ImageInfo) o;
        return TextUtils.equals(localImagePath, other.localImagePath)
                && TextUtils.equals(serverImageId, other.serverImageId);
    }

    @Override
    public int hashCode() {
        return (localImagePath == null ? 0 : localImagePath.hashCode()) * 31
                + (serverImageId == null ? 0 : serverImageId.hashCode());
    }
}
