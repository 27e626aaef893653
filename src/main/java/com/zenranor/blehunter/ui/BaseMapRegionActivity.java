/*
 * Lets the user pick a circular region on a map: a center point, a radius from 100 to 1000 meters,
 * and a looked-up address, all kept in the shared region object. initViews builds the radius seek
 * bar, the address views and the city search box, and attaches a map fragment that reports back to
 * this activity. Map picks and camera moves write the new center into region, redraw the circle
 * and marker through updateRegionOnMap, then call scheduleRefresh, which waits one second before
 * refreshTask requests the address. onAddressResult shows the result and ends the loading state
 * that setLoading(true) started. Text typed in the search box fetches city suggestions, and a
 * submitted query searches the map.
 */
package com.zenranor.blehunter.ui;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.Region;
import com.zenranor.blehunter.findthing.R;

import app.shared.core.ui.map.CityListener;
import app.shared.core.ui.map.GeocodeListener;
import app.shared.core.ui.map.MapEventListener;
import app.shared.core.ui.map.MapFactory;
import app.shared.core.ui.map.MapLoadListener;
import app.shared.core.ui.map.SuggestionListener;
import app.shared.core.ui.map.fragment.MapFragment;
import app.shared.core.util.ContextUtils;
import app.shared.core.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseMapRegionActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, MapEventListener, GeocodeListener,
        MapLoadListener, CityListener, SuggestionListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    /**
     * Created in onCreate after initViews, so scheduleRefresh and onDestroy check it for null. It
     * runs refreshTask and the 1.5 s delayed registration tasks.
     */
    public Handler handler;//延迟 刷新地图
    public Runnable refreshTask;//刷新地图事件
    public ProgressBar addressProgressBar;
    public String title;
    public Region region = new Region();

    public SimpleCursorAdapter suggestionAdapter;
    public ArrayList<String> suggestionCities = new ArrayList<>();
    public SeekBar radiusSeekBar;

    /**
     * Radius range in meters. Seek bar progress 0..900 maps to radius = progress + 100, so
     * progress 250 gives 350 m.
     */
    public final int minRadius = 100;
    public final int maxRadius = 1000;
    public final int defaultRadius = 100;
    public TextView radiusText;
    public SearchView searchView;

    public MapFragment mapFragment;
    /**
     * Last center sent to requestAddress. refreshTask compares against it, so an unchanged center
     * is not looked up twice.
     */
    public CustomLatLng pendingLatLng = null;
    /**
     * Id returned by addMarker. updateRegionOnMap removes this marker before adding a new one, so
     * only one center marker is shown.
     */
    public String lastRequestId;
    public LoadingListener loadingListener;
    /**
     * Set when a search is submitted, so the next onMapMoveEnd call is ignored once and then
     * cleared.
     */
    public boolean skipNextCallback;

    public BaseMapRegionActivity() {
        // 中心点 变化后 重新请求 地址
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (mapFragment == null || region == null) return;
                // Requests a lookup when none has been made yet or when region's center differs
                // from the last requested one. Two refreshes at the same coordinates issue one
                // requestAddress.
                if (pendingLatLng == null ||
                        pendingLatLng.getLatitude() != region.latitude ||
                        pendingLatLng.getLongitude() != region.longitude) {
                    setLoading(true);
                    mapFragment.requestAddress(region.getLatLng());
                    pendingLatLng = region.getLatLng();
                }
            }
        };
    }

    /**
     * Needs initViews to have run, because addressProgressBar is assigned there. Showing clears
     * the address text; onAddressResult calls setLoading(false).
     */
    public final void setLoading(boolean isLoading) {
        if (isLoading) {
            if (loadingListener != null) loadingListener.showLoading();
            TextView regionAddress = findViewById(R.id.tv_region_address);
            regionAddress.setText("");
            addressProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (loadingListener != null) loadingListener.hideLoading();
            addressProgressBar.setVisibility(View.GONE);
        }
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Writes into the existing region object only; no view is refreshed here.
     */
    public void setRegion(String addr, double lat, double lng, int radius) {
        region.address = addr;
        region.latitude = lat;
        region.longitude = lng;
        region.radius = radius;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_region);
        // title is shown only if it was set, for example through loadTitle, before onCreate
        // reaches this call.
        setTitleText(title);
        initViews();
        handler = new Handler();
    }

    /**
     * A bad resource id is caught and printed, leaving title unchanged.
     */
    public void loadTitle(int titleId) {
        try {
            title = getString(titleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to defaultRadius (100) when region is null or not valid. getRegionAddress falls
     * back to an empty string in the same way.
     */
    public final int getRadius() {
        return region != null && region.isValid() ? region.radius : defaultRadius;
    }

    public final String getRegionAddress() {
        return region != null && region.isValid() ? region.address : "";
    }

    public final void initViews() {
        radiusSeekBar = findViewById(R.id.sb_region_radius);
        // Max is 900, so progress spans 0..900. A stored radius of 500 starts the bar at progress
        // 400.
        radiusSeekBar.setMax(maxRadius - minRadius);
        radiusSeekBar.setProgress(getRadius() - minRadius);
        TextView radiusTextStart = findViewById(R.id.tv_region_text_start);
        radiusTextStart.setText("100m");
        TextView radiusTextEnd = findViewById(R.id.tv_region_text_end);
        radiusTextEnd.setText("1000m");
        addressProgressBar = findViewById(R.id.pb_region_address_loading);
        addressProgressBar.setVisibility(View.GONE);
        radiusText = findViewById(R.id.tv_region_radius);
        radiusText.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(getRadius())));
        TextView regionAddress = findViewById(R.id.tv_region_address);
        regionAddress.setText(getRegionAddress());

        // Maps the cursor column cityName onto text1 of the built-in list row. The adapter starts
        // with no cursor until showSuggestions supplies one.
        final String[] from = new String[]{"cityName"};
        final int[] to = new int[]{android.R.id.text1};
        suggestionAdapter = new SimpleCursorAdapter(BaseMapRegionActivity.this,
                android.R.layout.simple_list_item_1,
                null,
                from,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        //搜索 View
        searchView = findViewById(R.id.sv_region_search);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        // 样式美化
        AutoCompleteTextView searchEditText = searchView.findViewById(
                getResources().getIdentifier("android:id/search_src_text", null, null));
        if (searchEditText != null) {
            searchEditText.setTextColor(getResources().getColor(R.color.c1));
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.t3));
        }

        mapFragment = MapFactory.createMapFragment(this);
        if (mapFragment != null) {
            mapFragment.setMapEventListener(BaseMapRegionActivity.this);
            mapFragment.setGeocodeListener(BaseMapRegionActivity.this);
            mapFragment.setMapLoadListener(BaseMapRegionActivity.this);
            mapFragment.setSuggestionListener(BaseMapRegionActivity.this);
            // Tapping to select a center is enabled only while no valid region exists.
            mapFragment.setTapSelectEnabled(!region.isValid());
            FragmentTransaction transaction = getSupportFragmentManager().m();
            transaction.c(com.facebook.R.id.content, mapFragment, mapFragment.getFragmentTag()).h();
        }
    }

    /**
     * Called from onStart. It sets the event, geocode and suggestion listeners again, but not the
     * load listener, and turns on the my-location layer.
     */
    public final void reattachMapListeners() {
        if (mapFragment != null) {
            mapFragment.setMapEventListener(BaseMapRegionActivity.this);
            mapFragment.setGeocodeListener(BaseMapRegionActivity.this);
            mapFragment.setSuggestionListener(BaseMapRegionActivity.this);
            mapFragment.setMyLocationEnabled(true);
            mapFragment.setTapSelectEnabled(!region.isValid());
        }
    }

    public final void setMapRadius(int radius) {
        if (mapFragment != null) {
            mapFragment.setRadius(radius);
        }
    }

    /**
     * Registers this activity for camera changes. Only the 1.5 s delayed tasks in onMapLoaded and
     * onMapPositionSet call it, after the camera has been moved.
     */
    public void registerMapListener() {
        if (mapFragment == null) {
            return;
        }
        mapFragment.setCameraChangeListener(BaseMapRegionActivity.this);
    }

    public void unregisterMapListener() {
        if (mapFragment == null) {
            return;
        }
        mapFragment.setCameraChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed tasks so they cannot run after destroy.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public interface LoadingListener {
        void hideLoading();

        void showLoading();
    }

    /**
     * The parameter supplies the center, but the circle radius comes from the field this.region.
     * Every caller passes the field itself.
     */
    public final void updateRegionOnMap(Region region) {
        if (mapFragment == null) {
            return;
        }
        if (!TextUtils.isEmpty(lastRequestId))
            mapFragment.removeMarker(lastRequestId);
        mapFragment.clearCircle();
        // 显示 聚圆
        mapFragment.drawCircle(region.getLatLng(), this.region.radius);
        lastRequestId = mapFragment.addMarker("", region.getLatLng(), 0);
    }

    /**
     * Debounce: each call cancels any pending refreshTask and posts it again 1000 ms later. A
     * burst of moves within one second leads to a single lookup after the last move.
     */
    public final void scheduleRefresh() {
        if (handler != null)
            try {
                handler.removeCallbacks(refreshTask);
            } catch (Exception ignored) {
            }
        if (handler != null)
            handler.postDelayed(refreshTask, 1000);
    }

    /**
     * A null or empty list leaves the previous suggestions in place. suggestionCities mirrors the
     * cursor rows, whose _id is the index, so onSuggestionClick can map a position back to a city.
     */
    public final void showSuggestions(List<String> suggestion) {
        if (suggestion != null && suggestion.size() > 0) {
            suggestionCities.clear();
            suggestionCities.addAll(suggestion);
            final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "cityName"});
            for (int i = 0; i < suggestion.size(); i++) {
                c.addRow(new Object[]{i, suggestion.get(i)});
            }
            suggestionAdapter.changeCursor(c);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Converts progress to meters (progress 0 gives 100 m) and updates the circle, region.radius,
     * the label and the zoom. This listener is attached only in onMapLoaded.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == radiusSeekBar) {
            int radius = progress + minRadius;
            setMapRadius(radius);
            region.radius = radius;
            radiusText.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(radius)));
            mapFragment.setZoom(mapFragment.getZoomForRadius(region.radius));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mapFragment != null) {
            mapFragment.searchLocation(query, 5);
            // The next onMapMoveEnd is skipped, so that camera move does not overwrite the center.
            skipNextCallback = true;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (mapFragment != null) {
            // Every keystroke requests suggestions; results come back through onSuggestionsLoaded.
            mapFragment.requestSuggestions(query);
        }
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        if (suggestionCities != null && suggestionCities.size() > 0) {
            String city = suggestionCities.get(position);
            // Submitting via setQuery(city, true) sends the chosen city through onQueryTextSubmit.
            searchView.setQuery(city, true);
        }
        return false;
    }

    @Override
    public void onAddressResult(CustomLatLng position, String address) {
        // An empty address is stored as a single space, so region.address is never empty after a
        // result. A toast then shows a retry message or a no-network message, depending on
        // connectivity.
        region.address = TextUtils.isEmpty(address) ? " " : address;
        TextView regionAddress = findViewById(R.id.tv_region_address);
        regionAddress.setText(region.address);
        setLoading(false);
        if (TextUtils.isEmpty(address)) {
            ToastUtil.show(this, ContextUtils.isNetworkAvailable(this) ? R.string.toast_fail_retry : R.string.error_no_network);
        }
    }

    /**
     * 更新 区域 中心点
     */
    @Override
    public void onLatLngSelected(CustomLatLng latLng) {
        // Moves the center and schedules an address lookup.
        region.latitude = latLng.getLatitude();
        region.longitude = latLng.getLongitude();
        updateRegionOnMap(region);
        scheduleRefresh();
    }

    /**
     * 设置地图 中心点
     */
    @Override
    public void onMapPositionSet(CustomLatLng latLng) {
        if (mapFragment == null) return;
        // Acts only while no valid region exists. The radius is read back from the seek bar, e.g.
        // progress 0 gives 100 m.
        if (!region.isValid()) {
            region.latitude = latLng.getLatitude();
            region.longitude = latLng.getLongitude();
            region.radius = radiusSeekBar.getProgress() + minRadius;
            updateRegionOnMap(region);
            // 中心点 聚焦
            mapFragment.moveCamera(latLng, true);
            // 添加事件
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleRefresh();
                    registerMapListener();
                }
            }, 1500);
        }
    }

    /**
     * 地图 移动
     */
    @Override
    public void onMapMoveEnd(CustomLatLng latLng) {
        // Consumes the flag set in onQueryTextSubmit, ignoring exactly one move.
        if (skipNextCallback) {
            skipNextCallback = false;
            return;
        }
        region.latitude = latLng.getLatitude();
        region.longitude = latLng.getLongitude();
        updateRegionOnMap(region);
        scheduleRefresh();
    }

    @Override
    public void onSuggestionsLoaded(List<String> cities) {
        showSuggestions(cities);
    }

    /**
     * 地图加载完成
     */
    @Override
    public void onMapLoaded() {
        // 事件 监听
        radiusSeekBar.setOnSeekBarChangeListener(BaseMapRegionActivity.this);
        // With a preset region, it draws the circle and centers the camera. After 1.5 s it
        // schedules the address lookup and starts listening to camera changes.
        if (region.isValid()) {
            updateRegionOnMap(region);
            // 预先 地址定位
            mapFragment.moveCamera(region.getLatLng(), true);
            // 事件 延迟
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleRefresh();
                    registerMapListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the map listeners each time the activity becomes visible.
        reattachMapListeners();
    }
}
