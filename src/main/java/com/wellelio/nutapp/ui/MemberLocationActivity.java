/*
 * Shows one group member's last known location on a map, with a sliding panel of details: name,
 * battery, nickname, address and time. onCreate reads the member from the intent extra "member",
 * builds the views and map fragment, fills the panel, observes the member's latest location from a
 * view model and broadcasts the member. Each new Position replaces the CustomMarker and starts a
 * reverse geocode for the address text. Drawing the marker waits on both mapLoaded and a marker.
 * Map listeners are attached in onStart and detached in onStop, and the panel lets the user set a
 * remark or remove the member through the API.
 */
package com.wellelio.nutapp.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MemberLocationActivity extends BaseActivity implements MapResponseListener.LoadedListener, MapResponseListener.GeocodeSearchListener, MapResponseListener.LocationListener, View.OnClickListener {

    private Member member;
    private BaseMapFragment mapFragment;
    private ImageView batteryView;
    private TextView nameView;
    private TextView nicknameView;
    private TextView locationView;
    private TextView timeView;

    /**
     * Latest position from the location observer; refreshMemberInfo prefers it over the copy
     * cached in PrefUtils.
     */
    private Position position;

    /**
     * Created lazily from the first coordinate pair that is reverse geocoded, then reused for all
     * later lookups.
     */
    private GeocoderClient geocoder;
    /**
     * Together with longitude, written only in the reverse geocode callback, and only when
     * errorCode is 0.
     */
    private double latitude;
    private double longitude;
    /**
     * Set by onMapLoaded; until it is true refreshMarkerOnMap returns without drawing.
     */
    private boolean mapLoaded = false;

    /**
     * Replaced on every createMarker call; null until a position arrives.
     */
    private CustomMarker marker;

    /**
     * Must run after setContentView and after member is assigned, because it looks up views and
     * uses member to decide on the delete button.
     */
    private void initViews() {
        findViewById(R.id.iv_map_my_location).setOnClickListener(this);
        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        // The factory may return null, so every later use of mapFragment checks for it.
        mapFragment = MapFragmentFactory.createMapFragment(this);
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setGeocodeSearchListener(this);
            // attachMapListeners sets the same listeners again in onStart, after
            // detachMapListeners may have cleared them in onStop.
            mapFragment.setLocationEnabled(true);
            getSupportFragmentManager().beginTransaction().add(R.id.content, mapFragment, mapFragment.getSelectedText()).commit();
        }

        SlidingUpPanelLayout panelLayout = findViewById(R.id.sliding_layout);
        // The collapsed panel height is 120 dp converted to pixels for the current screen density.
        int panelHeight = (int) UIUtils.dpToPx(120f);
        panelLayout.setPanelHeight(panelHeight);
        panelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }

            @Override
            public void onPanelSlide(View view, float slideOffset) {

            }
        });
        nameView = findViewById(R.id.tv_member_name);
        batteryView = findViewById(R.id.iv_member_battery_level);
        nicknameView = findViewById(R.id.tv_member_nickname);
        locationView = findViewById(R.id.tv_member_location);
        timeView = findViewById(R.id.tv_member_time);
        // Only another member gets a visible delete button with a click handler; for a null member
        // or the user's own entry it stays hidden and unwired.
        if(member == null || member.isMyself()) {
            findViewById(R.id.btn_member_delete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_member_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_member_delete).setOnClickListener(this);
        }
    }

    private void attachMapListeners() {
        if (mapFragment != null) {
            mapFragment.setLoadedListener(this);
            mapFragment.setLocationListener(this);
            mapFragment.setGeocodeSearchListener(this);
            mapFragment.setLocationEnabled(true);
        }
    }

    /**
     * Stops any running location request before clearing the listeners, so no map callback reaches
     * the activity after onStop.
     */
    private void detachMapListeners() {
        if (mapFragment != null) {
            mapFragment.stopLocating();
            mapFragment.setLoadedListener(null);
            mapFragment.setLocationListener(null);
            mapFragment.setGeocodeSearchListener(null);
        }
    }

    /**
     * Builds the label from the marker's title, coordinates and type through the map fragment;
     * returns an empty string when either the fragment or the marker is missing.
     */
    private String getMarkerTitle(CustomMarker marker) {
        if (mapFragment != null && marker != null) {
            return mapFragment.buildMarkerLabel(marker.title, marker.getLatLng(), marker.type);
        }
        return "";
    }

    /**
     * Redraws the single marker: clears all map markers, stores a freshly built label as markerId,
     * then adds the marker at its coordinates. It is called from onMapLoaded, showPosition and
     * onLocationChanged, and returns early until the map is loaded and a marker exists.
     */
    private void refreshMarkerOnMap() {
        if (!mapLoaded || marker == null) {
            return;
        }
        if (mapFragment != null) {
            mapFragment.clearMarkers();
        }
        marker.markerId = getMarkerTitle(marker);
        if (mapFragment != null) {
            mapFragment.addMarker(marker.getLatLng(), true);
        }
    }

    /**
     * Puts a placeholder string in the location text, replaces the marker and starts a reverse
     * geocode whose callback later overwrites that text with the address. The marker and geocode
     * steps run only when locationView exists; the time text is formatted from position.time on
     * its own.
     */
    private void showPosition(Position position) {
        if (position != null) {
            if (locationView != null) {
                locationView.setText(getString(R.string.location_record_view_on_map));
                createMarker(position);
                refreshMarkerOnMap();
                reverseGeocode(position.latitude, position.longitude);
            }
            if (timeView != null) {
                String posTime = FormatUtils.formatLocationTime(this, position.time);
                timeView.setText(posTime);
            }
        }
    }

    /**
     * The parameters are final so the callback records the pair that was actually resolved; a
     * nonzero errorCode leaves the placeholder text in place.
     */
    private void reverseGeocode(final double latitude, final double longitude) {
        if (geocoder == null) {
            geocoder = GeocodeClientManager.createClient(latitude, longitude);
        }
        geocoder.reGeocode(this, latitude, longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocoded(MixAddress result, int errorCode) {
                if (errorCode == 0) {
                    MemberLocationActivity.this.latitude = latitude;
                    MemberLocationActivity.this.longitude = longitude;
                    if (locationView != null) {
                        locationView.setText(result.getAddress());
                    }
                }
            }
        });
    }

    /**
     * Passes the marker's title and coordinates to the bottom-sheet dialog as arguments; nothing
     * is shown when there is no marker yet or the activity is finishing.
     */
    private void showMapChooseDialog(CustomMarker marker) {
        if (marker != null && !isFinishing()) {
            Bundle args = new Bundle();
            args.putString("title", marker.title);
            args.putDouble("latitude", marker.latitude);
            args.putDouble("longitude", marker.longitude);
            MapChooseBLDialog mapChooseBLDialog = MapChooseBLDialog.newInstance(args);
            mapChooseBLDialog.showBottomSheet(getSupportFragmentManager());
        }
    }

    /**
     * Titles the marker with the formatted position time and gives it type 3; onLocationChanged
     * only moves markers of type 2, so this marker stays at the member's position.
     */
    private void createMarker(Position position) {
        if (position == null) {
            return;
        }
        String title = FormatUtils.formatDateTime(position.time);
        marker = new CustomMarker(3, title, position);
    }

    private void showDeleteConfirmDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(getString(R.string.dtitle_delete_nut));
        builder.setMessage(R.string.member_dmsg_detele_member);
        builder.setNegativeButton(R.string.dbtn_cancel, null);
        builder.setPositiveButton(R.string.dbtn_confirm, (dialog, which) -> onDeleteConfirmed(dialog, which));
        BaseDialogFragment fragment = builder.build();
        fragment.showInActivity(this);
    }

    /**
     * Removes the member held in the field; the dialog and button arguments are not read.
     */
    private void onDeleteConfirmed(DialogFragment dialog, int which) {
        removeMember(member);
    }

    private void showRemarkInputDialog(String originName) {
        // The current remark pre-fills the input, and the confirm callback reads the entered text
        // back from the same dialog.
        InputTextDialogFragment fragment = InputTextDialogFragment.newInstance(this, getString(R.string.about_device_remark), originName, (dialog, which) -> onRemarkConfirmed(dialog, which));
        fragment.showWithTag(this, "");
    }

    private void showLocationFailureDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(R.string.member_location_failure_title);
        builder.setMessage(R.string.member_location_failure_tips);
        builder.setPositiveButton(R.string.dbtn_iknow, null);
        BaseDialogFragment fragment = builder.build();
        fragment.showInActivity(this);
    }

    /**
     * Casts the dialog back to InputTextDialogFragment to read the text, updates the panel at once
     * and then persists the change through updateMember; with no member nothing changes.
     */
    private void onRemarkConfirmed(DialogFragment dialog, int which) {
        if (member != null) {
            InputTextDialogFragment fragment = (InputTextDialogFragment) dialog;
            member.remark = fragment.getText();
            refreshMemberInfo();
            updateMember(member);
        }
    }

    /**
     * Calls the group API with the member's groupCode and userCode. A result that passes
     * AppRetrofit.isSuccess broadcasts a member sync and leaves the screen through onBackPressed.
     * A result that fails that check only dismisses the progress dialog, while a request error
     * also logs and shows a retry toast.
     */
    private void removeMember(final Member member) {
        if (member == null) {
            return;
        }
        LoadingDialogFragment.showLoading(this);
        AppRetrofit.getApiService().removeGroupMember(member.groupCode, member.userCode).enqueue(new ResultCallback() {
            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.dismissProgress(MemberLocationActivity.this);
                Timber.d("Member remove fail, error %s", error.toString());
                ToastUtils.showToastResource(MemberLocationActivity.this, R.string.toast_fail_retry);
            }

            @Override
            public void onSuccess(String result) {
                ProgressDialogFragment.dismissProgress(MemberLocationActivity.this);
                if (AppRetrofit.isSuccess(result)) {
                    Timber.i("Member remove success");
                    ToastUtils.showToastResource(MemberLocationActivity.this, R.string.toast_success);
                    broadcastSyncMember();
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Fills the panel from member. The displayed name is the localized myself string, else a
     * non-empty remark, else member.name, with the device name appended when a device exists; for
     * example remark "Work" with device "Keys" shows "Work (Keys)".
     */
    private void refreshMemberInfo() {

        if (member != null) {
            if (nameView != null) {
                String name = member.name;
                if (member.isMyself()) {
                    name = getString(R.string.global_myself);
                } else if (!TextUtils.isEmpty(member.remark)) {
                    name = member.remark;
                }
                MemberDevice device = member.device;
                String memberName = device != null ? String.format("%s (%s)", name, device.deviceName) : name;
                nameView.setText(memberName);
                // The icon and the click action follow the same checks: with location disabled, a
                // warning icon opens the failure dialog. Otherwise another member gets an edit
                // icon that opens the remark dialog, and the user's own entry gets neither. The
                // listener captures locationEnabled as read at this refresh, and each refresh
                // replaces it.
                boolean locationEnabled = member.isLocationEnabled();
                if (!locationEnabled) {
                    UIUtils.setCompoundDrawable(nameView, R.drawable.img_list_toast_warn2, false);
                } else if (!member.isMyself()) {
                    UIUtils.setCompoundDrawable(nameView, R.drawable.ic_list_edit_name, false);
                }
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!locationEnabled) {
                            showLocationFailureDialog();
                        } else if (!member.isMyself()) {
                            showRemarkInputDialog(member.remark);
                        }
                    }
                });
            }
            if (batteryView != null) {
                if (member.device != null) {
                    // Defaults to 50 when the member reports no level. The bands are 80 and above
                    // full, 60 to 79 under full, 20 to 59 half and 0 to 19 low; for example 45
                    // gives the half icon and the text 45%.
                    int battery =  50;
                    if (member.hasBatteryLevel()) {
                        battery = member.device.batteryLevel;
                    }
                    int iconRes = R.drawable.ic_list_battery_full;
                    if (battery < 80) {
                        if (battery >= 60) {
                            iconRes = R.drawable.ic_list_battery_under_full;
                        } else if (battery >= 20) {
                            iconRes = R.drawable.ic_list_battery_half;

                        } else if (battery >= 0){
                            iconRes = R.drawable.ic_list_battery_low;

                        }
                    }
                    batteryView.setImageResource(iconRes);
                    TextView batteryTxt = findViewById(R.id.tv_member_battery_level);
                    if (batteryTxt != null) {
                        // Locale.ENGLISH keeps the digits Western whatever the device locale.
                        batteryTxt.setText(String.format(Locale.ENGLISH, "%d%%", battery));
                    }
                }
            }
            nicknameView.setText(String.format("%s: %s", getString(R.string.global_text_nickname), member.nickName));
            // When no observed position has arrived yet, falls back to the location cached in
            // PrefUtils for the member's device code, so the panel has content before the view
            // model delivers.
            if (position != null) {
                showPosition(position);
            } else {
                MemberLocation location = PrefUtils.getMemberLatestLocation(this, member.getDeviceCode());
                if (location != null) {
                    showPosition(location.toPosition());
                }
            }

        }
    }

    /**
     * Observes with this activity as the lifecycle owner, so updates stop when the activity is
     * destroyed. Only the first element of each non-empty list is used; it becomes position and is
     * shown.
     */
    private void observeMemberLocation() {
        if (member == null) {
            return;
        }
        String deviceCode = member.getDeviceCode();
        obtainMemberLocationViewModel(deviceCode, 1).getMemberLocations().observe(this, new Observer<List<MemberLocation>>() {
            @Override
            public void onChanged(List<MemberLocation> memberLocations) {
                if (memberLocations != null && !memberLocations.isEmpty()) {
                    MemberLocation location = memberLocations.get(0);
                    if (location != null) {
                        position = location.toPosition();
                        showPosition(position);
                    }
                }
            }
        });
    }

    @Override
    public void onGeocodeResult(CustomLatLng latLng, String keyword) {

    }

    /**
     * Marks the map ready, dismisses the progress dialog and draws any marker created before
     * loading finished.
     */
    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        ProgressDialogFragment.dismissProgress(this);
        refreshMarkerOnMap();
    }


    /**
     * Builds the route from the member marker, when there is one, to the user's reported position,
     * when it is valid. A list with one point or none is still passed to drawRoute.
     */
    @Override
    public void onLocationChanged(CustomLatLng latLng) {
        ArrayList<CustomLatLng> list = new ArrayList<>();
        if (marker != null) {
            list.add(marker.getLatLng());
        }
        if (latLng != null && latLng.isValid()) {
            list.add(latLng);
        }
        if (mapFragment != null) {
            mapFragment.drawRoute(list, true);
        }
        ProgressDialogFragment.dismissProgress(this);
        if (latLng != null) {
            // Only a type 2 marker follows the user's location, offset by 0.00001 in both latitude
            // and longitude; for example 30.0 becomes 30.00001.
            if (marker != null && marker.type == 2) {
                // Shift the marker slightly from the reported location
                marker.latitude = latLng.getLatitude() + 1e-05;
                marker.longitude = latLng.getLongitude() + 1e-05;
                if (mapFragment != null) {
                    mapFragment.showMarkerTitle(marker.markerId);
                    refreshMarkerOnMap();
                }
            }
            // The user's coordinates are broadcast with the current time in seconds whenever
            // latLng is non-null, even if isValid returned false.
            long time = CalendarUtils.currentTimeSeconds();
            broadcastLatestLocation(time, latLng.getLatitude(), latLng.getLongitude());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts a location request and shows a loading dialog while it runs.
            case R.id.iv_map_my_location:
                if (mapFragment != null) {
                    mapFragment.startLocating();
                    LoadingDialogFragment.showLoading(this);
                }
                break;
            case R.id.iv_map_switch:
                showMapChooseDialog(marker);
                break;
            case R.id.btn_member_delete:
                showDeleteConfirmDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_location);
        setActionBarTitleRes(R.string.location);
        // finishIfNull is applied to both the intent and the member extra. The steps below run in
        // this order because initViews and refreshMemberInfo read member, and
        // observeMemberLocation needs its device code.
        member = finishIfNull(finishIfNull(getIntent()).getParcelableExtra("member"));
        initViews();
        refreshMemberInfo();
        observeMemberLocation();
        broadcastMemberLocation(member);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with detachMapListeners in onStop, so map callbacks reach the activity only
        // between onStart and onStop.
        attachMapListeners();
    }

    @Override
    protected void onStop() {
        // Detaching before super.onStop stops locating and clears the listeners before the
        // activity finishes stopping.
        detachMapListeners();
        super.onStop();
    }
}
