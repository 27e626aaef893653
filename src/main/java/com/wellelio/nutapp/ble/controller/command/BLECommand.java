/*
 * A request for one tracker, run by BLEService.executeCommand once the tracker is connected.
 */
package com.wellelio.nutapp.ble.controller.command;

public abstract class BLECommand {

    public final String address;
    public final int type;

    public BLECommand(String address, int type) {
        this.address = address;
        this.type = type;
    }
}
