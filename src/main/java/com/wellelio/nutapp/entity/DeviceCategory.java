/*
 * What a tracker is attached to. The value is the category string stored with the nut and sent
 * to the server ("Others" is the default).
 */
package com.wellelio.nutapp.entity;

public enum DeviceCategory {
    KEY("Key"),
    WALLET("Wallet"),
    LAPTOP("Laptop"),
    SUITCASE("Suitcase"),
    SATCHEL("Satchel"),
    PET("Pet"),
    UMBRELLA("Umbrella"),
    CAMERA("Camera"),
    REMOTE("Remote"),
    TOY("Toy"),
    PASSPORT("Passport"),
    OTHERS("Others");

    private final String value;

    DeviceCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
