/*
 * Walks an app through BaseBleManager's calls against a simulated device, printing each call and
 * then the event it causes. One handler per event type prints the fields of that event, and
 * EventBus picks the handler by its parameter type. run() keeps the order the manager needs:
 * register, connect, add the service, report the connection, discover, then read, write,
 * descriptor calls, device-side callbacks and disconnect. BaseBleManagerTest reuses the constants
 * and device(), so changing them changes both.
 */
package com.melrelix.device.baseblelibaray;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melrelix.device.baseblelibaray.events.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorWriteEvent;
import com.melrelix.device.baseblelibaray.events.GattConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.events.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.events.ReliableWriteCompleted;
import com.melrelix.device.baseblelibaray.events.ServiceDiscoveredEvent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example, not a test: it plays an app that uses BaseBleManager, and the BLE device.
 * Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice,
 * ShadowBluetoothGatt) play the phone's Bluetooth stack and the device.
 * Run it with: mvn -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    /**
     * Key under which the manager stores the gatt in bluetoothGatts; the tests use it too.
     */
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * These UUIDs must match the ones device() builds, or every lookup by service, characteristic
     * or descriptor misses.
     */
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The connection event arrives only after notifyConnection in run(), not when connectToDevice
     * is called.
     */
    @Subscribe
    public void on(GattConnectionStateChangedEvent e) {
        System.out.println("  event: connection state of " + e.gatt.getDevice().getAddress()
                + ", status " + e.status + ", new state " + e.newState);
    }

    @Subscribe
    public void on(ServiceDiscoveredEvent e) {
        System.out.println("  event: services discovered, status " + e.status + ", " + e.gatt.getServices().size() + " service(s)");
    }

    @Subscribe
    public void on(CharacteristicReadEvent e) {
        // getStringValue(0) turns the value bytes into text from offset 0, so "72 bpm" set by
        // device() prints as is.
        System.out.println("  event: read " + e.characteristic.getUuid() + " = \"" + e.characteristic.getStringValue(0) + "\", status " + e.status);
    }

    @Subscribe
    public void on(CharacteristicWriteEvent e) {
        System.out.println("  event: wrote " + e.characteristic.getUuid() + ", status " + e.status);
    }

    @Subscribe
    public void on(DescriptorWriteEvent e) {
        System.out.println("  event: wrote descriptor " + e.descriptor.getUuid() + " = " + hex(e.descriptor.getValue()) + ", status " + e.status);
    }

    @Subscribe
    public void on(DescriptorReadEvent e) {
        System.out.println("  event: read descriptor " + e.descriptor.getUuid() + " = " + hex(e.descriptor.getValue()) + ", status " + e.status);
    }

    @Subscribe
    public void on(CharacteristicChangedEvent e) {
        System.out.println("  event: notification from " + e.characteristic.getUuid() + " = \"" + e.characteristic.getStringValue(0) + "\"");
    }

    @Subscribe
    public void on(ReadRemoteRssiEvent e) {
        System.out.println("  event: RSSI " + e.rssi + " dBm, status " + e.status);
    }

    @Subscribe
    public void on(ReliableWriteCompleted e) {
        System.out.println("  event: reliable write completed, status " + e.status);
    }

    @Test
    public void run() {
        BaseBleManager ble = BaseBleManager.getInstance();
        // Registered before any call, so every event below is printed.
        EventBus.getDefault().register(this);

        // The service exists on its own until it is added to the gatt further down.
        BluetoothGattService service = device("72 bpm");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHAR);
        // Enabled explicitly, so isBluetoothEnabled prints true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.out.println("isBluetoothEnabled: " + ble.isBluetoothEnabled());

        System.out.println("connectToDevice " + MAC);
        ble.connectToDevice(RuntimeEnvironment.getApplication(), MAC);
        // The gatt exists only after connectToDevice, and the manager hands it out only through
        // this map.
        BluetoothGatt gatt = BaseBleManager.bluetoothGatts.get(MAC);
        // Adding the service before discoverServices is what makes discovery report one service.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection, which posts the connection-state event.
        shadowOf(gatt).notifyConnection(MAC);
        System.out.println("discoverServices");
        gatt.discoverServices();

        System.out.println("readCharacteristic " + CHAR);
        ble.readCharacteristic(MAC, SERVICE, CHAR);
        System.out.println("writeCharacteristic \"reset\"");
        ble.writeCharacteristic(MAC, SERVICE, CHAR, "reset".getBytes(StandardCharsets.UTF_8));
        // As the tests also show, the bytes are already on the device when writeCharacteristic
        // returns, because no earlier request is still waiting.
        System.out.println("  the device got: \"" + new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8) + "\"");
        System.out.println("writeDescripter ENABLE_NOTIFICATION_VALUE");
        ble.writeDescripter(MAC, SERVICE, CHAR, CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        System.out.println("  the device got: " + hex(shadowOf(gatt).getLatestWrittenBytes()));
        System.out.println("readDescripter " + CCCD);
        ble.readDescripter(MAC, SERVICE, CHAR, CCCD);

        System.out.println("the device notifies a new value");
        characteristic.setValue("75 bpm");
        // Calling the callback directly plays the device sending a notification; the new value is
        // set first so the printed text is "75 bpm".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        System.out.println("readRemoteRssi");
        shadowOf(gatt).setRssi(-58);
        // The value set just before comes back as the RSSI event.
        gatt.readRemoteRssi();
        System.out.println("executeReliableWrite");
        gatt.executeReliableWrite();

        System.out.println("disconnectDevice " + MAC);
        ble.disconnectDevice(MAC);
        // Prints false: disconnectDevice also drops the entry from the map.
        System.out.println("  " + MAC + " still in bluetoothGatts: " + BaseBleManager.bluetoothGatts.containsKey(MAC));
        // Unregistering keeps these handlers from printing events caused by tests that run later
        // in the same process.
        EventBus.getDefault().unregister(this);
    }

    /** The device: one service, one characteristic that can be read, written and notify, with its descriptor. */
    static BluetoothGattService device(String value) {
        // Read, write and notify are all declared, so the manager accepts both reads and writes;
        // the tests rely on that, while their write-only characteristic is refused for reading.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The only descriptor, under CCCD, can be both read and written, as the descriptor write
        // and read in run() and the tests need.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // The initial value is what the first read returns, e.g. "72 bpm" in run() and "device
        // value" in the tests.
        characteristic.setValue(value);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    static String hex(byte[] bytes) {
        // Returns "0x" alone for an empty array.
        StringBuilder s = new StringBuilder("0x");
        for (byte b : bytes) {
            // %02x gives two lowercase digits per byte, with negative bytes shown unsigned, so {1,
            // -1} becomes "0x01ff".
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
