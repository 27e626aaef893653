/*
 * Controller of a nut: commands go to the nut service's TYPE0 characteristic on the first models
 * and to TYPE1 on later ones (BLEService sets the device type from the services found).
 */
package com.wellelio.nutapp.ble.controller;

import cn.bingerz.flipble.peripheral.Peripheral;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;

public class NutDeviceController extends DeviceController {

    public NutDeviceController(Peripheral peripheral, DeviceCallback callback) {
        super(peripheral, callback);
    }

    @Override
    public String getCommandService() {
        return ServiceUUID.NUT_SERVICE;
    }

    @Override
    public String getCommandCharacteristic() {
        return deviceType == 1 ? ServiceUUID.NUT_CHARACTERISTIC_TYPE1 : ServiceUUID.NUT_CHARACTERISTIC_TYPE0;
    }

    /**
     * The command setting how many seconds the nut alerts when it loses the phone.
     */
    public BLECommand createAlertPeriodCommand(int seconds) {
        byte[] data = {(byte) (seconds >> 8), (byte) seconds};
        return new WriteCommand(address, CMD_ALERT_PERIOD, BleUtil.encodeCommand(new CommandData(CMD_ALERT_PERIOD, data)));
    }
}
