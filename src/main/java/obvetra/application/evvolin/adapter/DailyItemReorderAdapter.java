/*
 * Lists daily-item buttons, each showing its own icon and, when the adapter is built with
 * showTitle, its title text. Taps and long presses go to one optional listener. As in the pattern
 * adapter, setValue stores each row's button as the root view's tag, and the shared listener
 * fields pass that tag on. The static helper lets other code swap the icon of any inflated row
 * view that contains an item_img view. The list is kept by reference, so callers that reorder it
 * must notify the adapter themselves.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.DailyItemButtons;

public class DailyItemReorderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "DailyItemReorderAdapter";

    private Context mCtx;
    private List<DailyItemButtons.DailyItemButton> mList;
    /**
     * Fixed at construction; it decides for every row whether the title view is shown or hidden.
     */
    private boolean mShowTitle = true;
    /**
     * The row layout must contain both item_title and item_img, because the holder uses them
     * without null checks.
     */
    @LayoutRes private int mResIdOfLayout;

    private OnItemClickLIstener mOnItemClickLIstener;

    public interface OnItemClickLIstener {
        void onItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
        boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Works on any view whose tree holds an item_img view. When the view is missing, it only logs
     * and leaves the view untouched.
     */
    public static void setImageResourceOfItemImage(View view, int resId) {
        ImageView image = view.findViewById(R.id.item_img);
        if (image != null) {
            image.setImageResource(resId);
        } else {
            Log.e(TAG, "Can not find ImageView by R.id.item_image!");
        }
    }

    public DailyItemReorderAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> list, int resId, boolean showTitle) {
        mCtx = ctx;
        mResIdOfLayout = resId;
        mShowTitle = showTitle;
        mList = list;
    }

    public DailyItemReorderAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> list, boolean showTitle) {
        mCtx = ctx;
        mResIdOfLayout = R.layout.daily_item_main;
        mShowTitle = showTitle;
        mList = list;
    }

    public DailyItemButtons.DailyItemButton getItem(int index) {
        // Past-the-end indexes and a null list yield null. setValue logs in that case instead of
        // binding.
        if (mList != null && index < mList.size()) {
            return mList.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        DailyItemViewHolder viewHolder = (DailyItemViewHolder) holder;
        DailyItemButtons.DailyItemButton dailyItemButton = this.getItem(position);
        viewHolder.setValue(dailyItemButton, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(mResIdOfLayout, viewGroup, false);
        return new DailyItemViewHolder(view);
    }

    public class DailyItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        private TextView titleText;
        private ImageView image;

        public DailyItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText = rootView.findViewById(R.id.item_title);
            image = rootView.findViewById(R.id.item_img);
            rootView.setOnClickListener(mHolderClickListener);
            rootView.setOnLongClickListener((mHolderLongClickListener));
        }

        public void setValue(DailyItemButtons.DailyItemButton dailyItemButton, int i) {

            // A null button only logs, leaving the holder's tag, title and icon as they were.
            if ( dailyItemButton != null) {
                rootView.setTag(dailyItemButton);
                // Visibility is set on every bind, in both branches, so a recycled holder never
                // keeps the state from its previous row.
                if (mShowTitle) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(dailyItemButton.resTitle);
                } else {
                    titleText.setVisibility(View.GONE);
                }
                image.setImageResource(dailyItemButton.resIcon);
            } else {
                Log.e(TAG, "dailyItemButton is null!");
            }
        }
    }

    // we will set mHolderClickListener to individual rootView of each ViewHolder
    private View.OnClickListener mHolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ( mOnItemClickLIstener != null ) {
                mOnItemClickLIstener.onItemClick(view, (DailyItemButtons.DailyItemButton) view.getTag());
            }
        }
    };

    private View.OnLongClickListener mHolderLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemClickLIstener != null) {
                return mOnItemClickLIstener.onLongItemClick(v, (DailyItemButtons.DailyItemButton) v.getTag());
            }
            // With no listener, the long press is still consumed, so no ordinary click follows it.
            return true;
        }
    };

    public void setOnItemClickLIstener(OnItemClickLIstener mOnItemClickLIstener) {
        this.mOnItemClickLIstener = mOnItemClickLIstener;
    }
}
