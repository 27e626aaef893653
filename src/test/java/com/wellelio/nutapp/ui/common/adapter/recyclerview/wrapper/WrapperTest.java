/*
 * Tests the chained RecyclerView adapter wrappers in a real RecyclerView. A CommonAdapter of
 * strings sits at the bottom, wrapped in turn by EmptyWrapper, SectionedWrapper and
 * HeaderAndFooterWrapper; LoadMoreWrapper is tested on its own. Each test hands the outermost
 * adapter to show, which lays the list out at a fixed 480 by 4000 px so that every row is bound,
 * then reads the rows' texts from top to bottom. The click listener stores the adapter position it
 * receives in the shared clicked array. The first test then maps that position back through
 * getRealPosition and sectionedPositionToPosition to an index in the item list.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home lists' adapter chains, shown in a real RecyclerView. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrapperTest {
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * A one-element array, so the anonymous click listener can write to it; it stays -1 until a
     * row is clicked.
     */
    private final int[] clicked = {-1};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Builds the innermost adapter: each string is bound into text1 of simple_list_item_1, and
     * each click records its position.
     */
    private CommonAdapter<String> rows(List<String> items) {
        CommonAdapter<String> adapter = new CommonAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public void convert(ViewHolder holder, String item, int position) {
                holder.setText(android.R.id.text1, item);
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                clicked[0] = position;
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        return adapter;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    /** Texts of the rows on screen, in order. */
    private List<String> show(RecyclerView.Adapter<?> adapter) {
        // The adapter is attached only on the first call, so a later call after
        // notifyDataSetChanged just measures and lays out the same adapter again.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
        // An exact 4000 px height leaves room for every row in these tests, so the layout manager
        // creates a child for each row and none is left off screen.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Rows from label and from simple_list_item_1 are TextViews themselves. Any other
            // child is a section row, whose title is read from tv_section_text.
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.tv_section_text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void headerAndSectionRows_mapBackToItemsOnClick() {
        List<String> items = Arrays.asList("nut1", "nut2", "member1");
        EmptyWrapper<String> emptyWrapper = new EmptyWrapper<>(rows(items));
        emptyWrapper.setEmptyView(label("empty"));
        SectionedWrapper<String> sectioned = new SectionedWrapper<>(emptyWrapper);
        // Given out of order; they are placed by their first item.
        sectioned.setSections(new SectionedWrapper.Section[]{
                new SectionedWrapper.Section(2, "People", R.layout.item_section_nut_list, R.id.tv_section_text),
                new SectionedWrapper.Section(0, "Device", R.layout.item_section_nut_list, R.id.tv_section_text)});
        // The header wrapper sits outermost, so its header comes before the section rows.
        HeaderAndFooterWrapper<String> wrapper = new HeaderAndFooterWrapper<>(sectioned);
        View tips = label("tips");
        wrapper.addHeaderView(tips);

        // Positions on screen: tips 0, Device 1, nut1 2, nut2 3, People 4, member1 5; each section
        // row sits before the item it was given.
        assertEquals(Arrays.asList("tips", "Device", "nut1", "nut2", "People", "member1"), show(wrapper));

        // Child 5 is the member1 row.
        recyclerView.getChildAt(5).performClick();
        assertEquals(5, clicked[0]);
        // getRealPosition drops the one header, so 5 becomes 4. In the sectioned list (Device 0,
        // nut1 1, nut2 2, People 3, member1 4), position 4 maps to item index 2.
        assertEquals(2, sectioned.sectionedPositionToPosition(wrapper.getRealPosition(clicked[0])));
        // Screen position 4 is the People section row: without the header it is 3, a section
        // position that matches no item.
        assertEquals(RecyclerView.NO_POSITION, sectioned.sectionedPositionToPosition(wrapper.getRealPosition(4)));

        wrapper.removeAllHeaderViews();
        sectioned.clearSections();
        // The outermost adapter is notified so the RecyclerView rebinds every row, with no header
        // and no section rows left.
        wrapper.notifyDataSetChanged();
        assertEquals(Arrays.asList("nut1", "nut2", "member1"), show(wrapper));
    }

    @Test
    public void emptyWrapper_showsEmptyViewOnlyWhileNoRows() {
        // A mutable list, handed to rows and added to later in the test, so the adapter gains a
        // row without being rebuilt.
        List<String> items = new ArrayList<>();
        EmptyWrapper<String> wrapper = new EmptyWrapper<>(rows(items));
        wrapper.setEmptyView(label("add a tracker"));
        // With no items, the empty view is the only row.
        assertEquals(Arrays.asList("add a tracker"), show(wrapper));

        items.add("nut1");
        wrapper.notifyDataSetChanged();
        // Once an item exists, the empty view is gone and only the item is shown.
        assertEquals(Arrays.asList("nut1"), show(wrapper));
    }

    @Test
    public void loadMoreWrapper_asksForMoreWhenFooterShows() {
        LoadMoreWrapper<String> wrapper = new LoadMoreWrapper<>(rows(Arrays.asList("a", "b")));
        final int[] requests = {0};
        wrapper.setLoadMoreView(label("loading"));
        wrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                requests[0]++;
            }
        });
        // The load-more view comes as a footer after the two item rows.
        assertEquals(Arrays.asList("a", "b", "loading"), show(wrapper));
        // Binding the footer during that single layout pass asked for more exactly once.
        assertEquals(1, requests[0]);
    }
}
