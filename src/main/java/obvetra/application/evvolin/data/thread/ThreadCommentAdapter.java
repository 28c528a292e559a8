/*
 * Shows thread comments and their replies in a RecyclerView, always followed by one footer row
 * that holds a loading spinner or an end-of-list text. A read-only constructor disables row
 * clicks, the context menu button and the footer; the other constructors enable them and forward
 * menu actions to a listener. appendData places each new reply after the existing replies of its
 * parent, and getReplyList reads such a block back, so both rely on replies sitting directly after
 * their top-level comment. A total count above a set maximum hides the menu button and dims the
 * last comment row.
 */
package obvetra.application.evvolin.data.thread;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;

public class ThreadCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Marks no cap: isOverMax needs a maximum above zero, so -1 (or 0) never counts as over.
     */
    public static final int MAX_NOT_SETTING = -1;
    /**
     * Comments and replies share one layout; the two types differ only by depth.
     */
    private final int VIEW_TYPE_COMMENT = 0;
    private final int VIEW_TYPE_REPLY   = 1;
    private final int VIEW_TYPE_PROG    = 2;

    private ArrayList<CommentItem> mDataSet;
    private CommentContextMenu.OnCommentContextMenuListener contextMenuListener;
    /**
     * Controls whether the footer row is shown at all; mEndOfPages only picks between its spinner
     * and its text.
     */
    private boolean isShowEndOfPages;
    private boolean mEndOfPages;
    private int     mTotalCnt;
    private int     mMaxCnt = MAX_NOT_SETTING;
    /**
     * When true, the footer never shows the spinner, only blank space or the end text.
     */
    private boolean mNotUsingProgress;
    /**
     * True only in read-only mode: row clicks do nothing and the menu button stays hidden.
     */
    private boolean mIsNotActionOfList;


    /**
     * Read-only mode: the list is copied, the maximum is the initial size and the total stays 0,
     * so isOverMax is false until the counts are changed; the footer row exists but is hidden.
     */
    public ThreadCommentAdapter(@NonNull List<CommentItem> dataSet) {
        mDataSet = new ArrayList<>(dataSet);
        mMaxCnt = mDataSet.size();
        mNotUsingProgress = true;
        contextMenuListener = null;
        isShowEndOfPages = false;
        mIsNotActionOfList = true;
    }

    public ThreadCommentAdapter(List<CommentItem> dataSet, int totalCount, CommentContextMenu.OnCommentContextMenuListener contextMenuListener) {
        this(dataSet, totalCount, MAX_NOT_SETTING, false, contextMenuListener);
    }

    /**
     * A null list becomes an empty one. Lists of at most 500 items force the spinner off whatever
     * notUsingProgress says, e.g. 300 items never show it.
     */
    public ThreadCommentAdapter(List<CommentItem> dataSet, int totalCount, int maxCount, boolean notUsingProgress, CommentContextMenu.OnCommentContextMenuListener contextMenuListener) {
        if(dataSet != null) {
            mDataSet = new ArrayList<>(dataSet);
        } else {
            mDataSet = new ArrayList<>();
        }
        mTotalCnt = totalCount;
        mMaxCnt = maxCount;
        mNotUsingProgress = notUsingProgress;
        if(mDataSet.size() <= 500) {
            mNotUsingProgress = true;
        }

        this.contextMenuListener = contextMenuListener;
        isShowEndOfPages = true;
        mIsNotActionOfList = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == VIEW_TYPE_COMMENT || viewType == VIEW_TYPE_REPLY) {
            holder = getItemViewHoler(parent);
        } else if(viewType == VIEW_TYPE_PROG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_progress, parent, false);
            holder = new ProgressViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ThreadCommentAdapter.ItemViewHolder) {
            onItemViewBind((ItemViewHolder) holder, position);
        } else if(holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.mProgress.setIndeterminate(true);
            if(mEndOfPages) {
                progressViewHolder.setEndOfListTextVisible(true);
            } else {
                progressViewHolder.setEndOfListTextVisible(false);
            }

            progressViewHolder.setShow(isShowEndOfPages);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, present even when there are no comments, at position equal
        // to the data size.
        return mDataSet.size()  + 1;
    }
    @Override
    public int getItemViewType(int position) {
        int itemViewType = VIEW_TYPE_COMMENT;

        if(position < mDataSet.size()) {
            // Depth 1 or less is a top-level comment; anything deeper is a reply.
            if(getItem(position).getDepth() <= 1) {
                itemViewType = VIEW_TYPE_COMMENT;
            } else {
                itemViewType = VIEW_TYPE_REPLY;
            }
        } else {
            itemViewType = VIEW_TYPE_PROG;
        }
        return itemViewType;
    }

    /**
     * Unlike addData, setDataSet, setEndOfPages and clearData, this refreshes the view; after
     * those calls the caller must notify the adapter.
     */
    public void setCommentTotalCount(int totalCnt) {
        mTotalCnt = totalCnt;
        notifyDataSetChanged();
    }
    public int getDataCount() {
        return mDataSet.size();
    }
    /**
     * Returns the live list, so changes made through it alter what the adapter shows.
     */
    public ArrayList<CommentItem> getDataSet() { return  mDataSet; }
    public void setContextMenuListener(CommentContextMenu.OnCommentContextMenuListener listener) {
        contextMenuListener = listener;
    }
    public void addData(List<CommentItem> newItems) {
        mDataSet.addAll(newItems);
    }
    /**
     * Keeps the given list itself rather than a copy, and resets the end-of-pages flag for a new
     * load. The 500-item rule matches the constructor.
     */
    public void setDataSet(ArrayList<CommentItem> dataset, boolean notUsingProgress) {
        mDataSet = dataset;
        mEndOfPages = false;

        if(dataset.size() <= 500) {
            mNotUsingProgress = true;
        } else {
            mNotUsingProgress = notUsingProgress;
        }
    }

    public void setMaxCount(int maxCnt) {
        mMaxCnt = maxCnt;
        notifyDataSetChanged();
    }

    /**
     * With maximum 10: total 11 is over; total 10 is over only when compareEquals is true; total 9
     * never is.
     */
    public boolean isOverMax(boolean compareEquals) {
        return( (mMaxCnt > 0) &&
                ((mTotalCnt > mMaxCnt) || (compareEquals && (mTotalCnt == mMaxCnt))));
    }

    public void setEndOfPages(boolean isEndOfPages) {
        mEndOfPages = isEndOfPages;
    }
    /**
     * Items already in the list, as found by indexOf, are skipped. For a new reply the parent is
     * looked up by id; e.g. list [A, A1, A2, B] and new A3 with parent A: the scan passes A1 and
     * A2, which share A's id as parent, stops at B and inserts there, giving [A, A1, A2, A3, B].
     */
    public void appendData(List<CommentItem> list) {
        CommentItem newItem;

        for(int index = 0 ; index < list.size() ; index++) {

            newItem = list.get(index);
            if(mDataSet.indexOf(newItem) < 0) {
                // if item does not have parent, then just append
                int parentItem = mDataSet.indexOf(getItem(newItem.getParent_oid()));
                if (parentItem >= 0) {
                    // if item has parent, then find index of parent
                    boolean isInserted = false;
                    // The search starts just past the parent. If no
                    // differing parent oid is found, the item is appended at the end.
                    for (int i = parentItem+1 ; i < mDataSet.size(); i++) {
                        if (!newItem.getParent_oid().equals(mDataSet.get(i).getParent_oid())) {
                            mDataSet.add(i, newItem);
                            isInserted = true;
                            break;
                        }
                    }
                    if (!isInserted) {
                        mDataSet.add(newItem);
                    }
                } else {
                    mDataSet.add(newItem);
                }
            }
        }
    }
    public void showEndOfPage(boolean isShow) {
        isShowEndOfPages = isShow;
    }
    /**
     * Positions at or past the data size, such as the footer, give null.
     */
    public CommentItem getItem(int position) {
        if(position < mDataSet.size()) {
            return mDataSet.get(position);
        } else {
            return null;
        }
    }
    /**
     * Linear scan; the first item whose id matches wins, and null means no match.
     */
    public CommentItem getItem(String oid) {
        for(CommentItem item : mDataSet) {
            if(item.get_id().equals(oid)) {
                return item;
            }
        }
        return null;
    }
    /**
     * Every item with the id is updated in place through its own setItem, then the whole list is
     * redrawn.
     */
    public void setItem(String oid, CommentItem newItem) {
        for(CommentItem item : mDataSet) {
            if(item.get_id().equals(oid)) {
                item.setItem(newItem);
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the top-level comment followed by its contiguous replies. For a reply, the list is
     * walked backward from the reply to the depth-1 item whose id is the reply's parent oid; the
     * forward scan then starts right after that parent and stops at the first row that is not one
     * of its replies. If headItem is not in the list, or no parent is found, only headItem is
     * returned.
     */
    public List<CommentItem> getReplyList(CommentItem headItem) {
        List<CommentItem> matchingItemList = new ArrayList<>();
        CommentItem aItem;
        CommentItem replyItem;
        CommentItem parentItem = null;
        int matchIdx = 0;

        if(!TextUtils.isEmpty(headItem.getParent_oid())&& (headItem.getDepth() > 1)) {
            // When the parent is found, matchIdx is left at its index and becomes the start of the
            // forward scan.
            for(matchIdx = mDataSet.indexOf(headItem) ; matchIdx >= 0 ; matchIdx--) {
                aItem = mDataSet.get(matchIdx);
                if((aItem.getDepth() == 1) && (headItem.getParent_oid().equals(aItem.get_id()))) {
                    parentItem = aItem;
                    break;
                }
            }
        } else {
            matchIdx = mDataSet.indexOf(headItem);
            parentItem = headItem;
        }

        if(parentItem != null) {
            matchingItemList.add(parentItem);
            for (int index = matchIdx+1; index < mDataSet.size(); index++) {
                aItem = mDataSet.get(index);
                if((aItem.getDepth() > 1) && parentItem.get_id().equals(aItem.getParent_oid())) {
                    replyItem = mDataSet.get(index);
                    matchingItemList.add(replyItem);
                } else {
                    break;
                }
            }
        } else {
            matchingItemList.add(headItem);
        }

        return matchingItemList;
    }
    public void clearData() {
        if(mDataSet != null) {
            mDataSet.clear();
            mEndOfPages = false;
        }
    }

    public RecyclerView.ViewHolder getItemViewHoler(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.list_comment, parent, false);

        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    /**
     * Only status 0 counts as a normal comment; others cannot open the menu from a row click.
     */
    private boolean isValidStatus(int status) {
        boolean isValid = false;

        isValid = (status == 0);
        return isValid;
    }

    public void onItemViewBind(ItemViewHolder holder, int position) {
        CommentItem item = getItem(position);

        holder.setValue(item, position);
    }

    /**
     * Statuses 10, 20 and 30 replace the content with a fixed resource string; any other status
     * shows the content as it is.
     */
    private String getStatusText(Context context, int status, String content) {
        String statusText = content;
        switch (status) {
            case 10:
                statusText = context.getString(R.string.thread_comment_status_deleted);
                break;
            case 20:
                statusText = context.getString(R.string.thread_comment_status_blocked_by_user);
                break;
            case 30:
                statusText = context.getString(R.string.thread_comment_status_blocked_by_manager);
                break;
            default:
                break;
        }
        return statusText;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView ivReply;
        public TextView tvNickname;
        public TextView tvContent;
        public TextView  tvTime;
        public ImageButton ibContextMenu;
        public View dimView;

        boolean isMine = false;

        public ItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            ivReply = (ImageView)itemView.findViewById(R.id.ivReply);
            tvNickname = (TextView)itemView.findViewById(R.id.tvNick);
            tvTime = (TextView)itemView.findViewById(R.id.tvTime);
            tvContent = (TextView)itemView.findViewById(R.id.tvComment);
            ibContextMenu = (ImageButton)itemView.findViewById(R.id.ibContextMenu);
            dimView = itemView.findViewById(R.id.blurLayout);
        }

        public void setValue(final CommentItem item, final int position) {
            // isMine drives both the highlighted background and, with admin rights, whether the
            // menu offers owner actions.
            isMine = User.isMyId(item.getUser_oid());

            ivReply.setVisibility((item.getDepth() > 1) ? View.VISIBLE : View.GONE);
            rootView.setBackgroundResource(isMine ? R.color.blueBGAlpha50 : R.color.white);

            tvNickname.setText(item.getNickname());
            // created_at is multiplied by 1000 and truncated to a long millisecond value, e.g. 1.5
            // becomes 1500.
            tvTime.setText(Util.getDateDifferFromUtcDate(rootView.getContext(), (long)(item.getCreated_at() * 1000.0), false));
            // Normal comments use dark text; deleted or blocked ones use light grey.
            tvContent.setTextColor(tvContent.getContext().getResources().getColor((item.getStatus() == 0) ?  R.color.textBlack :  R.color.textLightGrey));
            tvContent.setText(getStatusText(rootView.getContext(), item.getStatus(), item.getContent()));

            // A row tap opens the menu anchored at the row's menu button, but only in interactive
            // mode and for status 0.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!mIsNotActionOfList) {
                        if (isValidStatus(item.getStatus())) {
                            CommentContextMenuManager.getInstance().toggleContextMenuFromView(ibContextMenu, (isMine || Util.isAdmin()), !TextUtils.isEmpty(item.getParent_oid()), isValidStatus(item.getStatus()), item, contextMenuListener);
                        }
                    }
                }
            });

            // INVISIBLE keeps the button's space in the layout, so rows stay aligned whether or
            // not the menu is offered.
            if((mIsNotActionOfList) || (isOverMax(false)) || ((!isMine) && (!Util.isAdmin()))) {
                ibContextMenu.setVisibility(View.INVISIBLE);
            } else {
                ibContextMenu.setVisibility(View.VISIBLE);
                ibContextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentContextMenuManager.getInstance().toggleContextMenuFromView(v, (isMine || Util.isAdmin()), !TextUtils.isEmpty(item.getParent_oid()), isValidStatus(item.getStatus()), item, contextMenuListener);
                    }
                });
            }

            // Only the last data row is dimmed, and only while the total is strictly over the
            // maximum.
            if((position == mDataSet.size() - 1) && (isOverMax(false))) {
                dimView.setVisibility(View.VISIBLE);
            } else {
                dimView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Footer row; what it shows depends on the adapter's flags read at bind time.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ProgressBar mProgress;
        public TextView mFooter;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            mProgress = (ProgressBar) itemView.findViewById(R.id.loading);
            mFooter = (TextView) itemView.findViewById(R.id.end_of_list);
            mFooter.setText("");
        }

        /**
         * true shows the end text and hides the spinner; false hides the text and shows the
         * spinner unless mNotUsingProgress is set.
         */
        public void setEndOfListTextVisible(boolean isEndOfPages) {
            if(isEndOfPages) {
                mProgress.setVisibility(View.GONE);
                mFooter.setVisibility(View.VISIBLE);
            } else {
                if((!mNotUsingProgress)) {
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    mProgress.setVisibility(View.GONE);
                }
                mFooter.setVisibility(View.GONE);
            }
        }

        /**
         * GONE collapses the footer so it takes no space when hidden.
         */
        public void setShow(boolean isShow) {
            View view = rootView;
            view.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

};
