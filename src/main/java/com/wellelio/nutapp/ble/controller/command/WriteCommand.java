/*
 * Writes one frame to the tracker's command characteristic.
 */
package com.wellelio.nutapp.ble.controller.command;

public class WriteCommand extends BLECommand {

    public final byte[] data;

    public WriteCommand(String address, int type, byte[] data) {
        super(address, type);
        this.data = data;
    }
}
