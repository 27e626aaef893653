/*
 * Puts header views before and footer views after the rows of an inner adapter. Headers take
 * positions 0..headers-1, the inner rows follow, then the footers; getRealPosition maps a position
 * of this adapter back to the inner one. Each header and footer gets its own view type.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header i gets view type 100000 + i and footer j gets 200000 + j, so the inner adapter's
     * types must stay outside these ranges.
     */
    public static final int BASE_ITEM_TYPE_HEADER = 100000;
    public static final int BASE_ITEM_TYPE_FOOTER = 200000;

    public final List<View> headerViews = new ArrayList<>();
    public final List<View> footerViews = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    public final RecyclerView.Adapter innerAdapter;

    @SuppressWarnings("rawtypes")
    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
    }

    public void addFooterView(View view) {
        footerViews.add(view);
    }

    public boolean hasHeaderView(View view) {
        return headerViews.contains(view);
    }

    /**
     * Same as hasHeaderView.
     */
    public boolean containsHeaderView(View view) {
        return hasHeaderView(view);
    }

    public void removeAllHeaderViews() {
        // Nothing is notified here; the caller has to refresh the RecyclerView.
        headerViews.clear();
    }

    /**
     * Removes every header, not one.
     */
    public void removeHeaderView() {
        removeAllHeaderViews();
    }

    public int getHeadersCount() {
        return headerViews.size();
    }

    public int getRealItemCount() {
        return innerAdapter.getItemCount();
    }

    /**
     * Position in the inner adapter; negative for a header row.
     */
    public int getRealPosition(int position) {
        // For example, with 2 headers, position 5 maps to inner position 3 and position 1 maps to
        // -1.
        return position - getHeadersCount();
    }

    public boolean isHeaderPosition(int position) {
        return position < getHeadersCount();
    }

    public boolean isFooterPosition(int position) {
        // For example, with 2 headers and 3 inner rows, positions 5 and up are footers.
        return position >= getHeadersCount() + getRealItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return BASE_ITEM_TYPE_HEADER + position;
        }
        if (isFooterPosition(position)) {
            // Subtracting the headers and inner rows gives the footer's index; with 2 headers, 3
            // rows and position 6 this yields 200001, the second footer.
            return BASE_ITEM_TYPE_FOOTER + position - getHeadersCount() - getRealItemCount();
        }
        return innerAdapter.getItemViewType(getRealPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Footers are tested first because a footer type such as 200000 would also pass the header
        // test (>= 100000).
        if (viewType >= BASE_ITEM_TYPE_FOOTER && viewType - BASE_ITEM_TYPE_FOOTER < footerViews.size()) {
            // The stored view instance is wrapped directly, so each header or footer view backs a
            // single holder.
            return ViewHolder.createViewHolder(parent.getContext(), footerViews.get(viewType - BASE_ITEM_TYPE_FOOTER));
        }
        if (viewType >= BASE_ITEM_TYPE_HEADER && viewType - BASE_ITEM_TYPE_HEADER < headerViews.size()) {
            return ViewHolder.createViewHolder(parent.getContext(), headerViews.get(viewType - BASE_ITEM_TYPE_HEADER));
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            // Header and footer rows are shown as they are, and the inner adapter never sees their
            // positions.
            return;
        }
        innerAdapter.onBindViewHolder(holder, getRealPosition(position));
    }

    @Override
    public int getItemCount() {
        // For example, 2 headers, 3 rows and 1 footer give 6.
        return getHeadersCount() + getRealItemCount() + footerViews.size();
    }
}
