/*
 * Shows daily-item buttons as rows that each hold one image, and forwards taps and long presses to
 * one optional listener. PatternHelper picks each row's image from the adapter's current pattern
 * type and the row's button id. The list is kept by reference, so changes to it appear only after
 * the caller notifies the adapter. In setValue, each holder stores its row's button as the root
 * view's tag. The two shared listener fields read that tag back to tell the listener which button
 * was touched.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;

public class DailyItemPatternAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "DailItemPatternAdapter";

    private Context mCtx;
    private List<DailyItemButtons.DailyItemButton> mList;
    /**
     * Passed to PatternHelper on every bind. A new value affects only rows bound after it is set;
     * rows already on screen keep their images until they are rebound.
     */
    private int mCurrentPatternType;
    private PatternHelper mPatternHelper;
    /**
     * The layout inflated for every row. It must contain a view with id item_img, because the
     * holder uses it without a null check.
     */
    @LayoutRes private int mResIdOfLayout;

    private OnItemClickLIstener mOnItemClickLIstener;

    public interface OnItemClickLIstener {
        void onItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
        boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every row is inflated from mResIdOfLayout.
        return 0;
    }

    public int getCurrentPatternType() {
        return mCurrentPatternType;
    }

    public DailyItemPatternAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> list) {
        mCtx = ctx;
        mPatternHelper = PatternHelper.getInstance(ctx);
        mResIdOfLayout = R.layout.daily_item_main;
        mList = list;
    }

    public DailyItemPatternAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> list, int resId) {
        mCtx = ctx;
        mPatternHelper = PatternHelper.getInstance(ctx);
        mResIdOfLayout = resId;
        mList = list;
    }

    public DailyItemButtons.DailyItemButton getItem(int index) {
        // An index at or past the end, or a null list, yields null. setValue then handles the row
        // as button id -1 with a null tag.
        if (mList != null && index < mList.size()) {
            return mList.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list, not an error.
        return mList == null ? 0 : mList.size();
    }

    public List<DailyItemButtons.DailyItemButton> getList() { return mList; }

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

    public void setCurrentPatternType(int value) {
        mCurrentPatternType = value;
    }

    public class DailyItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        private ImageView image;

        public DailyItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image = rootView.findViewById(R.id.item_img);
            // Every holder shares the same two listener objects; the row is told apart only by the
            // tag set in setValue.
            rootView.setOnClickListener(mHolderClickListener);
            rootView.setOnLongClickListener(mHolderLongClickListener);
        }

        public void setValue(DailyItemButtons.DailyItemButton dailyItemButton, int i) {
            // -1 stands for "no button": PatternHelper is asked for id -1, and the tag becomes
            // null, so click callbacks for this row receive a null button.
            int buttonId = -1;

            if ( dailyItemButton != null) {
                buttonId = dailyItemButton.buttonId;
            }
            rootView.setTag(dailyItemButton);
            image.setImageResource(mPatternHelper.getToggleResId(mCurrentPatternType, buttonId));
            // Only the link special button is tinted, and only while its pattern is enabled. The
            // else branch clears the filter because holders are recycled; without it, a blue tint
            // from an earlier link row would stay on whatever button the holder shows next.
            if (buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_LINK &&
                mPatternHelper.isEnabledByButtonId(mCurrentPatternType, buttonId)) {
                image.setColorFilter(ContextCompat.getColor(image.getContext(), R.color.primaryBlue));
            } else {
                image.setColorFilter(null);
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
        public boolean onLongClick(View view) {
            if ( mOnItemClickLIstener != null ) {
                return mOnItemClickLIstener.onLongItemClick(view, (DailyItemButtons.DailyItemButton) view.getTag());
            }
            // With no listener, the long press is still reported as handled, so Android does not
            // go on to fire the ordinary click for the same touch.
            return true;
        }
    };

    public void setOnItemClickLIstener(OnItemClickLIstener mOnItemClickLIstener) {
        this.mOnItemClickLIstener = mOnItemClickLIstener;
    }
}
