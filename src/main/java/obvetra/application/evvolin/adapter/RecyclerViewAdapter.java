/*
 * Base for paged lists that show favourites first, then the loaded data items, then one trailing
 * footer. The footer is either a loading spinner or an end-of-list text. Subclasses build item
 * holders through getItemViewHoler and bind them through onItemViewBind. Callers append each
 * fetched page with addData, which sets the end-of-pages flag once a short page arrives; clearData
 * starts over. Both lists must stay non-null, because the item count and view types read their
 * sizes on every layout.
 */
package obvetra.application.evvolin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;

public abstract class RecyclerViewAdapter <T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<T> mDataSet;
    private ArrayList<T> mFavoriteDataSet;
    /**
     * Page size used by addData to decide whether the last page has arrived.
     */
    private int mItemPerPage;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_PROG = 1;
    private final int VIEW_TYPE_FAVORITE = 2;
    /**
     * When true, the footer shows the end-of-list text instead of the spinner.
     */
    private boolean mEndOfPages;

    public RecyclerViewAdapter(List<T> data, int itemPerPage) {
        if (data != null) {
            // The incoming list is copied, so later changes to the caller's list do not reach the
            // adapter.
            mDataSet = new ArrayList<>(data);
        } else {
            mDataSet = new ArrayList<>();
        }
        mFavoriteDataSet = new ArrayList<>();
        mItemPerPage = itemPerPage;
    }

    public abstract void onItemViewBind(RecyclerView.ViewHolder holder, int position);
    public abstract RecyclerView.ViewHolder getItemViewHoler(ViewGroup parent);

    public ArrayList<T> getDataSet() { return mDataSet; }
    public ArrayList<T> getFavoriteDataSet() { return mFavoriteDataSet; }

    /**
     * Resets the end flag so the footer shows the spinner again for a fresh load. Favourites are
     * left as they are.
     */
    public void clearData() {
        if ( mDataSet != null ) {
            mDataSet.clear();
            mEndOfPages=false;
        }
    }

    /**
     * A batch shorter than a page is the last one. data must not be null.
     */
    public void addData(List<T> data) {
        // With a page size of 20, a batch of 12 marks the end. A batch of exactly 20 does not, so
        // one more fetch is needed; that fetch returns 0 and then sets the flag.
        if ( mDataSet != null ) {
            mDataSet.addAll(data);
            if (data.size() < mItemPerPage) {
                mEndOfPages = true;
            }
        }
    }

    public void addFavoriteData(T data) {
        if ( mFavoriteDataSet != null ) {
            mFavoriteDataSet.add(data);
        }
    }

    public abstract void removeFavoriteData(T data);

    public void setEndOfPages(boolean endOfPages) {
        mEndOfPages = endOfPages;
    }

    public boolean isEndOfPages() {
        return mEndOfPages;
    }

    /**
     * Stores the given list itself rather than a copy. It must not be null, since getItemCount
     * reads its size.
     */
    public void setDataSet(ArrayList<T> dataSet) {
        mDataSet = dataSet;
    }

    public void setFavoriteDataSet(ArrayList<T> dataSet) {
        mFavoriteDataSet = dataSet;
    }

    @Override
    public int getItemViewType(int position) {
        // Favourites take the first positions, data items follow, and the final position is the
        // footer. With 2 favourites and 3 items, positions 0-1 are favourite, 2-4 are item, and 5
        // is the footer.
        return position<mFavoriteDataSet.size() ? VIEW_TYPE_FAVORITE :
                ((position < mDataSet.size()+mFavoriteDataSet.size()) ? VIEW_TYPE_ITEM : VIEW_TYPE_PROG);
    }

    @Override
    public int getItemCount() {
        // we add favorite dataset count, so that the EndOfList view will be displayed
        return mDataSet.size() + mFavoriteDataSet.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Only holders that extend ItemViewHolder are bound. They receive the raw adapter
        // position, which counts favourites first, so a subclass must map that position to the
        // right list itself.
        if (holder instanceof RecyclerViewAdapter.ItemViewHolder) {
            onItemViewBind(holder, position);
        } else if (holder instanceof RecyclerViewAdapter.ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (RecyclerViewAdapter.ProgressViewHolder) holder;
            // The footer state is set on each bind, so a recycled footer follows the current end
            // flag.
            progressViewHolder.mProgress.setIndeterminate(true);
            if (mEndOfPages) {
                progressViewHolder.setEndOfListTextVisible(true);
            } else {
                progressViewHolder.setEndOfListTextVisible(false);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Favourite and ordinary rows share the same holder factory; a subclass tells them apart
        // by position.
        if (viewType == VIEW_TYPE_ITEM || viewType == VIEW_TYPE_FAVORITE) {
            viewHolder = getItemViewHoler(parent);
        } else if (viewType == VIEW_TYPE_PROG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar mProgress;
        public TextView mEndOfList;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            mProgress = (ProgressBar) itemView.findViewById(R.id.loading);
            mEndOfList = (TextView) itemView.findViewById(R.id.end_of_list);
        }

        public void setEndOfListTextVisible(boolean visible) {
            // The spinner and the end text are never both visible: one is hidden whenever the
            // other is shown.
            if (visible) {
                mProgress.setVisibility(View.GONE);
                mEndOfList.setVisibility(View.VISIBLE);
            } else {
                mProgress.setVisibility(View.VISIBLE);
                mEndOfList.setVisibility(View.GONE);
            }
        }
    }
}
