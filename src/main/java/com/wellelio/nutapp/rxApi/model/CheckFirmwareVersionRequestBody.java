/*
 * Asks for the newest firmware of a product, telling the version the nut runs.
 */
package com.wellelio.nutapp.rxApi.model;

public class CheckFirmwareVersionRequestBody {
    public final String productId;
    public final String version;

    public CheckFirmwareVersionRequestBody(String productId, String version) {
        this.productId = productId;
        this.version = version;
    }
}
