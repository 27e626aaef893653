/*
 * Shows one empty view in place of the rows while the inner adapter has none; otherwise passes
 * everything through unchanged.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

public class EmptyWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This type must not equal any view type of the inner adapter, or rows of that type would get
     * the empty view.
     */
    public static final int ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1;

    @SuppressWarnings("rawtypes")
    public final RecyclerView.Adapter innerAdapter;
    /**
     * While null, isEmpty is false and the wrapper passes everything straight through.
     */
    public View emptyView;

    @SuppressWarnings("rawtypes")
    public EmptyWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public boolean isEmpty() {
        // Both conditions are needed, so with no empty view an empty list shows zero rows.
        return emptyView != null && innerAdapter.getItemCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmpty()) {
            return ITEM_TYPE_EMPTY;
        }
        return innerAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_EMPTY) {
            // The same emptyView instance is wrapped directly; only one row ever uses it, so one
            // holder suffices.
            return ViewHolder.createViewHolder(parent.getContext(), emptyView);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isEmpty()) {
            // The empty view is shown as it is, with nothing to bind.
            return;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // For example, 0 inner rows with an empty view give 1 row, 5 inner rows give 5, and 0 rows
        // without an empty view give 0.
        return isEmpty() ? 1 : innerAdapter.getItemCount();
    }
}
