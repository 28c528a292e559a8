/*
 * Feeds a list of galleries to a list view, with a synthetic "view all" row at position 0 and each
 * gallery at position p mapped to list index p - 1. setData() takes a snapshot of each Gallery
 * (name, path, image count, copied cover) into a SimpleGallery and refreshes the list. getView()
 * inflates rows or reuses them through a ViewHolder kept in the view's tag, and loads covers with
 * Glide. lastSelected holds the checked row's position, and setSelectIndex() changes it and
 * redraws.
 */
package evvolin.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.Gallery;
import evvolin.imagepicker.model.ImageFile;
import evvolin.imagepicker.utils.ImageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Replaced as a whole by setData() rather than changed in place; it starts empty, so
     * getCount() is 1 before any data arrives.
     */
    private List<SimpleGallery> mSimpleGalleryList = new ArrayList<>();
    /**
     * An adapter position, where 0 is the view-all row, not an index into mSimpleGalleryList.
     */
    int lastSelected = 0;

    /**
     * Keeps only what a row shows; count is the image total taken when setData() ran, not a live
     * size.
     */
    private static class SimpleGallery {
        int count;
        ImageFile cover;
        String name;
        String path;

        private SimpleGallery() {
        }
    }

    public GalleryAdapter(Context context) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sums the per-gallery counts; for galleries of 3 and 5 images the view-all row shows 8.
     */
    private int getTotalImageSize() {
        int total = 0;
        List<SimpleGallery> list = this.mSimpleGalleryList;
        if (list != null) {
            for (SimpleGallery simpleGallery : list) {
                total += simpleGallery.count;
            }
        }
        return total;
    }

    // Position 0 is the "view all" entry; galleries follow from position 1
    @Override
    public int getCount() {
        return this.mSimpleGalleryList.size() + 1;
    }

    @Override
    public SimpleGallery getItem(int position) {
        // The view-all row has no item; position 2 returns the gallery at index 1.
        if (position == 0) {
            return null;
        }
        return this.mSimpleGalleryList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemPath(int position) {
        // Null for the view-all row, so callers must handle position 0 themselves.
        if (position == 0) {
            return null;
        }
        return this.mSimpleGalleryList.get(position - 1).path;
    }

    public String getItemTitle(int position) {
        if (position == 0) {
            return null;
        }
        return this.mSimpleGalleryList.get(position - 1).name;
    }

    public int getSelectIndex() {
        return this.lastSelected;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A freshly inflated view gets its holder stored in its tag by the ViewHolder constructor;
        // a reused view gets its holder back from that tag.
        if (view == null) {
            view = this.mInflater.inflate(R.layout.list_item_gallery, viewGroup, false);
            viewHolder = new ViewHolder(view);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (viewHolder != null) {
            if (position == 0) {
                viewHolder.name.setText(R.string.view_all);
                viewHolder.count.setText(String.format(Locale.getDefault(), "%d", getTotalImageSize()));
                // The view-all row borrows the first gallery's cover, and an image is loaded only
                // when at least one gallery exists.
                if (this.mSimpleGalleryList.size() > 0) {
                    SimpleGallery simpleGallery = this.mSimpleGalleryList.get(0);
                    if (simpleGallery == null || simpleGallery.cover == null) {
                        Glide.with(this.mContext).load(R.drawable.ic_placeholder).placeholder(R.drawable.ic_placeholder).into(viewHolder.source);
                    } else {
                        File file = new File(simpleGallery.cover.path);
                        // Keying the cache on the file's last-modified time makes Glide load a
                        // changed file at the same path again instead of reusing the old cached
                        // image.
                        Glide.with(this.mContext).load(file).signature(new ObjectKey(String.valueOf(file.lastModified()))).error(R.drawable.ic_placeholder).placeholder(R.drawable.ic_placeholder).into(viewHolder.source);
                    }
                }
            } else {
                viewHolder.set(getItem(position), position);
            }
            if (this.lastSelected == position) {
                // INVISIBLE, unlike GONE, means the check mark keeps its layout space when
                // hidden.
                viewHolder.selected.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selected.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    /**
     * Builds a new list with one entry per Gallery in input order; null or empty input leaves only
     * the view-all row, showing a count of 0. lastSelected is not reset here.
     */
    public void setData(List<Gallery> list) {
        ImageUtils.addLogForCrash("GalleryAdapter: setData() -->");
        this.mSimpleGalleryList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (Gallery gallery : list) {
                ImageFile coverCopy = null;
                SimpleGallery simpleGallery = new SimpleGallery();
                simpleGallery.name = gallery.name;
                simpleGallery.path = gallery.path;
                List<ImageFile> images = gallery.images;
                simpleGallery.count = images == null ? 0 : images.size();
                ImageFile cover = gallery.cover;
                if (cover != null) {
                    // The cover is copied through ImageFile's copy constructor rather than shared
                    // with the Gallery.
                    coverCopy = new ImageFile(cover);
                }
                simpleGallery.cover = coverCopy;
                this.mSimpleGalleryList.add(simpleGallery);
            }
        }
        notifyDataSetChanged();
        ImageUtils.addLogForCrash("GalleryAdapter: setData() <--");
    }

    public void setSelectIndex(int index) {
        // Skips the redraw when the same row is selected again.
        if (this.lastSelected == index) {
            return;
        }
        this.lastSelected = index;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView source;
        TextView name;
        TextView count;
        ImageView selected;

        ViewHolder(View view) {
            this.source = (ImageView) view.findViewById(R.id.source);
            this.name = (TextView) view.findViewById(R.id.name);
            this.count = (TextView) view.findViewById(R.id.count);
            this.selected = (ImageView) view.findViewById(R.id.checked);
            view.setTag(this);
        }

        void set(SimpleGallery simpleGallery, int position) {
            // A null gallery leaves the row's views as they already were.
            if (simpleGallery == null) {
                return;
            }
            this.name.setText(simpleGallery.name);
            // With no cover, the placeholder is shown instead.
            if (simpleGallery.cover != null) {
                File file = new File(simpleGallery.cover.path);
                Glide.with(GalleryAdapter.this.mContext).load(file).signature(new ObjectKey(String.valueOf(file.lastModified()))).error(R.drawable.ic_placeholder).placeholder(R.drawable.ic_placeholder).into(this.source);
            } else {
                Glide.with(GalleryAdapter.this.mContext).load(R.drawable.ic_placeholder).placeholder(R.drawable.ic_placeholder).into(this.source);
            }
            // Plain valueOf here, while the view-all row formats its total with the default
            // Locale.
            this.count.setText(String.valueOf(simpleGallery.count));
            if (GalleryAdapter.this.lastSelected == position) {
                this.selected.setVisibility(View.VISIBLE);
            } else {
                this.selected.setVisibility(View.INVISIBLE);
            }
        }
    }
}
