/*
 * Holds a gatt and the status from its reliable-write completion callback, posted to EventBus.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteCompleted {
    public final BluetoothGatt gatt;
    public final int status;

    public ReliableWriteCompleted(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }
}
