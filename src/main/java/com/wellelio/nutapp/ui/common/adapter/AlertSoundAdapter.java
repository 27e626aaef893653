/*
 * Rows of the alert sound picker: one checkable row per sound name, with the selected sound
 * checked. A tap is handed to the listener with the row's position.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;

public class AlertSoundAdapter extends RecyclerView.Adapter<AlertSoundAdapter.SoundViewHolder> {
    public final String[] sounds;
    public final OnSoundClickedListener listener;
    /**
     * Index into sounds of the checked row; a value outside 0..length-1 leaves every row
     * unchecked.
     */
    public int selectedPosition;

    public AlertSoundAdapter(String[] sounds, int selectedPosition, OnSoundClickedListener listener) {
        this.sounds = sounds;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    /**
     * Only stores the index; rows already on screen keep their old check mark until the caller
     * notifies the adapter.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public SoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_alert_sound, parent, false);
        final SoundViewHolder holder = new SoundViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured when the holder is made,
                // because the holder is reused for other rows; NO_POSITION, given while the row is
                // being removed or laid out, is ignored.
                int position = holder.getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onSoundClicked(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SoundViewHolder holder, int position) {
        holder.nameView.setText(sounds[position]);
        // With a valid selectedPosition exactly one visible row is checked, and recycled rows are
        // unchecked again here.
        holder.nameView.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list.
        return sounds == null ? 0 : sounds.length;
    }

    public static class SoundViewHolder extends RecyclerView.ViewHolder {
        public final CheckedTextView nameView;

        public SoundViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root of item_list_alert_sound to be a CheckedTextView,
            // otherwise creating a holder throws ClassCastException.
            nameView = (CheckedTextView) itemView;
        }
    }

    public interface OnSoundClickedListener {
        void onSoundClicked(View view, int position);
    }
}
