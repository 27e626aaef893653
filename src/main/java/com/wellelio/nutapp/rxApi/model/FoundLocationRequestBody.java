/*
 * Asks for the newest places where other users' phones saw a device, at most size of them.
 */
package com.wellelio.nutapp.rxApi.model;

public class FoundLocationRequestBody {
    public final String deviceId;
    public final int size;

    public FoundLocationRequestBody(String deviceId, int size) {
        this.deviceId = deviceId;
        this.size = size;
    }
}
