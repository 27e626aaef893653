/*
 * Shows one device's battery history as a vertical timeline. onCreate reads "device_id" from the
 * intent, builds the list with a record adapter wrapped in a LoadMoreAdapter, then gets a
 * BatteryViewModel for that id and observes its records. Each non-empty emission refills the
 * shared records list that the inner adapter renders, then calls into the wrapper adapter. Each
 * row shows a formatted time, a colored marker chosen by battery level, and a percentage label.
 * setupList runs before observeRecords because the observer uses adapter.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.zenranor.blehunter.db.entity.BatteryRecord;
import com.zenranor.blehunter.findthing.R;

import app.shared.core.ui.list.adapter.BaseRecordAdapter;
import app.shared.core.ui.list.adapter.RecordAdapter;
import app.shared.core.ui.list.adapter.holder.CategoryViewHolder;
import app.shared.core.ui.list.adapter.wrapper.LoadMoreAdapter;
import app.shared.core.util.StringFormatUtils;
import app.shared.core.viewmodel.BatteryViewModel;

import java.util.ArrayList;
import java.util.List;

public class BatteryListActivity extends BaseActivity {
    public BatteryViewModel viewModel;
    public ArrayList<BatteryRecord> records = new ArrayList<>();
    public LoadMoreAdapter adapter;
    public String deviceId;
    public View loadingMoreView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setTitleResource(R.string.about_device_battery_level);
        deviceId = ensureIntent(getIntent()).getStringExtra("device_id");
        setupList();
        observeRecords();
    }

    public final void observeRecords() {
        // The factory receives deviceId, so the intent extra must be read before this call.
        BatteryViewModel.BatteryViewModelFactory factory = new BatteryViewModel.BatteryViewModelFactory(getApplication(), deviceId);
        viewModel = new ViewModelProvider(this, factory).get(BatteryViewModel.class);
        viewModel.getRecords().observe(this, new Observer<List<BatteryRecord>>() {
            @Override
            public void onChanged(List<BatteryRecord> batteryRecords) {
                // A null or empty emission is ignored, leaving the earlier rows on screen. The
                // adapter was built around this list, so it is refilled in place rather than
                // replaced.
                if (batteryRecords != null && !batteryRecords.isEmpty()) {
                    if (records == null) records = new ArrayList<>();
                    records.clear();
                    records.addAll(batteryRecords);
                    adapter.j();
                }
            }
        });
    }

    public final void setupList() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecordAdapter recordAdapter = new BaseRecordAdapter<BatteryRecord>(this, R.layout.item_list_battery_record, records) {
            @Override
            public void convert(CategoryViewHolder h, BatteryRecord e, int position) {
                h.setText(R.id.tv_battery_record_time, StringFormatUtils.formatTime(e.timestamp));
                TimelineView timelineView = (TimelineView) h.getView(R.id.tlv_timeline);
                int level = e.level;
                int drawableId;
                // Level 80 and up uses c8, 60–79 gray, 15–59 c11, and below 15 red. For example,
                // 15 gives c11 and 14 gives red.
                if (level >= 80) {
                    drawableId = R.drawable.shape_circle_c8;
                } else if (level >= 60) {
                    drawableId = R.drawable.shape_circle_gray;
                } else if (level >= 15) {
                    drawableId = R.drawable.shape_circle_c11;
                } else {
                    drawableId = R.drawable.shape_circle_red;
                }
                timelineView.setMarker(ContextCompat.getDrawable(BatteryListActivity.this, drawableId));
                // The line type depends on position and item count, so the first and last rows
                // draw the ends of the timeline.
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                // Produces text such as "<label>: 42%"; the doubled percent sign prints a literal
                // percent.
                h.setText(R.id.tv_battery_record_text, String.format("%s: %s%%",
                        getString(R.string.about_device_battery_level),
                        e.level));
            }
        };
        adapter = new LoadMoreAdapter(recordAdapter);
        // 加载中
        loadingMoreView = LayoutInflater.from(this).inflate(R.layout.view_loading_more, recyclerView, false);
        adapter.setLoadMoreView(loadingMoreView);
        adapter.setOnLoadMoreListener(new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadingMoreView.setVisibility(View.GONE);
            }
        });
        recordAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (records != null && position >= 0 && position < records.size()) {
                    BatteryRecord record = records.get(position);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
