/*
 * Holds a gatt, the signal strength it reported and the callback status, posted to EventBus.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ReadRemoteRssiEvent {
    public final BluetoothGatt gatt;
    public final int rssi;
    public final int status;

    public ReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {
        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }
}
