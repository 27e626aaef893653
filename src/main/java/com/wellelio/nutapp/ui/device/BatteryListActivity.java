/*
 * Lists the battery level history of the device whose id arrives as the "device_id" extra.
 * setupRecyclerView builds an adapter over the shared records list, wrapped in a LoadMoreWrapper.
 * observeRecords then subscribes to a BatteryRecordViewModel and refills that list in place
 * whenever new records arrive. The observer calls loadMoreWrapper, so setupRecyclerView has to run
 * first. Each row shows the time and level, with a timeline marker coloured by battery level.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.LoadMoreWrapper;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.viewmodel.BatteryRecordViewModel;

import java.util.ArrayList;
import java.util.List;

public class BatteryListActivity extends BaseActivity {
    /**
     * Taken as-is from the intent and passed to the view model factory, even when it is null.
     */
    public String deviceId;
    public LoadMoreWrapper loadMoreWrapper;
    public View loadingMoreView;
    /**
     * The adapter holds this same instance, so updates must change its contents rather than
     * replace the list.
     */
    public ArrayList<BatteryRecord> records = new ArrayList<>();
    public BatteryRecordViewModel recordViewModel;

    /**
     * The factory carries deviceId into the view model. The observer is tied to this activity's
     * lifecycle and stops when it is destroyed.
     */
    public final void observeRecords() {
        BatteryRecordViewModel.Factory factory = new BatteryRecordViewModel.Factory(getApplication(), deviceId);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, factory);
        recordViewModel = viewModelProvider.get(BatteryRecordViewModel.class);
        recordViewModel.getRecords().observe(this, new Observer<List<BatteryRecord>>() {
            @Override
            public void onChanged(@Nullable List<BatteryRecord> batteryRecords) {
                // A null or empty emission keeps the rows already shown, so the list never clears
                // back to empty.
                if (batteryRecords == null || batteryRecords.isEmpty()) {
                    return;
                }

                if (records == null) {
                    records = new ArrayList<>();
                }
                records.clear();
                records.addAll(batteryRecords);
                // Notifies the wrapper because it, not the inner adapter, is set on the
                // RecyclerView.
                loadMoreWrapper.notifyDataSetChanged();
            }
        });
    }

    public final void setupRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(this));

        CommonAdapter<BatteryRecord> adapter = new CommonAdapter<BatteryRecord>(this, R.layout.item_list_battery_record,  records) {

            @Override
            public void convert(ViewHolder holder, BatteryRecord batteryRecord, int position) {
                holder.setText(R.id.tv_battery_record_time, FormatUtils.formatTime(batteryRecord.createTime));
                TimelineView timelineView = holder.getView(R.id.tlv_timeline);
                int timelineDrawableId;
                int batteryLevel = batteryRecord.batteryLevel;

                // Colour bands: 90 and up, 60 to 89, 10 to 59, below 10. For example, 75 gives
                // gray and 9 gives red.
                if (batteryLevel >= 90) {
                    timelineDrawableId = R.drawable.shape_circle_c8;
                }else if (batteryLevel >= 60) {
                    timelineDrawableId = R.drawable.shape_circle_gray;
                } else if (batteryLevel >= 10) {
                    timelineDrawableId = R.drawable.shape_circle_c11;
                } else {
                    timelineDrawableId = R.drawable.shape_circle_red;
                }

                Drawable drawable = ContextCompat.getDrawable(BatteryListActivity.this, timelineDrawableId);

                timelineView.setMarker(drawable);
                // The line type comes from the position and the adapter's count, so the first and
                // last rows can draw their line ends differently.
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                // "%%" prints a literal percent sign, so a level of 42 shows as the label followed
                // by ": 42%".
                holder.setText(R.id.tv_battery_record_text
                        , String.format("%s: %s%%", getString(R.string.about_device_battery_level), batteryRecord.batteryLevel));
            }
        };

        // The wrapper adds the loading footer around the record rows.
        loadMoreWrapper = new LoadMoreWrapper(adapter);
        loadingMoreView = LayoutInflater.from(this).inflate(R.layout.view_loading_more, rv, false);
        loadMoreWrapper.setLoadMoreView(loadingMoreView);

        loadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // A load-more request only hides the footer view.
                loadingMoreView.setVisibility(View.GONE);
            }
        });

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Guards against positions outside the current list before reading a record.
                if (records == null) {
                    return;
                }

                if (position < 0 || position >= records.size()) {
                    return;
                }

                BatteryRecord BatteryRecord = records.get(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        // The wrapper, not the inner adapter, becomes the RecyclerView's adapter.
        rv.setAdapter(loadMoreWrapper);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setActionBarTitleRes(R.string.about_device_battery_level);
        Intent intent = finishIfNull(getIntent());
        deviceId = intent.getStringExtra("device_id");
        // Must come before observeRecords, because the observer uses loadMoreWrapper.
        setupRecyclerView();
        observeRecords();
    }
}
