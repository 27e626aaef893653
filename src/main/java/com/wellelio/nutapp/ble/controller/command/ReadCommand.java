/*
 * Reads one value: type 17 the hardware revision, 18 the firmware revision.
 */
package com.wellelio.nutapp.ble.controller.command;

public class ReadCommand extends BLECommand {

    public ReadCommand(String address, int type) {
        super(address, type);
    }
}
