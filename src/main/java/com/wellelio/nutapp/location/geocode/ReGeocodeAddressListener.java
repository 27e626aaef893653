/*
 * Callback receiving a reverse-geocoded address and its status code.
 */
package com.wellelio.nutapp.location.geocode;

public interface ReGeocodeAddressListener {
    /**
     * @param status 0:SUCCEEDED -1:FAILED
     */
    void onReGeocoded(MixAddress address, int status);
}
