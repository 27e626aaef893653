/*
 * Shows one location record on a map, with its title, time and a looked-up address. onCreate reads
 * "title", "type" and "position" extras. initViews builds the marker, starts reverse geocoding for
 * the address line, and adds the map fragment with this activity as its listener. Once the map
 * reports it has loaded, the marker is drawn as a one-point route. A location picked on the map
 * redraws the route from the marker to that point. The switch icon opens a chooser dialog for the
 * marker's coordinates.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.FormatUtils;

import java.util.ArrayList;

public class LocationDetailActivity extends BaseActivity implements View.OnClickListener,
        MapResponseListener.LoadedListener, MapResponseListener.LocationListener {
    public BaseMapFragment mapFragment;
    /**
     * Stays null when the title or position is missing, and every later step skips a null marker.
     */
    public CustomMarker marker;

    public TextView addressView;

    public String title;
    public int type;
    public Position position;
    /**
     * Created on the first lookup from that position's coordinates and reused afterwards.
     */
    public GeocoderClient geocoder;

    public final void createMarker(String title, int type, Position position) {
        // Without a title and position no marker is made, so nothing is drawn and the chooser does
        // nothing.
        if (TextUtils.isEmpty(title) || position == null) {
            return;
        }
        // Record type 0/1/2 maps to marker type 1/2/3, anything else to 0
        int markerType = 0;
        switch (type) {
            case 0:
                markerType = 1;
                break;
            case 1:
                markerType = 2;
                break;
            case 2:
                markerType = 3;
                break;
        }
        marker = new CustomMarker(markerType, title, position);
    }

    public final void initViews() {
        createMarker(title, type, position);
        TextView nameView = findViewById(R.id.tv_name);
        nameView.setText(title);
        addressView = findViewById(R.id.tv_address);
        TextView timeView = findViewById(R.id.tv_location_time);
        // The address lookup and the time line depend on a position. Without one both stay empty.
        if (position != null) {
            reverseGeocode(position);
            timeView.setText(FormatUtils.formatDateTime(position.time));
        }
        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        mapFragment = MapFragmentFactory.createMapFragment(this);
        // When the factory returns no fragment, no listeners are set and nothing is added, so
        // onMapLoaded never draws.
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationEnabled(false);
            mapFragment.setLocationListener(this);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, mapFragment, mapFragment.getSelectedText()).commit();
        }
    }

    public final void reverseGeocode(Position position) {
        if (position == null) {
            return;
        }
        double lat = position.latitude;
        double lng = position.longitude;

        if (geocoder == null) {
            geocoder = GeocodeClientManager.createClient(lat, lng);
        }
        geocoder.reGeocode(this, lat, lng, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocoded(MixAddress result, int code) {
                // The answer may arrive after the screen is closing. In that case it is dropped,
                // and only result code 0 updates the address view.
                if (isFinishing()) {
                    return;
                }
                if (code == 0 && addressView != null) {
                    addressView.setText(result.getDisplayAddress());
                }
            }
        });
    }

    public final String getMarkerLabel(CustomMarker marker) {
        // Empty when there is no map fragment or no marker. Otherwise the fragment builds the
        // label from the marker's position and type.
        return (mapFragment == null || marker == null) ? "" :
                mapFragment.buildMarkerLabel(null, marker.getLatLng(), marker.type);
    }

    public final void showMarkerOnMap() {
        if (marker == null) {
            return;
        }
        // A route with a single point places just the marker. The label is set before drawing.
        ArrayList<CustomLatLng> latLngs = new ArrayList<>();
        latLngs.add(marker.getLatLng());
        marker.label = getMarkerLabel(marker);
        if (mapFragment != null) {
            mapFragment.drawRoute(latLngs, true);
        }
    }

    public final void showMapChooser(CustomMarker marker) {
        if (marker == null) {
            return;
        }
        // The dialog receives only the marker's title and coordinates under these keys.
        Bundle args = new Bundle();
        args.putString("title", marker.title);
        args.putDouble("latitude", marker.latitude);
        args.putDouble("longitude", marker.longitude);
        MapChooseBLDialog.newInstance(args).showBottomSheet(getSupportFragmentManager());
    }

    @Override
    public void onLocationChanged(CustomLatLng latLng) {
        // The route starts at the marker when there is one, so it runs from the record to the
        // picked point. Without a marker it holds only the picked point.
        ArrayList<CustomLatLng> latLngs = new ArrayList<>();
        if (marker != null) {
            latLngs.add(marker.getLatLng());
        }
        latLngs.add(latLng);
        if (mapFragment != null) {
            mapFragment.drawRoute(latLngs, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_map_switch) {
            showMapChooser(marker);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        // The extra keys match those written by LocationListActivity.openRecordDetail. A missing
        // type defaults to 0, which createMarker maps to marker type 1.
        Intent intent = finishIfNull(getIntent());
        this.title = intent.getStringExtra("title");
        this.type = intent.getIntExtra("type", 0);
        this.position = intent.getParcelableExtra("position");
        if (TextUtils.isEmpty(title) || position == null) {
            finish();
            return;
        }
        setActionBarTitleText(title);
        initViews();
        // The loading dialog is shown after the map fragment has been added.
        LoadingDialogFragment.showLoading(this);
    }

    @Override
    public void onMapLoaded() {
        ProgressDialogFragment.dismissProgress(this);
        if (mapFragment == null) {
            return;
        }
        // The marker is drawn only after the map has reported it is loaded.
        showMarkerOnMap();
    }
}
