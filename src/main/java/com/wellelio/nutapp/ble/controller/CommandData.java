/*
 * One command of the trackers' frame protocol: a code and its payload (null for none). BleUtil
 * packs commands into the length-prefixed frames written to the command characteristic and
 * unpacks the frames the tracker notifies back.
 */
package com.wellelio.nutapp.ble.controller;

public class CommandData {

    public final int code;
    public final byte[] data;

    public CommandData(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }
}
