/*
 * Holds a gatt, the callback status and the new connection state, posted to EventBus when a
 * connection changes state.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class GattConnectionStateChangedEvent {
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public GattConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }
}
