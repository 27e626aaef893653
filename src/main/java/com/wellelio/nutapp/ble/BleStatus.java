package com.wellelio.nutapp.ble;

public class BleStatus {
}
