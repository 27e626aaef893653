/*
 * Lists a device's location records as a timeline and fills in missing addresses. onCreate reads
 * "device_id", builds the list adapter over the shared records list, then observes records from
 * LocationRecordViewModel. Each delivery refills the list and starts a geocoding chain. The chain
 * looks up the first record that has no address and nonzero coordinates. It copies the returned
 * address to every unnamed record near that point and saves each one, then schedules the next
 * lookup 100 ms later. The chain ends when no unnamed record remains. Tapping a row opens
 * LocationDetailActivity for that record.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.android.geopoint.GeoCoordinate;
import cn.bingerz.android.geopoint.GeoPoint;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.LoadMoreWrapper;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.LocationRecordViewModel;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends BaseActivity {

    public LocationRecordViewModel viewModel;
    public LoadMoreWrapper loadMoreAdapter;
    /**
     * The same list object is handed to the adapter in setupList, so it is refilled in place
     * rather than replaced.
     */
    public ArrayList<LocationRecord> records = new ArrayList<>();
    public View footerView;
    public String deviceId;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Hold the centre of the last successful lookup. tagNearbyRecords compares records against
     * these values, so they are set before it runs.
     */
    public double latitude, longitude;
    public GeocoderClient geocoder;

    /**
     * Type 2 gives the c11 circle, type 1 the c8 circle, and any other type, including 0, the gray
     * circle.
     */
    public final int getMarkerDrawable(int type) {
        int resId = R.drawable.shape_circle_gray;
        switch (type) {
            case 2:
                resId = R.drawable.shape_circle_c11;
                break;
            case 1:
                resId = R.drawable.shape_circle_c8;
                break;
        }
        return resId;
    }

    /**
     * Types 0, 1 and 2 get the disconnect, connect and found labels. Any other type gets an empty
     * string.
     */
    public final String getTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case 0:
                typeLabel = getString(R.string.location_record_disconnect);
                break;
            case 1:
                typeLabel = getString(R.string.location_record_connect);
                break;
            case 2:
                typeLabel = getString(R.string.location_record_found);
                break;
        }
        return typeLabel;
    }

    public final void geocodeFirstUnnamed() {
        // Returns quietly when every record already has an address, which ends the chain.
        LocationRecord first = findFirstUnnamedRecord();
        if (first == null) {
            return;
        }
        geocodeRecord(first);
    }

    @Nullable
    public final LocationRecord findFirstUnnamedRecord() {
        if (records != null && records.size() > 0) {
            for (LocationRecord record : records) {
                // A record with either coordinate exactly 0.0 is never picked, so it never enters
                // the chain.
                if (TextUtils.isEmpty(record.locationAddress)
                        && record.latitude != 0.0 && record.longitude != 0.0) {
                    return record;
                }
            }
        }
        return null;
    }

    public final void geocodeRecord(LocationRecord record) {
        if (record == null) {
            return;
        }
        final double lat = record.latitude;
        final double lng = record.longitude;
        // Built from the first looked-up record's coordinates and reused for all later records.
        if (geocoder == null) {
            geocoder = GeocodeClientManager.createClient(lat, lng);
        }
        geocoder.reGeocode(this, lat, lng, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocoded(MixAddress result, int code) {
                if (code != 0 || result == null || TextUtils.isEmpty(result.getAddress())) {
                    return;
                }
                // The centre is stored before tagging because tagNearbyRecords reads these
                // fields rather than taking the coordinates as arguments.
                latitude = record.latitude;
                longitude = record.longitude;
                tagNearbyRecords(result.getAddress());
                if (handler != null) {
                    // The next lookup is scheduled 100 ms later, only after this lookup
                    // returned an address.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            geocodeFirstUnnamed();
                        }
                    }, 100L);
                }

            }
        });
    }

    // Gives the address to every unnamed record within 20 m of the geocoded point
    public final void tagNearbyRecords(final String address) {
        if (records == null || records.size() <= 0) {
            return;
        }
        GeoCoordinate coordinate = new GeoCoordinate(latitude, longitude);
        for (LocationRecord record : records) {
            if (TextUtils.isEmpty(record.locationAddress)
                    && record.latitude != 0.0 && record.longitude != 0.0) {
                GeoCoordinate targetCoordinate = new GeoCoordinate(record.latitude, record.longitude);
                double distance = GeoPoint.distanceBetween(coordinate, targetCoordinate);
                if (distance <= 20.0) {
                    record.locationAddress = address;
                    // Each newly named record is saved through the view model. The list itself was
                    // already changed in memory.
                    saveRecord(record);
                }
            }
        }
        loadMoreAdapter.notifyDataSetChanged();
    }

    public final void saveRecord(LocationRecord record) {
        if (viewModel != null) {
            viewModel.saveRecord(record);
        }
    }

    public final void openRecordDetail(LocationRecord record) {
        if (record == null) {
            return;
        }
        // The record's createTime, latitude and longitude become the Position. Records that fail
        // isValid show a format-error toast instead of opening the detail screen.
        Position position = new Position(record.createTime, record.latitude, record.longitude);
        boolean acceptable = position.isValid();
        if (acceptable) {
            Intent intent = new Intent(this, LocationDetailActivity.class);
            // The title is the type label, and the extra keys are the ones
            // LocationDetailActivity.onCreate reads.
            intent.putExtra("title", getTypeLabel(record.type));
            intent.putExtra("type", record.type);
            intent.putExtra("position", position);
            startActivityByDirection(intent);
        } else {
            ToastUtils.showUpdateWarnToastResource(this, R.string.error_data_format_error);
        }
    }

    public final void loadRecords() {
        LocationRecordViewModel.Factory factory = new LocationRecordViewModel
                .Factory(getApplication(), deviceId, 400);
        viewModel = new ViewModelProvider(this, factory).get(LocationRecordViewModel.class);
        viewModel.getRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(@Nullable List<LocationRecord> locationRecords) {
                // A null or empty delivery leaves the rows already shown unchanged.
                if (locationRecords == null || locationRecords.isEmpty()) {
                    return;
                }
                if (records == null) {
                    records = new ArrayList<>();
                }
                // The list is refilled in place so it remains the object the adapter holds.
                records.clear();
                records.addAll(locationRecords);
                loadMoreAdapter.notifyDataSetChanged();
                // Every delivery restarts the address chain over the new records.
                geocodeFirstUnnamed();
            }
        });
    }

    public final void setupList() {
        RecyclerView rvList = findViewById(R.id.rv_list);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        CommonAdapter adapter = new CommonAdapter<LocationRecord>(this, R.layout.item_list_location_record, records) {
            @Override
            public void convert(ViewHolder holder, LocationRecord locationRecord, int position) {
                // Spaces in the formatted time become line breaks, so the time column wraps onto
                // separate lines.
                holder.setText(R.id.tv_location_record_time, FormatUtils.formatDateTime(locationRecord.createTime).replace(" ", "\n"));
                TimelineView timelineView = holder.getView(R.id.tlv_timeline);
                timelineView.setMarker(ContextCompat.getDrawable(LocationListActivity.this, getMarkerDrawable(locationRecord.type)));
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                holder.setText(R.id.tv_location_record_type, getTypeLabel(locationRecord.type));
                holder.setText(R.id.tv_location_record_text, locationRecord.locationAddress);
            }
        };
        loadMoreAdapter = new LoadMoreWrapper<>(adapter);
        footerView = LayoutInflater.from(this).inflate(R.layout.view_loading_more, rvList, false);
        loadMoreAdapter.setLoadMoreView(footerView);
        loadMoreAdapter.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Load-more requests only hide the footer. No further records are fetched here.
                footerView.setVisibility(View.GONE);
            }
        });
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Positions outside the current records are ignored, so a click during a refill
                // cannot read past the list.
                if (records == null || position < 0 || position >= records.size()) {
                    return;
                }
                LocationRecord record = records.get(position);
                openRecordDetail(record);
            }
        });
        rvList.setAdapter(loadMoreAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setActionBarTitleRes(R.string.title_location_record);
        Intent intent = finishIfNull(getIntent());
        deviceId = intent.getStringExtra("device_id");
        // setupList must run first, because the observer set up in loadRecords, and
        // tagNearbyRecords, use loadMoreAdapter, which setupList creates.
        setupList();
        loadRecords();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }
}
