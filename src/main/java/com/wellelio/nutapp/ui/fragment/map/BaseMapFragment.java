/*
 * Abstract base for a map screen that a concrete map implementation subclasses. It holds the
 * caller's callbacks for geocoding, input tips, location, markers, loading, camera and clicks,
 * plus a few settings, all set by the caller before the map runs. The abstract methods are the map
 * operations the caller relies on: zoom, map type, traffic, locating, markers, info windows,
 * camera moves, routes and labels. The shared helpers turn an integer status between 0 and 3 into
 * a location icon and check whether a status lies in that range.
 */
package com.wellelio.nutapp.ui.fragment.map;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;

import java.util.ArrayList;

public abstract class BaseMapFragment extends BaseFragment {
    public static final String TAG = BaseMapFragment.class.getSimpleName();
    public static String emptyText = "";

    // 5分钟
    public final long timeoutMillis = 5 * 60 * 1000L;
    public final float accuracyMeters = 100.0f;
    public final int zoomLevel = 5;
    /**
     * Only stored here; subclasses decide what the flag changes.
     */
    public boolean locationEnabled = false;
    public boolean clickable = true;
    /**
     * Whether the map locates the phone and moves there as soon as it has loaded.
     */
    public boolean autoLocate = false;

    public MapResponseListener.GeocodeSearchListener geocodeSearchListener;
    public MapResponseListener.InputTipsListener inputTipsListener;
    public MapResponseListener.LocationListener locationListener;
    public MapResponseListener.MarkerClickListener markerClickListener;
    public MapResponseListener.LoadedListener loadedListener;
    public MapResponseListener.CameraChangeListener cameraChangeListener;
    public MapResponseListener.MapClickListener mapClickListener;

    /**
     * Sets the flag only; it does not start or stop locating.
     */
    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setAutoLocate(boolean autoLocate) {
        this.autoLocate = autoLocate;
    }

    /**
     * 设置地图状态切换事件监听器
     */
    public void setCameraChangeListener(MapResponseListener.CameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /**
     * 设置地图坐标和地址之间转换事件监听器
     */
    public void setGeocodeSearchListener(MapResponseListener.GeocodeSearchListener listener) {
        this.geocodeSearchListener = listener;
    }

    /**
     * 设置根据输入内容，给出匹配地理位置提示的事件监听器
     */
    public void setInputTipsListener(MapResponseListener.InputTipsListener listener) {
        this.inputTipsListener = listener;
    }

    /**
     * 设置地图定位监听器
     */
    public void setLocationListener(MapResponseListener.LocationListener listener) {
        this.locationListener = listener;
    }

    /**
     * 设置地图加载完成监听器
     */
    public void setLoadedListener(MapResponseListener.LoadedListener listener) {
        this.loadedListener = listener;
    }

    /**
     * 根据状态值获取对应的地图图标
     */
    public int getLocationIcon(int status) {
        // Statuses 3, 1 and 2 each map to their own drawable; any other value, including 0,
        // returns 0, which is not a drawable, so callers must check for 0 before using the result.
        switch (status) {
            case 3:
                return R.drawable.img_location_found;
            case 1:
                return R.drawable.img_location_disconnect;
            case 2:
                return R.drawable.img_location_connect;
            default:
                return 0;
        }
    }

    /**
     * Subclasses choose the zoom level to use for a location status.
     */
    public abstract float getZoomForStatus(int status);

    /**
     * 是否有效的定位状态
     */
    public boolean isValidStatus(int status) {
        // Accepts exactly 0, 1, 2 and 3; status 0 is valid here even though getLocationIcon gives
        // it no icon.
        return (status == 3 ||
                status == 2 ||
                status == 1 ||
                status == 0);
    }

    /**
     * 缩放到指定等级
     */
    public abstract void setZoom(float zoom);

    /**
     * 地图显示模式
     */
    public abstract void setMapType(int type);

    /**
     * 设置是否显示交通情况
     */
    public abstract void setTrafficEnabled(boolean enable);

    /**
     * 开始定位
     */
    public abstract void startLocating();

    /**
     * 停止定位
     */
    public abstract void stopLocating();

    public abstract void showMarkerTitle(String name);

    public abstract void showInfoWindow(String name, int status);

    public abstract void showTip(String tips);

    /**
     * delta is passed to the subclass as given; how it sizes the view is up to the implementation.
     */
    public abstract void moveCamera(CustomLatLng latLng, double delta);

    public abstract void moveToLocation(CustomLatLng latLng);

    /**
     * 画路线
     */
    public abstract void drawRoute(ArrayList<CustomLatLng> points, boolean real);

    /**
     * 添加标记
     */
    public abstract void addMarker(CustomLatLng latLng, boolean showLabel);

    public abstract void clearMarkers();

    public abstract void clearOverlays();

    /**
     * 构建标记标签
     */
    public abstract String buildMarkerLabel(String label, CustomLatLng latLng, int status);

    public abstract String getSelectedText();

    /**
     * Zoom level at which a circle of the given radius in metres fits the view.
     */
    public abstract float getZoomForRadius(int radius);

    /**
     * 坐标转地址, reported through onGeocodeResult
     */
    public abstract void reverseGeocode(CustomLatLng latLng);

    /**
     * 地址转坐标, the first match is reported through onGeocodeSearched
     */
    public abstract void searchAddress(String query, int maxResults);

    /**
     * 输入提示, reported through onInputTips
     */
    public abstract void requestInputTips(String keyword);

    public abstract void drawCircle(CustomLatLng center, int radius);

    public abstract void setCircleRadius(int radius);

    public abstract void clearCircle();

    /**
     * Adds a marker with the icon of status and returns its id for removeMarker.
     */
    public abstract String addMarker(String title, CustomLatLng latLng, int status);

    public abstract void removeMarker(String markerId);

}
