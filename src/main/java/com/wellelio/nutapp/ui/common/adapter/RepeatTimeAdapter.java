/*
 * Rows of the repeat picker: one checkable row per entry, row i checked when bit i of the mask is
 * set. The rows are the CheckedTextViews the screen toggles and reads back.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;

public class RepeatTimeAdapter extends RecyclerView.Adapter<RepeatTimeAdapter.RepeatViewHolder> {
    public final String[] items;
    public final int checkedMask;

    public RepeatTimeAdapter(String[] items, int checkedMask) {
        this.items = items;
        this.checkedMask = checkedMask;
    }

    @NonNull
    @Override
    public RepeatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_repeat_time, parent, false);
        return new RepeatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RepeatViewHolder holder, int position) {
        holder.textView.setText(items[position]);
        holder.textView.setChecked((checkedMask & (1 << position)) != 0);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length;
    }

    public static class RepeatViewHolder extends RecyclerView.ViewHolder {
        public final CheckedTextView textView;

        public RepeatViewHolder(View itemView) {
            super(itemView);
            textView = (CheckedTextView) itemView;
        }
    }
}
