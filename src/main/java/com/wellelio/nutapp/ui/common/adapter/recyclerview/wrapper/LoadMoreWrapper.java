/*
 * Adds a load-more footer after the inner adapter's rows. Each time the footer is bound (it has
 * scrolled into view) the listener is asked to load more.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

public class LoadMoreWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This type must not equal any inner view type, or rows of that type would be treated as the
     * footer.
     */
    public static final int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    @SuppressWarnings("rawtypes")
    public final RecyclerView.Adapter innerAdapter;
    /**
     * While null, there is no footer row and no load requests are made.
     */
    public View loadMoreView;
    public OnLoadMoreListener onLoadMoreListener;

    @SuppressWarnings("rawtypes")
    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    public void setLoadMoreView(View loadMoreView) {
        this.loadMoreView = loadMoreView;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isLoadMorePosition(int position) {
        // Because getItemCount adds just one row, only the last position passes this test.
        return loadMoreView != null && position >= innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadMorePosition(position)) {
            return ITEM_TYPE_LOAD_MORE;
        }
        return innerAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_LOAD_MORE) {
            return ViewHolder.createViewHolder(parent.getContext(), loadMoreView);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A request is made each time the footer is bound, so scrolling it out and back in asks
        // again even while a load is still running.
        if (isLoadMorePosition(position)) {
            if (onLoadMoreListener != null) {
                // This runs inside RecyclerView's binding pass, where RecyclerView rejects notify
                // calls, so results have to reach the adapter later.
                onLoadMoreListener.onLoadMoreRequested();
            }
            return;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // For example, 20 inner rows give 21 rows with a load-more view, or 20 without one.
        return innerAdapter.getItemCount() + (loadMoreView != null ? 1 : 0);
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
