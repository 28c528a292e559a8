/*
 * Binds day sections to rows of an outer RecyclerView. Each row inflates a header and an inner
 * vertical list, and on every bind that list gets a new SearchRecordItemAdapter for that day's
 * records. getItemCount and onBindViewHolder both check for an empty list, so that together they
 * turn zero sections into one no-result row at position 0. The sections list is kept as passed in,
 * not copied.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.SearchRecordResultSection;

/**
 * Search results by day: each row is one section, its day title over the day's records, which
 * SearchRecordItemAdapter shows. With no section at all, a single row says that nothing was found.
 */
public class SearchRecordSectionAdapter extends RecyclerView.Adapter<SearchRecordSectionAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<SearchRecordResultSection> mSections;

    public SearchRecordSectionAdapter(Context context, ArrayList<SearchRecordResultSection> sections) {
        mContext = context;
        // A null argument becomes an empty list, so the later isEmpty checks never meet null.
        mSections = (sections == null) ? new ArrayList<SearchRecordResultSection>() : sections;
    }

    @Override
    public int getItemCount() {
        // Zero sections still give one row for the no-result text; three sections give three rows.
        return mSections.isEmpty() ? 1 : mSections.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.records_search_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mSections.isEmpty()) {
            holder.tvHeader.setText(mContext.getString(R.string.records_search_no_result));
            // A recycled row may still hold a previous day's adapter, so it is cleared under the
            // no-result header.
            holder.list.setAdapter(null);
            return;
        }
        SearchRecordResultSection section = mSections.get(position);
        holder.tvHeader.setText(section.getTitle());
        // A new inner adapter is made on each bind, so a recycled row never shows the records of
        // the day it held before.
        holder.list.setAdapter(new SearchRecordItemAdapter(section.getAllItemsInSection()));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvHeader;
        final RecyclerView list;

        ViewHolder(View view) {
            super(view);
            tvHeader = view.findViewById(R.id.tvHeader);
            list = view.findViewById(R.id.records_section_list);
            // The layout manager is set once, when the holder is created, not on every bind.
            list.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // The outer list scrolls; each day's rows are laid out in full.
            list.setNestedScrollingEnabled(false);
        }
    }
}
