/*
 * Lets the user pick a circular map region (centre, radius, reverse-geocoded address) and keeps
 * the map fragment, the radius seek bar, the address label and a search box in step. A centre
 * comes from the device location (only while the region is still invalid), a finished camera move
 * or an address search. Each then redraws the marker and circle through updateRegionOnMap and
 * asks for a reverse geocode through scheduleGeocode. The address reply
 * arrives in onGeocodeResult. The region field is the shared state every callback writes into.
 */
package com.wellelio.nutapp.ui.common;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.Region;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseMapRegionActivity extends BaseActivity implements
        SeekBar.OnSeekBarChangeListener,
        MapResponseListener.LoadedListener,
        MapResponseListener.InputTipsListener,
        MapResponseListener.GeocodeSearchListener,
        MapResponseListener.CameraChangeListener,
        MapResponseListener.LocationListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener  {
    public interface OnReGeocodeListener{
        void onReGeocodeStart();
        void onReGeocodeFinish();
    }

    /**
     * Radius bounds in metres; the seek bar covers only the span between them, so its progress is
     * an offset from minRadius.
     */
    public final int minRadius = 100;

    public final int maxRadius = 1000;

    public final int defaultRadius = 100;

    public Region region = new Region();

    public TextView radiusText;

    public SeekBar radiusSeekBar;

    public ProgressBar addressProgressBar;

    public SearchView searchView;

    public SimpleCursorAdapter suggestionAdapter;

    public BaseMapFragment mapFragment;

    public String title;

    public Handler handler;

    public OnReGeocodeListener reGeocodeListener;

    /**
     * Position of the last reverse-geocode request, used by geocodeRunnable to skip repeats.
     */
    public CustomLatLng lastLatLng = null;

    // Set after a search is submitted so the resulting camera move is not treated as a user drag
    public boolean skipNextCameraChange;

    public ArrayList<String> suggestions = new ArrayList<>();

    /**
     * Id returned by addMarker, kept so the previous marker can be removed before a new one is
     * added.
     */
    public String lastRequestId;

    // Reverse-geocodes the region's position, but only if it moved since the last request
    public Runnable geocodeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mapFragment != null && region != null) {
                // Exact double comparison: any movement, however small, triggers a new request,
                // while an unchanged centre is never re-geocoded.
                if (lastLatLng == null || lastLatLng.getLatitude() != region.latitude || lastLatLng.getLongitude() != region.longitude){
                    setAddressLoading(true);
                    mapFragment.reverseGeocode(region.getLatLng());
                    lastLatLng = region.getLatLng();
                }
            }
        }
    };

    public final String getRegionAddress() {
        return region != null && region.isValid() ? region.address : "";
    }

    public final int getRegionRadius() {
        // Until the region is valid the UI starts at defaultRadius, so the seek bar sits at
        // progress 0.
        return region != null && region.isValid() ? region.radius : defaultRadius;
    }

    public Region getRegion() {
        return region;
    }

    public void updateRegion(String address, double latitude, double longitude, int radius) {
        region.address = address;
        region.latitude = latitude;
        region.longitude = longitude;
        region.radius = radius;
    }

    /**
     * Subclasses must call this before onCreate reaches setActionBarTitleText, or the title shown
     * is null.
     */
    public void loadTitle(int res) {
        try {
            this.title = getString(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initViews() {
        radiusSeekBar = findViewById(R.id.sb_region_radius);
        // With 100 and 1000 the bar runs 0..900; a radius of 350 is shown as progress 250.
        radiusSeekBar.setMax(maxRadius - minRadius);
        // No change listener is attached yet, so this initial position does not reach the map.
        radiusSeekBar.setProgress(getRegionRadius() - minRadius);
        TextView startText = findViewById(R.id.tv_region_text_start);
        startText.setText(minRadius + "m");
        TextView endText = findViewById(R.id.tv_region_text_end);
        endText.setText(maxRadius + "m");
        addressProgressBar = findViewById(R.id.pb_region_address_loading);
        addressProgressBar.setVisibility(View.GONE);

        radiusText = findViewById(R.id.tv_region_radius);
        radiusText.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(getRegionRadius())));

        TextView addressText = findViewById(R.id.tv_region_address);
        addressText.setText(getRegionAddress());

        String[] from = {"cityName"};
        int[] to = {android.R.id.text1};
        suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null,
                from,
                to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );

        searchView = findViewById(R.id.sv_region_search);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        // Looks up the platform search text field by resource name to restyle it; the null check
        // covers a missing view.
        TextView textView = (AutoCompleteTextView) searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.c1));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.t3));
        }

        mapFragment = MapFragmentFactory.createMapFragment(this);
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setInputTipsListener(this);
            mapFragment.setGeocodeSearchListener(this);
            // Auto-locate only when there is no valid region to show, so an existing region is not
            // replaced by the device position.
            mapFragment.setAutoLocate(!region.isValid());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, mapFragment, mapFragment.getSelectedText()).commit();
        }
    }

    public final void setAddressLoading(boolean isLoading) {
        // Starting a lookup blanks the address and shows the spinner; finishing hides the spinner,
        // and onGeocodeResult sets the text.
        if (isLoading) {
            if (reGeocodeListener != null) {
                reGeocodeListener.onReGeocodeStart();
            }
            TextView addressText = findViewById(R.id.tv_region_address);
            addressText.setText("");
            addressProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (reGeocodeListener != null) {
                reGeocodeListener.onReGeocodeFinish();
            }
            addressProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindFragment();
    }

    /**
     * Runs on every start to re-register callbacks and re-enable location after the activity
     * returns to the foreground.
     */
    public final void bindFragment() {
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setGeocodeSearchListener(this);
            mapFragment.setLocationEnabled(true);
            mapFragment.setAutoLocate(!region.isValid());
        }
    }

    public final void setFragmentRadius(int radius) {
        if (mapFragment != null) {
            mapFragment.setCircleRadius(radius);
        }
    }

    public void attachCameraListener() {
        if (mapFragment == null) {
            return;
        }
        mapFragment.setCameraChangeListener(this);
    }

    public void setReGeocodeListener(OnReGeocodeListener listener) {
        this.reGeocodeListener = listener;
    }

    public final void updateRegionOnMap(Region region) {
        if (mapFragment == null) {
            return;
        }
        if (!TextUtils.isEmpty(lastRequestId)) {
            mapFragment.removeMarker(lastRequestId);
        }
        mapFragment.clearCircle();
        // The centre comes from the argument but the radius always from this.region.
        mapFragment.drawCircle(region.getLatLng(), this.region.radius);
        // Empty title, marker type 0; the returned id replaces the old one so only one marker
        // stays on the map.
        lastRequestId = mapFragment.addMarker("", region.getLatLng(), 0);
    }

    public final void showSuggestions(List<String> tips) {
        // A null or empty result leaves the previous suggestions and cursor in place.
        if (tips != null && tips.size() > 0) {
            suggestions.clear();
            suggestions.addAll(tips);
            // The _ID column is required by CursorAdapter; rows share indexes with the suggestions
            // list so a clicked position maps back to its text.
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "cityName"}); 
            for (int i = 0; i < tips.size(); i++) {
                cursor.addRow(new Object[]{i, tips.get(i)});
            }
            suggestionAdapter.changeCursor(cursor); 
        }
    }

    /**
     * Debounces lookups: each call cancels the pending run and restarts the one-second delay, so
     * camera moves within a second of each other cause a single reverse geocode.
     */
    public final void scheduleGeocode() {
        if (handler != null) {
            try{
                handler.removeCallbacks(geocodeRunnable);
            } catch (Exception ignore) {}
        }
        // handler is null until onCreate finishes, so early calls do nothing.
        if (handler != null) {
            handler.postDelayed(geocodeRunnable, 1000);
        }
    }

    public void detachCameraListener() {
        if (mapFragment == null) {
            return;
        }
        mapFragment.setCameraChangeListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_region);
        setActionBarTitleText(this.title);
        initViews();
        // Created after initViews, which is why the methods that use it check for null.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMapLoaded() {
        // The radius listener is attached only once the map exists, since onProgressChanged drives
        // the map's circle and zoom.
        radiusSeekBar.setOnSeekBarChangeListener(this);
        if (region.isValid()) {
            updateRegionOnMap(region);
            mapFragment.moveToLocation(region.getLatLng());
            // The camera listener is attached only after this delay, so camera changes before then
            // do not overwrite the region.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleGeocode();
                    attachCameraListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onGeocodeSearched(CustomLatLng latLng) {
        region.latitude = latLng.getLatitude();
        region.longitude = latLng.getLongitude();
        updateRegionOnMap(region);
        scheduleGeocode();
    }

    @Override
    public void onCameraChangeFinish(CustomLatLng latLng) {
        // Consumes the flag set by onQueryTextSubmit once; the next finished camera move updates
        // the region again.
        if (skipNextCameraChange) {
            skipNextCameraChange = false;
            return;
        }
        region.latitude = latLng.getLatitude();
        region.longitude = latLng.getLongitude();
        updateRegionOnMap(region);
        scheduleGeocode();
    }

    @Override
    public void onLocationChanged(CustomLatLng latLng) {
        if (mapFragment == null) {
            return;
        }
        // Location fixes only seed a region that is not yet valid; after that the user positions
        // it by dragging or searching.
        if (!region.isValid()) {
            region.latitude = latLng.getLatitude();
            region.longitude = latLng.getLongitude();
            // Reads the radius back from the bar, e.g. progress 0 gives 100 m.
            region.radius = radiusSeekBar.getProgress() + minRadius;
            updateRegionOnMap(region);
            mapFragment.moveToLocation(latLng);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleGeocode();
                    attachCameraListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onGeocodeResult(CustomLatLng latLng, String address) {
        // An empty reply is stored as a single space, so region.address is never empty after a
        // reply.
        region.address = TextUtils.isEmpty(address) ? " " : address;
        TextView addressText = findViewById(R.id.tv_region_address);
        addressText.setText(region.address);
        setAddressLoading(false);
        if (TextUtils.isEmpty(address)) {
            // Picks the message from the connectivity check: retry when connected, otherwise
            // no-network.
            ToastUtils.showToastResource(this, GeneralUtil.isNetworkConnected(this) ? R.string.toast_fail_retry : R.string.error_no_network);
        }
    }

    @Override
    public void onInputTips(List<String> tips) {
        showSuggestions(tips);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == radiusSeekBar) {
            // Progress 250 becomes a 350 m radius, which updates the circle, the region, the label
            // and the zoom level together.
            int radius = progress + minRadius;
            setFragmentRadius(radius);
            region.radius = radius;
            radiusText.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(radius)));
            mapFragment.setZoom(mapFragment.getZoomForRadius(region.radius));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mapFragment != null) {
            // The search result arrives in onGeocodeSearched, which moves the marker and schedules a
            // reverse geocode.
            mapFragment.searchAddress(query, 5);
            // Set only when a search was actually sent.
            skipNextCameraChange = true;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mapFragment != null) {
            // Runs on every keystroke; the tips come back through onInputTips into
            // showSuggestions.
            mapFragment.requestInputTips(newText);
        }
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        if (suggestions != null && suggestions.size() > 0) {
            String queryVal = suggestions.get(position); 
            // Submitting the query routes the click through onQueryTextSubmit, so it searches just
            // like a typed query.
            searchView.setQuery(queryVal, true);
        }
        return false;
    }
}
