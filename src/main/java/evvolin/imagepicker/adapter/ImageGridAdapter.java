package evvolin.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.ImageFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs the image grid. Position 0 is the camera tile and the images follow from position 1. The
 * selection is kept as file paths in the order they were picked, so it survives a change of
 * folder.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * 0 or less means no limit.
     */
    private final int mMaxCount;
    private List<ImageFile> mImages = new ArrayList<>();
    private ArrayList<String> mSelectedList = new ArrayList<>();
    private boolean mShowSelectedAction = true;

    public ImageGridAdapter(Context context, int maxCount) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mMaxCount = maxCount;
    }

    @Override
    public int getCount() {
        return mImages.size() + 1;
    }

    /**
     * Null for the camera tile at position 0.
     */
    @Override
    public ImageFile getItem(int position) {
        if (position == 0) {
            return null;
        }
        return mImages.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A copy of the selected paths, in the order they were picked.
     */
    public ArrayList<String> getSelectedList() {
        return new ArrayList<>(mSelectedList);
    }

    /**
     * Shows the given images (none for null) with the given paths selected.
     */
    public void resetData(List<ImageFile> images, ArrayList<String> selectedList) {
        mImages = images == null ? new ArrayList<ImageFile>() : new ArrayList<>(images);
        mSelectedList = selectedList == null ? new ArrayList<String>() : new ArrayList<>(selectedList);
        notifyDataSetChanged();
    }

    /**
     * Toggles the image in the selection. A new pick beyond the max count is refused with a toast.
     */
    public void select(ImageFile imageFile) {
        if (mSelectedList.contains(imageFile.path)) {
            mSelectedList.remove(imageFile.path);
        } else if (mMaxCount > 0 && mSelectedList.size() >= mMaxCount) {
            Toast.makeText(mContext, mContext.getString(R.string.imagepicker_max_count_reached, mMaxCount), Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelectedList.add(imageFile.path);
        }
        notifyDataSetChanged();
    }

    /**
     * Whether the grid marks the selected images (multi mode). Single mode picks on tap instead.
     */
    public void setShowSelectedAction(boolean showSelectedAction) {
        mShowSelectedAction = showSelectedAction;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(R.layout.grid_item_image, viewGroup, false);
        }
        // Square tiles: the height follows the column width of the grid.
        if (viewGroup instanceof GridView && ((GridView) viewGroup).getColumnWidth() > 0) {
            int width = ((GridView) viewGroup).getColumnWidth();
            view.setLayoutParams(new AbsListView.LayoutParams(width, width));
        }
        ImageView image = view.findViewById(R.id.image);
        ImageView checked = view.findViewById(R.id.checked);

        ImageFile imageFile = getItem(position);
        if (imageFile == null) {
            Glide.with(mContext).clear(image);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.ic_camera_blue);
            image.setAlpha(1.0f);
            checked.setVisibility(View.GONE);
            return view;
        }

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File file = new File(imageFile.path);
        Glide.with(mContext).load(file).signature(new ObjectKey(String.valueOf(file.lastModified()))).error(R.drawable.ic_placeholder).placeholder(R.drawable.ic_placeholder).into(image);
        boolean isSelected = mSelectedList.contains(imageFile.path);
        checked.setVisibility(mShowSelectedAction && isSelected ? View.VISIBLE : View.GONE);
        image.setAlpha(mShowSelectedAction && isSelected ? 0.6f : 1.0f);
        return view;
    }
}
