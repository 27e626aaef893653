/*
 * Shows one saved location on a map with its title, resolved street address and recorded time, and
 * offers a navigation dialog for it. onCreate reads the title, type and position from the intent
 * and finishes at once if the title or position is missing. setupViews builds the marker, requests
 * the address asynchronously and attaches a map fragment from MapFactory. A loading dialog stays
 * up until onMapLoaded, which then draws the marker. Location updates redraw the map with both the
 * marker and the new point.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import b.m.a.r;

import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.CustomMarker;
import com.zenranor.blehunter.entity.Position;
import com.zenranor.blehunter.findthing.R;

import app.common.core.location.geocode.AddressListener;
import app.common.core.location.geocode.AddressResolver;
import app.common.core.location.geocode.AddressResult;
import app.common.core.ui.component.MapFactory;
import app.common.core.ui.component.MapEventListener;
import app.common.core.ui.component.SuggestionListener;
import app.common.core.ui.component.dialog.DialogUtils;
import app.common.core.ui.component.dialog.LoadingDialog;
import app.common.core.ui.component.dialog.NavigationDialog;
import app.common.core.ui.component.map.MapFragment;
import app.common.core.util.StringFormatUtils;

import java.util.ArrayList;

public class LocationDetailActivity extends BaseActivity implements View.OnClickListener, MapEventListener, SuggestionListener{

    public String title;
    public int type;
    public Position position;
    public CustomMarker marker;
    public MapFragment mapFragment;

    public TextView addressView;
    public AddressResolver geocoder;

    public static TextView getAddressView(LocationDetailActivity activity) {
        return activity.addressView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);

        Intent intent = safeIntent(getIntent());
        title = intent.getStringExtra("title");
        // The type defaults to 0 when absent, and createMarker maps 0 to marker type 1.
        type = intent.getIntExtra("type", 0);
        position = intent.getParcelableExtra("position");

        if (TextUtils.isEmpty(title) || null == position) {
            finish();
            return;
        }
        setTitleText(title);
        setupViews();
        // The loading dialog is shown only when a map fragment exists, because only onMapLoaded
        // dismisses it.
        if (null != mapFragment) {
            LoadingDialog.show(this);
        }
    }

    public final void requestAddress(Position p){
        if(null == p){
            return;
        }

        // The result arrives through a callback. It is dropped if the activity is finishing, and
        // only status 0 writes the address, so any other status leaves the field unchanged.
        getGeocoder().getAddress(p.latitude, p.longitude, new AddressListener() {
            @Override
            public void onAddressResult(AddressResult result, int status) {
                if(isFinishing()){
                    return;
                }
                if (status == 0){
                    if(addressView != null){
                        addressView.setText(result.getAddress());
                    }
                }
            }
        });
    }

    public final void setupViews() {
        // The marker is built before the map exists. It is drawn later, in onMapLoaded, not here.
        createMarker(title, type, position);
        TextView titleView = findViewById(R.id.tv_name);
        titleView.setText(title);
        addressView = findViewById(R.id.tv_address);
        TextView timeView = findViewById(R.id.tv_location_time);

        if (null != position) {
            requestAddress(position);
            timeView.setText(StringFormatUtils.formatTime(position.time));
        }

        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        // MapFactory may return null. In that case the screen shows the text fields only, and no
        // loading dialog is shown.
        mapFragment = MapFactory.create(this);
        if (null != mapFragment) {
            mapFragment.setMapListener(this);
            mapFragment.setMyLocationEnabled(false);
            mapFragment.setLocationListener(this);
            r transaction = getSupportFragmentManager().m();
            transaction.c(R.id.content, mapFragment, mapFragment.getFragmentTag()).h();
        }
    }

    /**
     * Returns an empty string when there is no map or no marker, so showMarker can assign the
     * result without checking.
     */
    public final String buildInfoText(CustomMarker m){
        if(null == mapFragment || m == null){
            return "";
        }
        return mapFragment.getMarkerInfo(null, m.getLatLng(), m.type);
    }

    /**
     * Sets the marker's info text just before showing its single point. Does nothing if
     * createMarker returned early.
     */
    public final void showMarker() {
        if (null == marker) {
            return;
        }
        ArrayList<CustomLatLng> list = new ArrayList<>();
        list.add(marker.getLatLng());
        marker.info = buildInfoText(marker);
        if (mapFragment != null) {
            mapFragment.showPoints(list, true);
        }
    }

    /**
     * Passes the title and coordinates to NavigationDialog through a Bundle. A null marker shows
     * nothing.
     */
    public final void showLocationDialog(CustomMarker marker) {
        if (null != marker) {
            Bundle args = new Bundle();
            args.putString("title", marker.title);
            args.putDouble("latitude", marker.latitude);
            args.putDouble("longitude", marker.longitude);
            NavigationDialog dialog = NavigationDialog.newInstance(args);
            dialog.show(this.getSupportFragmentManager());
        }
    }

    public final void createMarker(String title, int type, Position position) {
        int target_type = 0;
        if (TextUtils.isEmpty(title) || position == null) {
            return;
        }
        // Maps the intent type to the marker type by adding one: 0 gives 1, 1 gives 2 and 2 gives
        // 3. Any other value, such as 5 or -1, gives 0.
        switch (type) {
            case 0:
                target_type = 1;
                break;
            case 1:
                target_type = 2;
                break;
            case 2:
                target_type = 3;
                break;
            default:target_type = 0;
        }
        marker = new CustomMarker(target_type, title, position);
    }

    /**
     * Created on the first address request and reused afterwards.
     */
    public final AddressResolver getGeocoder() {
        if (null == geocoder){
            geocoder = new AddressResolver(this);
        }
        return geocoder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_map_switch){
            showLocationDialog(marker);

        }
    }

    @Override
    public void onMapLoaded() {
        // The dialog is dismissed before the null check, so it closes even when there is no
        // fragment to draw on.
        DialogUtils.dismissLoading(LocationDetailActivity.this);
        if (null == mapFragment) {
            return;
        }

        showMarker();
    }

    @Override
    public void onMyLocationChanged(CustomLatLng p) {
        // The marker's point goes first and the new location second. With no marker, only the new
        // point is shown.
        ArrayList<CustomLatLng> list = new ArrayList<>();
        if (marker != null){
            list.add(marker.getLatLng());
        }
        list.add(p);

        if (mapFragment != null) {
            mapFragment.showPoints(list, true);
        }
    }
}
