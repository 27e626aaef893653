/*
 * The map of the location screens for one map source (AMap or Google). The map itself is drawn by
 * the map view; this fragment keeps the app's side of it: one current marker (label and icon from
 * buildMarkerLabel's status), the region circle, the route, the camera, locating the phone with
 * FastLocation, reverse geocoding through the app's geocoder chain (GeocodeClientManager), address
 * search and input tips through the platform Geocoder, and reports all of it through the
 * MapResponseListener callbacks set on BaseMapFragment.
 */
package com.wellelio.nutapp.map;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.bingerz.android.fastlocation.FastLocation;
import mapview.StandInMapView;
import timber.log.Timber;

/**
 * Carries out BaseMapFragment's map operations on a StandInMapView and takes the view's Listener
 * events (load, camera moves, clicks), turning coordinates into CustomLatLng for the listener
 * fields set on BaseMapFragment.
 */
public class MapViewFragment extends BaseMapFragment implements StandInMapView.Listener {

    /**
     * Key under which newInstance stores the map source; onCreate reads it back.
     */
    private static final String KEY_SOURCE = "map_source";

    /**
     * Main-looper handler: the geocoder threads and the failed-locating path post their results
     * here, so listeners and the map view are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StandInMapView mapView;
    private FastLocation fastLocation;
    private int source;
    /**
     * Set by buildMarkerLabel and read by addMarker and by drawRoute for its first point; invalid
     * statuses are stored as 0.
     */
    private int markerStatus;
    private String markerLabel;
    /**
     * The marker from addMarker(latLng, showLabel), which showMarkerTitle and showInfoWindow
     * change; while it is null, as after clearMarkers, those two do nothing.
     */
    private StandInMapView.Marker currentMarker;
    /**
     * Markers added by the last drawRoute; the next drawRoute removes them first, so route markers
     * don't pile up across calls.
     */
    private final List<StandInMapView.Marker> routeMarkers = new ArrayList<>();
    /**
     * The circle from the last drawCircle, which setCircleRadius resizes; clearOverlays and
     * clearCircle set it to null.
     */
    private StandInMapView.Circle circle;
    private int mapType;
    private boolean trafficEnabled;

    public static MapViewFragment newInstance(int source) {
        MapViewFragment fragment = new MapViewFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the source falls back to Google; in this class the source only picks
        // the name that getSelectedText returns.
        source = getArguments() != null ? getArguments().getInt(KEY_SOURCE) : MapFragmentFactory.SOURCE_GOOGLE;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view is made on each onCreateView; clickability comes from the base class's
        // clickable setting.
        mapView = new StandInMapView(inflater.getContext());
        mapView.setClickable(clickable);
        mapView.setListener(this);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending FastLocation request and detaches this fragment as listener, so the
        // destroyed view no longer calls back into it.
        stopLocating();
        mapView.setListener(null);
        super.onDestroyView();
    }

    public StandInMapView getMapView() {
        return mapView;
    }

    @Override
    public void onMapLoaded() {
        // Keeps the view's current center and applies the base class's zoomLevel once the map
        // reports it is loaded; locating starts only after that, then the loaded listener is told.
        mapView.moveCamera(mapView.getCenterLatitude(), mapView.getCenterLongitude(), zoomLevel);
        if (autoLocate) {
            startLocating();
        }
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    @Override
    public void onCameraMove(double latitude, double longitude, boolean finished) {
        // Camera events are dropped when no listener is set; finished decides between
        // onCameraChangeFinish and onCameraChange.
        if (cameraChangeListener == null) {
            return;
        }
        CustomLatLng target = new CustomLatLng(latitude, longitude);
        if (finished) {
            cameraChangeListener.onCameraChangeFinish(target);
        } else {
            cameraChangeListener.onCameraChange(target);
        }
    }

    @Override
    public void onMapClick(double latitude, double longitude) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(new CustomLatLng(latitude, longitude));
        }
    }

    @Override
    public void onMarkerClick(StandInMapView.Marker marker) {
        // Opens the info window and redraws before reporting; the listener gets the snippet first
        // and the title second.
        marker.infoWindowShown = true;
        mapView.invalidate();
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker.snippet, marker.title,
                    new CustomLatLng(marker.latitude, marker.longitude));
        }
    }

    /**
     * Closer for a tracker seen nearby (connected), wider for the other statuses.
     */
    @Override
    public float getZoomForStatus(int status) {
        return status == 2 ? 18 : 16;
    }

    @Override
    public void setZoom(float zoom) {
        if (mapView != null) {
            // Changes only the zoom, keeping the current center.
            mapView.moveCamera(mapView.getCenterLatitude(), mapView.getCenterLongitude(), zoom);
        }
    }

    /**
     * Kept for the map; the map view draws no tiles, so the type and traffic layer change nothing
     * on screen.
     */
    @Override
    public void setMapType(int type) {
        this.mapType = type;
    }

    @Override
    public void setTrafficEnabled(boolean enable) {
        this.trafficEnabled = enable;
    }

    /**
     * One fix of the phone goes to onLocationChanged; none goes when no provider could give one.
     * With auto-locate the camera moves there.
     */
    @Override
    public void startLocating() {
        // Detached from a context, nothing is requested and no result ever arrives.
        if (getContext() == null) {
            return;
        }
        // One FastLocation is created lazily and reused by later calls and by stopLocating.
        if (fastLocation == null) {
            fastLocation = new FastLocation(getContext());
        }
        try {
            fastLocation.requestLocation(this::onLocationResult);
        } catch (Exception e) {
            Timber.w(e, "map locating failed");
            // Posting keeps the failure path asynchronous like a real fix; onLocationResult(null)
            // then passes nothing on.
            handler.post(() -> onLocationResult(null));
        }
    }

    private void onLocationResult(Location location) {
        CustomLatLng latLng = location == null ? null : new CustomLatLng(location.getLatitude(), location.getLongitude());
        // The camera follows the fix only with autoLocate, while the listener gets every non-null
        // fix.
        if (latLng != null && autoLocate && mapView != null) {
            moveToLocation(latLng);
        }
        if (latLng != null && locationListener != null) {
            locationListener.onLocationChanged(latLng);
        }
    }

    @Override
    public void stopLocating() {
        if (fastLocation != null) {
            fastLocation.stopLocation();
        }
    }

    @Override
    public void showMarkerTitle(String name) {
        // Without a current marker the name is dropped; the snippet is what the opened info window
        // shows.
        if (currentMarker != null) {
            currentMarker.snippet = name;
            currentMarker.infoWindowShown = true;
            mapView.invalidate();
        }
    }

    @Override
    public void showInfoWindow(String name, int status) {
        if (currentMarker != null) {
            // The icon is swapped first, so the single redraw in showMarkerTitle shows both the
            // new icon and the name.
            currentMarker.iconRes = getLocationIcon(status);
            showMarkerTitle(name);
        }
    }

    @Override
    public void showTip(String tips) {
        // Empty tips show no toast.
        if (getContext() != null && !TextUtils.isEmpty(tips)) {
            ToastUtils.showToast(getContext(), tips);
        }
    }

    /**
     * delta is the span in degrees to show around latLng.
     */
    @Override
    public void moveCamera(CustomLatLng latLng, double delta) {
        if (mapView == null || latLng == null) {
            return;
        }
        // Zoom is log2(360 / delta): a delta of 360 gives 0 and a delta of 0.06 gives about 12.55;
        // a delta of 0 or less keeps the current zoom.
        float zoom = delta > 0 ? (float) (Math.log(360.0 / delta) / Math.log(2)) : mapView.getZoom();
        mapView.moveCamera(latLng.getLatitude(), latLng.getLongitude(), zoom);
    }

    @Override
    public void moveToLocation(CustomLatLng latLng) {
        if (mapView == null || latLng == null) {
            return;
        }
        // Never zooms out: at current zoom 12 the camera goes to 16, at 18 it stays at 18.
        mapView.moveCamera(latLng.getLatitude(), latLng.getLongitude(), Math.max(mapView.getZoom(), 16));
    }

    /**
     * Draws the route between the points, marks each point that has no marker yet (the first with
     * the label and status of the last buildMarkerLabel call) and fits the camera to them; real
     * routes are drawn solid, others only fit the camera.
     */
    @Override
    public void drawRoute(ArrayList<CustomLatLng> points, boolean real) {
        if (mapView == null || points == null || points.isEmpty()) {
            return;
        }
        // Drops earlier polylines and route markers; markers from addMarker are left on the map.
        mapView.getPolylines().clear();
        for (StandInMapView.Marker old : routeMarkers) {
            mapView.removeMarker(old.id);
        }
        routeMarkers.clear();
        for (int i = 0; i < points.size(); i++) {
            CustomLatLng p = points.get(i);
            // A point is marked only when no marker already sits at exactly the same coordinates
            // (exact double equality), so a point on the current marker or a repeated point of
            // this route gets no second marker.
            if (mapView.getMarkers().stream().noneMatch(m -> m.latitude == p.getLatitude() && m.longitude == p.getLongitude())) {
                StandInMapView.Marker marker = mapView.addMarker(p.getLatitude(), p.getLongitude(),
                        i == 0 ? markerLabel : null, getLocationIcon(i == 0 ? markerStatus : 0));
                marker.snippet = marker.title;
                // Only the labelled marker opens its info window.
                marker.infoWindowShown = marker.title != null;
                routeMarkers.add(marker);
            }
        }
        // The bounds start inverted so the first point sets all four of them.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        double[][] line = new double[points.size()][];
        for (int i = 0; i < points.size(); i++) {
            CustomLatLng p = points.get(i);
            line[i] = new double[]{p.getLatitude(), p.getLongitude()};
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLng = Math.min(minLng, p.getLongitude());
            maxLng = Math.max(maxLng, p.getLongitude());
        }
        // A polyline needs at least two points; the camera is fitted to the points either way.
        if (real && points.size() > 1) {
            mapView.addPolyline(line);
        }
        // Example: latitudes 22.50–22.54 and longitudes 113.90–113.93 give span 0.04, so
        // moveCamera gets delta 0.06 around (22.52, 113.915) and zoom about 12.55.
        double span = Math.max(maxLat - minLat, maxLng - minLng);
        CustomLatLng center = new CustomLatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
        if (span > 0) {
            moveCamera(center, span * 1.5);
        } else {
            // A span of 0 means a single point or identical points; moveToLocation then zooms to
            // at least 16.
            moveToLocation(center);
        }
    }

    /**
     * Adds the current marker with the label and status of the last buildMarkerLabel call.
     */
    @Override
    public void addMarker(CustomLatLng latLng, boolean showLabel) {
        if (mapView == null || latLng == null) {
            return;
        }
        // Each call adds a new marker; an earlier current marker stays on the map, but only the
        // new one is tracked.
        currentMarker = mapView.addMarker(latLng.getLatitude(), latLng.getLongitude(), markerLabel, getLocationIcon(markerStatus));
        currentMarker.snippet = markerLabel;
        currentMarker.infoWindowShown = showLabel;
        // The zoom follows the stored status, e.g. 18 for status 2 and 16 otherwise.
        mapView.moveCamera(latLng.getLatitude(), latLng.getLongitude(), getZoomForStatus(markerStatus));
    }

    @Override
    public String addMarker(String title, CustomLatLng latLng, int status) {
        if (mapView == null || latLng == null) {
            return null;
        }
        // Extra markers leave currentMarker alone; the returned id is what removeMarker expects.
        StandInMapView.Marker marker = mapView.addMarker(latLng.getLatitude(), latLng.getLongitude(), title, getLocationIcon(status));
        return marker.id;
    }

    @Override
    public void removeMarker(String markerId) {
        if (mapView != null) {
            mapView.removeMarker(markerId);
        }
    }

    @Override
    public void clearMarkers() {
        if (mapView == null) {
            return;
        }
        for (StandInMapView.Marker marker : mapView.getMarkers()) {
            mapView.removeMarker(marker.id);
        }
        // With no current marker, showMarkerTitle and showInfoWindow do nothing until the next
        // addMarker.
        currentMarker = null;
    }

    @Override
    public void clearOverlays() {
        if (mapView != null) {
            mapView.clear(true);
        }
        // Dropping the reference makes setCircleRadius do nothing until the next drawCircle.
        circle = null;
    }

    /**
     * Keeps the status for the next marker and returns the text shown with it: the label, or the
     * coordinates when there is none.
     */
    @Override
    public String buildMarkerLabel(String label, CustomLatLng latLng, int status) {
        markerStatus = isValidStatus(status) ? status : 0;
        // Locale.US keeps the decimal point whatever the device locale: an empty label at 22.5431,
        // 113.9298 gives "22.543100, 22.543100" style text, here "22.543100, 113.929800". latLng
        // must not be null when the label is empty.
        markerLabel = !TextUtils.isEmpty(label) ? label
                : String.format(Locale.US, "%.6f, %.6f", latLng.getLatitude(), latLng.getLongitude());
        return markerLabel;
    }

    @Override
    public String getSelectedText() {
        return source == MapFragmentFactory.SOURCE_AMAP ? "AMapFragment" : "GoogleMapFragment";
    }

    /**
     * Radius 100 m fits at zoom 16; each doubling of the radius takes one zoom level off.
     */
    @Override
    public float getZoomForRadius(int radius) {
        // Examples: radius 100 gives 16, 400 gives 14 and 50 gives 17; a radius below 1 is counted
        // as 1, giving about 22.64.
        return (float) (16 - Math.log(Math.max(radius, 1) / 100.0) / Math.log(2));
    }

    @Override
    public void reverseGeocode(final CustomLatLng latLng) {
        if (getContext() == null || latLng == null) {
            return;
        }
        // createClient picks the geocoder for this coordinate; the listener gets the full address,
        // or "" when status is not 0 or no address came back.
        GeocodeClientManager.createClient(latLng.getLatitude(), latLng.getLongitude())
                .reGeocode(getContext(), latLng.getLatitude(), latLng.getLongitude(), (address, status) -> {
                    if (geocodeSearchListener != null) {
                        geocodeSearchListener.onGeocodeResult(latLng,
                                status == 0 && address != null ? address.getAddress() : "");
                    }
                });
    }

    /**
     * Looks the address up off the main thread and moves the camera to the first match.
     */
    @Override
    public void searchAddress(final String query, final int maxResults) {
        if (getContext() == null || TextUtils.isEmpty(query)) {
            return;
        }
        // The Geocoder is built here, but lookups run on a new thread because getFromLocationName
        // blocks.
        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        new Thread(() -> {
            List<Address> addresses = findAddresses(geocoder, query, maxResults);
            handler.post(() -> {
                // With no match the camera stays put and the listener is not told.
                if (addresses.isEmpty()) {
                    return;
                }
                CustomLatLng latLng = new CustomLatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                moveToLocation(latLng);
                if (geocodeSearchListener != null) {
                    geocodeSearchListener.onGeocodeSearched(latLng);
                }
            });
        }).start();
    }

    @Override
    public void requestInputTips(final String keyword) {
        if (getContext() == null || TextUtils.isEmpty(keyword)) {
            return;
        }
        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        new Thread(() -> {
            List<String> tips = new ArrayList<>();
            for (Address address : findAddresses(geocoder, keyword, 10)) {
                // Each tip is the first address line, else the feature name; empty ones are
                // skipped, at most 10 lookups.
                String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                if (!TextUtils.isEmpty(line)) {
                    tips.add(line);
                }
            }
            // The listener gets the list even when it is empty.
            handler.post(() -> {
                if (inputTipsListener != null) {
                    inputTipsListener.onInputTips(tips);
                }
            });
        }).start();
    }

    private static List<Address> findAddresses(Geocoder geocoder, String query, int maxResults) {
        try {
            List<Address> list = geocoder.getFromLocationName(query, maxResults);
            // Never returns null: a null result or a thrown error becomes an empty list, and
            // errors are logged.
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            Timber.w(e, "geocode %s failed", query);
            return new ArrayList<>();
        }
    }

    @Override
    public void drawCircle(CustomLatLng center, int radius) {
        if (mapView != null && center != null) {
            // The new circle replaces the tracked one; an earlier circle stays drawn until
            // clearCircle or clearOverlays.
            circle = mapView.addCircle(center.getLatitude(), center.getLongitude(), radius);
        }
    }

    @Override
    public void setCircleRadius(int radius) {
        if (circle != null) {
            circle.radiusMeters = radius;
            // The radius is changed on the object directly, so a redraw is needed to show it.
            mapView.invalidate();
        }
    }

    @Override
    public void clearCircle() {
        if (mapView != null) {
            // Removes every circle in the view, not only the tracked one.
            mapView.getCircles().clear();
            mapView.invalidate();
        }
        circle = null;
    }
}
