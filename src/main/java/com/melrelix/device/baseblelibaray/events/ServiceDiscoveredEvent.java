/*
 * Holds a gatt and the status from its service discovery callback, posted to EventBus.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {
    public final BluetoothGatt gatt;
    public final int status;

    public ServiceDiscoveredEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }
}
