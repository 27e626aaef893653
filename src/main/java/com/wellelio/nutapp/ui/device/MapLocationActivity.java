/*
 * Shows a tracked device's location history as a map with a sliding list of records beneath it.
 * Records come from a LocationRecordViewModel keyed by the device id. Each update replaces the
 * list, collapses runs of connected records, marks the newest record on the map and starts a chain
 * of reverse-geocode lookups that fills in missing addresses. The map fragment reports load,
 * location and geocode events back through the listener interfaces, which are attached in onStart
 * and detached in onStop. A marker is drawn only after onMapLoaded, so record updates and map
 * loading may arrive in either order.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.android.geopoint.GeoCoordinate;
import cn.bingerz.android.geopoint.GeoPoint;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.ScrollableViewHelper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToolbarNavigationUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.LocationRecordViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapLocationActivity extends BaseActivity
        implements MapResponseListener.LoadedListener, MapResponseListener.GeocodeSearchListener,
        MapResponseListener.LocationListener, View.OnClickListener {
    /**
     * Device passed in the "nut" extra; every use checks it for null.
     */
    private Nut nut;
    private BaseMapFragment mapFragment;
    private SlidingUpPanelLayout slidingPanel;
    private RecyclerView recyclerView;
    /**
     * The single marker shown on the map; placeMarker replaces it and drawMarkerOnMap displays it.
     */
    private CustomMarker marker;
    /**
     * Set only by onMapLoaded; until then drawMarkerOnMap returns without drawing, and onMapLoaded
     * draws whatever marker is pending.
     */
    private boolean mapLoaded = false;
    /**
     * Main-looper handler used to space successive reverse-geocode lookups 100 ms apart.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same list instance is handed to the CommonAdapter, so it is always mutated in place
     * (clear, addAll, add) rather than reassigned; index 0 is treated as the latest record.
     */
    private List<LocationRecord> records = new ArrayList<>();
    /**
     * Coordinates of the last successfully reverse-geocoded record, read by applyAddressToNearby
     * as the centre point.
     */
    private double latitude;
    private double longitude;
    private LocationRecordViewModel recordViewModel;
    /**
     * Created lazily from the coordinates of the first record looked up, then reused for every
     * later lookup.
     */
    private GeocoderClient geocoderClient;
    private EmptyWrapper<LocationRecord> wrapperAdapter;
    /**
     * Number of distinct finder uuids among found records, and below it the number of found
     * records; both are written only by countFoundRecords.
     */
    private int finderCount;
    private int foundCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        Intent intent = finishIfNull(getIntent());
        nut = finishIfNull(intent.getParcelableExtra("nut"));
        setActionBarTitleRes(R.string.location);
        initViews();
        // Records are observed only when a device was passed in.
        if (nut != null) {
            observeRecords(nut.deviceId);
        }
        LoadingDialogFragment.showLoading(this);
        if (nut != null) {
            // Maps connectStatus to the analytics value: 1 is reported as connected, 2 as found,
            // any other value as disconnected.
            switch (nut.state) {
                case Nut.STATE_CONNECTED: {
                    trackLocationEvent(nut, "value_connect");
                    break;
                }
                case Nut.STATE_LOST: {
                    trackLocationEvent(nut, "value_found");
                    break;
                }
                default: {
                    trackLocationEvent(nut, "value_disconnect");
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the full record list for this device, passing its id as "device_id".
        if (id == R.id.action_record) {
            if (nut != null) {
                Intent intent = new Intent(this, LocationListActivity.class);
                intent.putExtra("device_id", nut.deviceId);
                startActivityByDirection(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop clears these listeners, so they are set again on every restart.
        addMapListeners();
    }

    @Override
    public void onStop() {
        // Listeners are removed and locating is stopped first, so no map callbacks reach the
        // activity while it is stopped.
        removeMapListeners();
        super.onStop();
    }

    private void initViews() {
        ToolbarNavigationUtils.findNavigationIcon(getToolbar()).setRotation(-90);
        findViewById(R.id.iv_map_my_location).setOnClickListener(this);
        findViewById(R.id.iv_map_switch).setOnClickListener(this);
        mapFragment = MapFragmentFactory.createMapFragment(this);
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setGeocodeSearchListener(this);
            // The same listeners are set again in onStart; setting them here as well covers the
            // first start.
            mapFragment.setLocationEnabled(true);
            getSupportFragmentManager().beginTransaction().add(R.id.content, mapFragment, mapFragment.getSelectedText()).commit();
        }
        slidingPanel = findViewById(R.id.sliding_layout);
        recyclerView = findViewById(R.id.rv_list);
        // Collapsed panel height is 200 dp, leaving the rest of the screen to the map.
        slidingPanel.setPanelHeight((int) UIUtils.dpToPx(200));
        // Custom helper lets the panel ask the RecyclerView how far it can still scroll before the
        // panel itself slides.
        slidingPanel.setScrollableViewHelper(new MyScrollableViewHelper());
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        MultiItemTypeAdapter multiItemTypeAdapter = new CommonAdapter<LocationRecord>(this,
                R.layout.item_list_location_record, records) {
            @Override
            public void convert(ViewHolder holder, LocationRecord item, final int position) {
                // Records created less than one second ago show the "just" text; otherwise the
                // formatted time has its spaces replaced by line breaks so it wraps over lines in
                // the time column.
                long currentTime = CalendarUtils.currentTimeSeconds();
                if (currentTime - item.createTime < 1) {
                    holder.setText(R.id.tv_location_record_time, getString(R.string.home_position_time_just));
                } else {
                    holder.setText(R.id.tv_location_record_time, FormatUtils.formatTime(item.createTime).replace(" ", "\n"));
                }
                TimelineView timeline = holder.getView(R.id.tlv_timeline);
                timeline.setMarker(ContextCompat.getDrawable(MapLocationActivity.this, getCircleDrawableRes(item.type)));
                final int timeLineType = TimelineView.getTimeLineViewType(position, getItemCount());
                timeline.initLine(timeLineType);
                holder.setText(R.id.tv_location_record_type, getRecordTypeText(item.type));
                // Records without an address show a prompt to view them on the map instead.
                String locationText = TextUtils.isEmpty(item.locationAddress) ? getString(R.string.location_record_view_on_map) : item.locationAddress;
                MyUserManager userManager = MyUserManager.getInstance();
                // The location source is appended only when the user manager allows it: 0 is
                // Default, 1 is Location, 2 is AMap, and unknown values keep Default, giving text
                // such as "Main St(AMap)".
                if (userManager.isSourceVisible()) {
                    String source = "Default";
                    switch (item.locationSource) {
                        case 0: {
                            source = "Default";
                            break;
                        }
                        case 2: {
                            source = "AMap";
                            break;
                        }
                        case 1: {
                            source = "Location";
                            break;
                        }
                    }
                    locationText = String.format("%s(%s)", locationText, source);
                }
                holder.setText(R.id.tv_location_record_text, locationText);
            }
        };
        multiItemTypeAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int index) {
                // Tapping a row moves the marker to that record, redraws it and collapses the
                // panel so the map is visible again; out-of-range indices are ignored.
                if (records == null) {
                    return;
                }
                if (index >= 0 && index < records.size()) {
                    LocationRecord record = records.get(index);
                    showRecordMarker(record);
                    drawMarkerOnMap();
                    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int index) {
                return false;
            }
        });
        // The list is wrapped so the empty-state layout shows while there are no records; the
        // adapter is attached only if that layout inflated.
        wrapperAdapter = new EmptyWrapper<>(multiItemTypeAdapter);
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_location_empty, null);
        if (linearLayout != null) {
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            wrapperAdapter.setEmptyView(linearLayout);
            recyclerView.setAdapter(wrapperAdapter);
        }
    }

    /**
     * Reports the remaining scroll distance of the list in the given direction to the sliding
     * panel.
     */
    public class MyScrollableViewHelper extends ScrollableViewHelper {
        @Override
        public int getScrollOffset(View scrollableView, boolean up) {
            if (up) {
                return recyclerView.computeVerticalScrollOffset();
            } else {
                // Downward distance is the scroll range minus the visible extent and the current
                // offset; for example a range of 1500 px, extent 800 and offset 0 leave 700 px
                // still to scroll.
                return recyclerView.computeVerticalScrollRange()
                        - (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset());
            }
        }
    }

    /**
     * A null or empty device id skips observation entirely, leaving recordViewModel null, so
     * saveRecord then does nothing.
     */
    private void observeRecords(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        LocationRecordViewModel.Factory factory = new LocationRecordViewModel.Factory(
                getApplication(), deviceId, 400);
        recordViewModel = new ViewModelProvider(this, factory).get(LocationRecordViewModel.class);
        recordViewModel.getRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(@Nullable List<LocationRecord> locationRecords) {
                // Null or empty updates are ignored, so the previous list and marker stay on
                // screen.
                if (locationRecords == null || locationRecords.isEmpty()) {
                    return;
                }
                if (records == null) {
                    records = new ArrayList<>();
                }
                records.clear();
                records.addAll(locationRecords);
                removeDuplicateNearbyRecords();
                wrapperAdapter.notifyDataSetChanged();
                if (nut != null) {
                    // The first record is treated as the latest; when it is a found record (type
                    // 2) the found counts are refreshed and its time is stored as the device's
                    // latest found time.
                    LocationRecord lastRecord = records.get(0);
                    if (lastRecord.type == 2) {
                        countFoundRecords(records);
                        PrefUtils.saveDeviceLatestFoundTime(MapLocationActivity.this,
                                nut.deviceId, lastRecord.createTime);
                    }
                    showRecordMarker(lastRecord);
                    drawMarkerOnMap();
                    // Starts the reverse-geocode chain for records still lacking an address.
                    focusOnValidRecord();
                }
            }
        });
    }

    /**
     * Removes every connected record (type 1) that directly follows another kept connected record,
     * collapsing each run to its first entry; types [1,1,0,1,1,2] become [1,0,1,2].
     */
    private void removeDuplicateNearbyRecords() {
        if (records != null && records.size() > 0) {
            LocationRecord lastRecord = null;
            Iterator<LocationRecord> iterator = records.iterator();
            while (iterator.hasNext()) {
                LocationRecord currentRecord = iterator.next();
                if (lastRecord == null) {
                    lastRecord = currentRecord;
                } else {
                    if (lastRecord.type == 1 && currentRecord.type == 1) {
                        iterator.remove();
                    } else {
                        lastRecord = currentRecord;
                    }
                }
            }
        }
    }

    /**
     * Each call looks up one record; after each successful reply the next call is posted 100 ms
     * later, and records that received an address are skipped, so the chain ends when a lookup
     * fails or findValidRecord returns null.
     */
    private void focusOnValidRecord() {
        LocationRecord validRecord = findValidRecord();
        if (validRecord != null) {
            resolveAddress(validRecord);
        }
    }

    private void resolveAddress(final LocationRecord record) {
        if (record == null) {
            return;
        }
        double latitude = record.latitude;
        double longitude = record.longitude;
        // The client type is chosen once, from the first record's coordinates, and kept for all
        // later records.
        if (geocoderClient == null) {
            geocoderClient = GeocodeClientManager.createClient(latitude, longitude);
        }
        geocoderClient.reGeocode(this, latitude, longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocoded(MixAddress mixAddress, int errorCode) {
                // update the near by records which has the same latitude and longitude
                if (errorCode == 0 && !TextUtils.isEmpty(mixAddress.getAddress())) {
                    // Stored before applyAddressToNearby runs, because it reads these fields as
                    // its centre point.
                    MapLocationActivity.this.latitude = record.latitude;
                    MapLocationActivity.this.longitude = record.longitude;
                    applyAddressToNearby(mixAddress.getAddress());
                    // The next lookup is scheduled only after this one succeeded.
                    if (handler != null && !isFinishing()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                focusOnValidRecord();
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the first record with an empty address and non-zero latitude and longitude; a zero
     * in either coordinate is treated as having no fix.
     */
    private LocationRecord findValidRecord() {
        if (records != null && records.size() > 0) {
            for (LocationRecord record : records) {
                if (!TextUtils.isEmpty(record.locationAddress)) {
                    continue;
                }
                if (record.latitude != 0 && record.longitude != 0) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Only builds the marker; callers must follow with drawMarkerOnMap for it to appear.
     */
    private void showRecordMarker(LocationRecord record) {
        if (record != null) {
            Position position = new Position(record.createTime, record.latitude, record.longitude);
            placeMarker(record.type, position);
        }
    }

    /**
     * The serial number is turned into a string by concatenation; "Null" is sent when the device
     * or its type is missing.
     */
    private void trackLocationEvent(Nut nut, String nutStatus) {
        Map<String, String> properties = new HashMap<>();
        properties.put("key_device_id", nut != null ? "" + nut.serialNumber : "Null");
        properties.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        properties.put("key_device_status", nutStatus);
        NutTrackerApplication.getInstance().getStatsApi().
                trackEvent("event_device_location", properties);
    }

    /**
     * Found records use shape_circle_c11, connected records shape_circle_c8, and disconnected or
     * unknown types fall back to gray.
     */
    private int getCircleDrawableRes(int type) {
        int resId = R.drawable.shape_circle_gray;
        switch (type) {
            case 2: {
                resId = R.drawable.shape_circle_c11;
                break;
            }
            case 1: {
                resId = R.drawable.shape_circle_c8;
                break;
            }
            case 0: {
                resId = R.drawable.shape_circle_gray;
                break;
            }
        }
        return resId;
    }

    /**
     * Unknown types return an empty string.
     */
    private String getRecordTypeText(int type) {
        String text = "";
        switch (type) {
            case 0: {
                text = getString(R.string.location_record_disconnect);
                break;
            }
            case 1: {
                text = getString(R.string.location_record_connect);
                break;
            }
            case 2: {
                text = getString(R.string.location_record_found);
                break;
            }
        }
        return text;
    }

    /**
     * An invalid or null position leaves the previous marker in place. Record types 0, 1 and 2
     * become marker types 1, 2 and 3; any other type gives marker type 0.
     */
    private void placeMarker(int recordType, Position position) {
        if (position == null || !position.isValid()) {
            return;
        }
        int type = 0;
        switch (recordType) {
            case 0: {
                type = 1;
                break;
            }
            case 1: {
                type = 2;
                break;
            }
            case 2: {
                type = 3;
                break;
            }
        }
        String appendix = FormatUtils.formatTime(position.time);
        marker = new CustomMarker(type, appendix, position);
    }

    /**
     * Clears all markers on the map before adding this one, so only a single marker is ever shown;
     * the label is rebuilt each time from the current title and position.
     */
    private void drawMarkerOnMap() {
        if (!mapLoaded || marker == null) {
            return;
        }
        if (mapFragment != null) {
            mapFragment.clearMarkers();
        }
        // show the correct title or snippet on the marker
        marker.address = getMarkerAddress(marker);
        if (mapFragment != null) {
            mapFragment.addMarker(marker.getLatLng(), true);
        }
    }

    /**
     * Passes the marker title and coordinates to the bottom-sheet chooser; nothing is shown
     * without a marker or while finishing.
     */
    private void showChooseDialog(CustomMarker marker) {
        if (marker == null || isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", marker.title);
        bundle.putDouble("latitude", marker.latitude);
        bundle.putDouble("longitude", marker.longitude);
        MapChooseBLDialog fragment = MapChooseBLDialog.newInstance(bundle);
        fragment.showBottomSheet(getSupportFragmentManager());
    }

    private String getMarkerAddress(CustomMarker marker) {
        String address = "";
        if (mapFragment != null && marker != null) {
            address = mapFragment.buildMarkerLabel(marker.title, marker.getLatLng(),
                    marker.type);
        }
        return address;
    }

    private void addMapListeners() {
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setGeocodeSearchListener(this);
            mapFragment.setLocationEnabled(true);
        }
    }

    private void removeMapListeners() {
        if (mapFragment != null) {
            mapFragment.stopLocating();
            mapFragment.setLoadedListener(null);
            mapFragment.setLocationListener(null);
            mapFragment.setGeocodeSearchListener(null);
        }
    }

    @Override
    public void onGeocodeResult(CustomLatLng latLng, String address) {
    }

    /**
     * Draws a route from the marker to the phone's fix; with no marker, or an invalid fix, the
     * list holds fewer points and drawRoute receives only what remains.
     */
    @Override
    public void onLocationChanged(CustomLatLng latLng) {
        ArrayList<CustomLatLng> latLngList = new ArrayList<>();
        if (marker != null) {
            latLngList.add(marker.getLatLng());
        }
        if (latLng != null && latLng.isValid()) {
            latLngList.add(latLng);
        }
        if (mapFragment != null) {
            mapFragment.drawRoute(latLngList, true);
        }
        ProgressDialogFragment.dismissProgress(this);
        if (latLng != null) {
            recordCurrentLocation(latLng);
            // Marker type 2 comes from a connected record (record type 1), so it is moved to the
            // phone's fix plus 0.00001 degrees in latitude and longitude and redrawn.
            if (marker != null && marker.type == 2) {
                marker.latitude = latLng.getLatitude() + 1e-05;
                marker.longitude = latLng.getLongitude() + 1e-05;
                if (mapFragment != null) {
                    mapFragment.showMarkerTitle(marker.address);
                    drawMarkerOnMap();
                }
            }
            // The fix is broadcast with the current time in seconds.
            broadcastLatestLocation(CalendarUtils.currentTimeSeconds(),
                    latLng.getLatitude(), latLng.getLongitude());
        }
    }

    /**
     * Fills in the given address for every record that has none, has non-zero coordinates and
     * whose GeoPoint.distanceBetween value against the stored centre is at most 20; each changed record is
     * persisted.
     */
    private void applyAddressToNearby(String address) {
        if (records != null && records.size() > 0) {
            GeoCoordinate coordinate = new GeoCoordinate(latitude, longitude);
            for (LocationRecord record : records) {
                if (!TextUtils.isEmpty(record.locationAddress)) {
                    continue;
                }
                if (record.latitude != 0 && record.longitude != 0) {
                    GeoCoordinate other = new GeoCoordinate(record.latitude, record.longitude);
                    if (GeoPoint.distanceBetween(coordinate, other) <= 20) {
                        record.locationAddress = address;
                        saveRecord(record);
                    }
                }
            }
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a connected device (connectStatus 1) records the phone's fix: its last position is
     * updated and saved, and a connected record is inserted at index 0.
     */
    private void recordCurrentLocation(CustomLatLng latLng) {
        if (latLng != null && nut != null && nut.state == Nut.STATE_CONNECTED) {
            nut.lastPosition.latitude = latLng.getLatitude();
            nut.lastPosition.longitude = latLng.getLongitude();
            nut.lastPosition.createTime = CalendarUtils.currentTimeSeconds();
            nut.save();
            updateNut(nut);
            LocationRecord record = new LocationRecord();
            record.createTime = CalendarUtils.currentTimeSeconds();
            record.type = 1;
            record.latitude = latLng.getLatitude();
            record.longitude = latLng.getLongitude();
            // If this string is non-empty, findValidRecord skips the new record, so it never
            // starts a geocode lookup.
            record.locationAddress = getString(R.string.home_nut_status_nearby);
            // The new record is added only to the in-memory list; saveRecord is not called for it.
            records.add(0, record);
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws any marker placed before the map finished loading.
     */
    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        ProgressDialogFragment.dismissProgress(this);
        drawMarkerOnMap();
    }

    /**
     * Counts found records (type 2) and distinct finder uuids among them; found records from A, A
     * and B plus one with no user give foundCount 4 and finderCount 2.
     */
    private void countFoundRecords(List<LocationRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        int finder = 0;
        int found = 0;
        Map<String, Integer> finderMap = new HashMap<>();
        for (LocationRecord record : records) {
            if (record.type == 2) {
                found++;
                if (record.user != null && record.user.uuid != null) {
                    if (finderMap.get(record.user.uuid) != null) {
                        int num = finderMap.get(record.user.uuid);
                        finderMap.put(record.user.uuid, num + 1);
                    } else {
                        finderMap.put(record.user.uuid, 1);
                    }
                }
            }
        }
        finder = finderMap.keySet().size();
        this.finderCount = finder;
        this.foundCount = found;
    }

    /**
     * Does nothing when no view model exists because the device id was empty.
     */
    private void saveRecord(LocationRecord record) {
        if (recordViewModel != null) {
            recordViewModel.saveRecord(record);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Requests a fresh fix and shows the loading dialog; the result arrives in
            // onLocationChanged.
            case R.id.iv_map_my_location: {
                if (mapFragment != null) {
                    mapFragment.startLocating();
                    LoadingDialogFragment.showLoading(this);
                }
                break;
            }
            case R.id.iv_map_switch: {
                // Opens the chooser for the current marker; with no marker yet, nothing happens.
                showChooseDialog(marker);
                break;
            }
        }
    }
}
