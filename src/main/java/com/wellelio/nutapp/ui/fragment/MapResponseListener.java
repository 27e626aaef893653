/*
 * Groups the callback interfaces that a map screen uses to report load, location, click, marker,
 * camera, geocode and input-tip events, with coordinates carried as CustomLatLng.
 */
package com.wellelio.nutapp.ui.fragment;

import com.wellelio.nutapp.entity.CustomLatLng;

import java.util.List;

public class MapResponseListener {

    public interface LoadedListener{
        void onMapLoaded();
    }

    public interface LocationListener{
        void onLocationChanged(CustomLatLng target);
    }

    public interface MapClickListener{
        void onMapClick(CustomLatLng target);
    }

    public interface MarkerClickListener{
        void onMarkerClick(String snippet, String info, CustomLatLng target);
    }

    /**
     * Takes one call while the camera moves and a separate call when it stops.
     */
    public interface CameraChangeListener{
        default void onCameraChange(CustomLatLng target) {}
        void onCameraChangeFinish(CustomLatLng target);
    }

    /**
     * Returns the resolved coordinates together with a display string for the point of interest.
     */
    public interface GeocodeSearchListener{
        void onGeocodeResult(CustomLatLng target, String displayPOI);

        /**
         * The coordinates an address search found.
         */
        default void onGeocodeSearched(CustomLatLng target) {}
    }

    public interface ClearFinishListener{
    }

    public interface InputTipsListener{
        void onInputTips(List<String> poiItems);
    }
}
