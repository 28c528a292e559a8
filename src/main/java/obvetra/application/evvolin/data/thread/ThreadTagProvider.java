/*
 * Keeps two arrays of thread tags in one shared instance: the full set of available tags and a
 * second set called mine tags. Each set has a selected tag, stored only as its `get_id()` string.
 * Lookups resolve that id by a linear search over whichever array is held at the time of the call.
 * So if an array is replaced and the new one lacks the stored id, the current tag becomes null.
 * Only `getInstance` is synchronized; the setters and getters are not.
 */
package obvetra.application.evvolin.data.thread;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.Tag;

public class ThreadTagProvider {
    private static ThreadTagProvider sInstance;

    private Tag[] mAvailableTags;
    private String mCurrentTagId;

    private Tag[] mMineTags;
    private String mcurrentMineTagType;

    private ThreadTagProvider() {

    }

    public static synchronized ThreadTagProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadTagProvider();
        }

        return sInstance;
    }

    public void clear() {
        mAvailableTags = null;
        mCurrentTagId = null;
        mMineTags = null;
        mcurrentMineTagType = null;
    }

    public Tag[] getAvailableTags() {
        return mAvailableTags;
    }

    /**
     * When no mine tag was chosen, this falls back to the first element of the mine array, or null
     * if that array is null or empty. A stored id that no longer matches any mine tag also yields
     * null.
     */
    public Tag getCurrentMineTag() {
        if (TextUtils.isEmpty(mcurrentMineTagType)) {
            if (mMineTags != null && mMineTags.length > 0) {
                return mMineTags[0];
            }
        } else {
            return getMineTag(mcurrentMineTagType);
        }

        return null;
    }

    public Tag getCurrentTag() {
        if (TextUtils.isEmpty(mCurrentTagId)) {
            return null;
        } else {
            return getTag(mCurrentTagId);
        }
    }

    public List<String> getDefaultTags() {
        if (mAvailableTags == null) {
            return null;
        }

        List<String> tags = new ArrayList<>();

        for (Tag tag : mAvailableTags) {
            if (tag.isDefault()) {
                tags.add(tag.get_id());
            }
        }

        return tags;
    }

    /**
     * Returns the first tag whose id equals `type`, so duplicate ids resolve to the earliest
     * entry; a null array or no match returns null.
     */
    public Tag getMineTag(@NonNull String type) {
        if (mMineTags == null) {
            return null;
        }

        for (Tag tag : mMineTags) {
            if (type.equals(tag.get_id())) {
                return tag;
            }
        }

        return null;
    }

    public Tag[] getMineTags() {
        return mMineTags;
    }

    public Tag getTag(@NonNull String id) {
        if (mAvailableTags == null) {
            return null;
        }

        for (Tag tag : mAvailableTags) {
            if (id.equals(tag.get_id())) {
                return tag;
            }
        }

        return null;
    }

    public void setAvailableTags(Tag[] tags) {
        this.mAvailableTags = tags;
    }

    /**
     * Only the id is kept, not the tag object, so a later `setMineTags` changes which object
     * `getCurrentMineTag` returns for the same id.
     */
    public void setCurrentMineTag(@NonNull Tag tag) {
        this.mcurrentMineTagType = tag.get_id();
    }

    public void setCurrentTag(@NonNull Tag tag) {
        this.mCurrentTagId = tag.get_id();
    }

    public void setMineTags(Tag[] mineTags) {
        this.mMineTags = mineTags;
    }
}
