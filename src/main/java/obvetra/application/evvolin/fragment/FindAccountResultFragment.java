/*
 * Shows the result of an account lookup: a message with the match count and, when matches exist, a
 * list with a header row followed by one row per found account. initData reads the list from the
 * fragment arguments. onCreateView falls back to the saved instance state if the list is still
 * null, then binds the views and calls setDataToView. setDataToView chooses between the not-found
 * text with a hidden list and the found text with a new adapter. Each row styles its type badge by
 * the account type string and shows the account value or a placeholder.
 */
package obvetra.application.evvolin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;

public class FindAccountResultFragment extends ProfileFragment {
    private static final String TAG = "FindAccountFragment";

    /**
     * Bundle key used both for the incoming arguments and for the saved instance state, so a
     * restored fragment reads the list the same way it first received it.
     */
    public static final String ARG_ACCOUNTS = "found_accounts";

    private View mMainContent;

    private InputMethodManager mImManager;

    private TextView mtvResult;

    /**
     * Null until loaded. After onCreateView it is never null, because a missing list is replaced
     * by an empty one.
     */
    private ArrayList<FindAccountResult> mFoundAccounts;

    private RecyclerView mRecyclerAccountView;

    private AccountAdapter mAccountAdapter;

    public FindAccountResultFragment() {
    }

    /**
     * Needs mtvResult and mRecyclerAccountView to be bound first, which is why onCreateView calls
     * it only after the findViewById calls. For example, with 3 accounts the found text is
     * formatted with 3, and the adapter shows 4 rows, the header plus 3 items.
     */
    private void setDataToView() {
        // The null test is kept, but after onCreateView an absent list arrives here as an empty
        // list and takes this not-found branch.
        if (mFoundAccounts == null || mFoundAccounts.size() <= 0) {
            mtvResult.setText(getString(R.string.tr_signIn_findAccountResult_notFoundDescription));
            mRecyclerAccountView.setVisibility(View.GONE);
            mAccountAdapter = null;
        } else {
            mtvResult.setText(getString(R.string.fm_signIn_findAccountResult_foundDescription, mFoundAccounts.size()));
            mRecyclerAccountView.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecyclerAccountView.setLayoutManager(layoutManager);
            mAccountAdapter = new AccountAdapter(mFoundAccounts);
            mRecyclerAccountView.setAdapter(mAccountAdapter);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        // If the arguments or the key are absent, mFoundAccounts is left unchanged, so
        // onCreateView can still restore it from saved state.
        if (getArguments() != null) {
            if (getArguments().getSerializable(ARG_ACCOUNTS) != null) {
                mFoundAccounts = (ArrayList<FindAccountResult>) getArguments().getSerializable(ARG_ACCOUNTS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state is consulted only when the arguments supplied nothing, so arguments take
        // priority over restored state.
        if (mFoundAccounts == null && savedInstanceState != null && savedInstanceState.containsKey(ARG_ACCOUNTS)) {
            mFoundAccounts = (ArrayList<FindAccountResult>) savedInstanceState.getSerializable(ARG_ACCOUNTS);
        }

        // Guarantees a non-null list, so onSaveInstanceState always stores a list and
        // setDataToView shows the not-found message instead of failing.
        if (mFoundAccounts == null) {
            mFoundAccounts = new ArrayList<>();
        }

        View view = inflater.inflate(R.layout.fragment_find_account_result, container, false);

        setupToolbar(view);
        setToolbarSetting();
        setHasOptionsMenu(false);

        mMainContent = view.findViewById(R.id.main_contents);
        mtvResult = (TextView)view.findViewById(R.id.tvFindResult);
        mRecyclerAccountView = (RecyclerView)view.findViewById(R.id.recyclerAccount);

        setDataToView();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list under the same key that onCreateView checks when restoring.
        outState.putSerializable(ARG_ACCOUNTS, mFoundAccounts);
    }

    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        setToolbarTitle(getString(R.string.tr_signIn_main_findAccount));
    }

    @Override
    public boolean onBack() {
        return false;
    }

    /**
     * Adds a header at adapter position 0, so every item position is shifted by one relative to
     * listData.
     */
    private class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;

        private ArrayList<FindAccountResult> listData;
        private Context mCtx;

        public AccountAdapter(ArrayList<FindAccountResult> list) {
            this.listData = list;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            mCtx = parent.getContext();

            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_find_account_header, parent, false);
                viewHolder = new HeaderViewHolder(view);

            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_find_account, parent, false);
                viewHolder = new ItemViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        // One extra row for the header at position 0
        @Override
        public int getItemCount() {
            return (listData == null) ? 0 : listData.size() + 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                // the header has nothing to bind
            } else {
                ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);
                // Removes the header offset, so position 1 maps to listData index 0 and the last
                // position maps to index size − 1.
                FindAccountResult findAccountResult = listData.get(position - 1);
                itemViewHolder.onBind(findAccountResult);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView tvAccountType;
            TextView tvEmail;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvAccountType = itemView.findViewById(R.id.tvAccountType);
                tvEmail = itemView.findViewById(R.id.tvEmail);
            }

            void onBind(FindAccountResult item) {
                // The type is compared case-sensitively against fixed strings, with the literal on
                // the left, so a null or unrecognised type falls through to the final branch
                // instead of throwing.
                if ("naver".equals(item.getType())) {
                    tvAccountType.setBackgroundResource(R.drawable.button_naver_notclickable);
                    tvAccountType.setTextColor(getResources().getColor(R.color.whiteFixed));
                } else if ("facebook".equals(item.getType())) {
                    tvAccountType.setBackgroundResource(R.drawable.button_facebook_notclickable);
                    tvAccountType.setTextColor(getResources().getColor(R.color.whiteFixed));
                } else if ("apple".equals(item.getType())) {
                    tvAccountType.setBackgroundResource(R.drawable.button_apple_notclickable);
                    tvAccountType.setTextColor(getResources().getColor(R.color.sign_in_with_apple_button_black));
                } else if ("google".equals(item.getType())) {
                    tvAccountType.setBackgroundResource(R.drawable.button_google_notclickable);
                    tvAccountType.setTextColor(getResources().getColor(R.color.sign_in_with_apple_button_black));
                } else {
                    tvAccountType.setBackgroundResource(R.drawable.button_email_notclickable);
                    tvAccountType.setTextColor(getResources().getColor(R.color.white));
                }
                // The badge text is the raw type string, so it is shown exactly as received rather
                // than as a localised label.
                tvAccountType.setText(item.getType());

                // TextUtils.isEmpty treats both null and "" as missing, and either case shows the
                // no-email placeholder string.
                if (TextUtils.isEmpty(item.getAccount())) {
                    tvEmail.setText(R.string.tr_signIn_findAccountResult_noAccountEmail);
                } else {
                    tvEmail.setText(item.getAccount());
                }
            }
        }
    }

}
