/*
 * Inserts section title rows into an inner adapter's rows. A Section names the inner position it
 * starts at, its title, the layout of its title row and the TextView that shows the title. Sorted
 * by that position, the i-th section lands at sectioned position firstPosition + i, and
 * sectionedPositionToPosition maps a position of this adapter back to the inner one.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SectionedWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @SuppressWarnings("rawtypes")
    public final RecyclerView.Adapter innerAdapter;
    public final List<Section> sections = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public SectionedWrapper(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
    }

    public void setSections(Section[] newSections) {
        sections.clear();
        Section[] sorted = newSections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].sectionedPosition = sorted[i].firstPosition + i;
            sections.add(sorted[i]);
        }
    }

    public void clearSections() {
        sections.clear();
    }

    public Section getSectionAt(int sectionedPosition) {
        for (Section section : sections) {
            if (section.sectionedPosition == sectionedPosition) {
                return section;
            }
        }
        return null;
    }

    /**
     * Inner position of a row, or RecyclerView.NO_POSITION for a section title row.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition == sectionedPosition) {
                return RecyclerView.NO_POSITION;
            }
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    /**
     * A title row's view type is its layout id, so sections with different layouts get
     * different holders.
     */
    @Override
    public int getItemViewType(int position) {
        Section section = getSectionAt(position);
        if (section != null) {
            return section.layoutId;
        }
        return innerAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (Section section : sections) {
            if (section.layoutId == viewType) {
                return ViewHolder.createViewHolder(parent.getContext(), parent, viewType);
            }
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionAt(position);
        if (section != null) {
            ((ViewHolder) holder).setText(section.textViewId, section.title);
            return;
        }
        innerAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + sections.size();
    }

    public static class Section {
        public final int firstPosition;
        public final CharSequence title;
        public final int layoutId;
        public final int textViewId;
        public int sectionedPosition;

        public Section(int firstPosition, CharSequence title, int layoutId, int textViewId) {
            this.firstPosition = firstPosition;
            this.title = title;
            this.layoutId = layoutId;
            this.textViewId = textViewId;
        }
    }
}
