/*
 * Keeps one BLE GATT client per MAC address in a shared static map and forwards each overridden
 * GATT callback to EventBus as an event object that carries the gatt. The public read and write
 * methods look up the service, characteristic and descriptor, return without a word if any is
 * missing, and otherwise queue a Request. One FIFO queue serves every device: its head is the only
 * operation in flight. add starts a request only when the queue was empty, and each read or write
 * completion callback calls processNext, which drops the head and starts the next. Connecting or
 * disconnecting a MAC prunes that MAC's waiting requests but leaves the head.
 */
package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.melrelix.device.baseblelibaray.events.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorWriteEvent;
import com.melrelix.device.baseblelibaray.events.GattConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.events.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.events.ReliableWriteCompleted;
import com.melrelix.device.baseblelibaray.events.ServiceDiscoveredEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BaseBleManager {

    /**
     * Keyed by the MAC string passed to connectToDevice; each MAC holds at most one client, since
     * a reconnect replaces and closes the old one and disconnectDevice removes the entry.
     */
    public static HashMap<String, BluetoothGatt> bluetoothGatts = new HashMap<>();
    private static BaseBleManager single;
    /**
     * The head is the request waiting for its GATT callback; the rest wait their turn. add,
     * processNext and removeRequests all read and change it while synchronized on the singleton.
     */
    private final Queue<Request> mQueue = new LinkedList<>();


    private BaseBleManager() {
    }

    /**
     * Built on the first call; every later call returns that same instance, so all callers share
     * the map, the queue and the callback.
     */
    public static BaseBleManager getInstance() {
        if (single == null) {
            single = new BaseBleManager();
        }
        return single;
    }

    /**
     * 方法描述：蓝牙状态
     *
     */
    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * 方法描述：连接蓝牙设备
     *
     */
    public void connectToDevice(Context context, String mac) {
        // getRemoteDevice rejects a string that is not a valid Bluetooth address with
        // IllegalArgumentException, which reaches the caller before anything is stored.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // autoConnect false asks for a direct connection. All devices share mGattCallback, so
        // results come back only as events whose gatt tells subscribers which device sent them.
        BluetoothGatt bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        if (bluetoothGatt != null) {
            // put returns the client that was stored for this MAC before. Closing it leaves one
            // live client per MAC.
            BluetoothGatt old = bluetoothGatts.put(mac, bluetoothGatt);
            if (old != null) {
                old.close();
            }
        }
        // Requests queued for this MAC were for its old connection.
        removeRequests(mac);
    }

    /**
     * 方法描述：断开连接
     *
     */
    public void disconnectDevice(String mac) {
        // An unknown MAC is a no-op, so calling this twice does no harm.
        BluetoothGatt bluetoothGatt = bluetoothGatts.get(mac);
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        // The entry goes too, so later read and write calls for this MAC return early and stop at
        // the null check.
        bluetoothGatts.remove(mac);
        // No callback comes after close, so requests queued for this MAC would never start.
        removeRequests(mac);
    }

    /**
     * 方法描述：写(Characteristic)
     */
    public void writeCharacteristic(String mac, UUID serviceUUID, UUID characteristicUUID, byte[] value) {

        // Each step returns quietly: no client for the MAC, a service not found (getService gives
        // null until discovery has filled the list), or no such characteristic. The caller then
        // gets no event at all.
        BluetoothGatt bluetoothGatt = bluetoothGatts.get(mac);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }

        // The request keeps this value and sets it again when it starts, so a later write to the
        // same characteristic does not replace it.
        characteristic.setValue(value);
        add(RequestType.WRITE_CHARACTERISTIC, characteristic, mac);
    }

    /**
     * 方法描述：读(Characteristic)
     */
    public void readCharacteristic(String mac, UUID serviceUUID, UUID characteristicUUID) {

        BluetoothGatt bluetoothGatt = bluetoothGatts.get(mac);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }

        // No value is set here; the result comes back as a CharacteristicReadEvent from
        // onCharacteristicRead.
        add(RequestType.READ_CHARACTERISTIC, characteristic, mac);
    }

    /**
     * 方法描述：写(Descripter)
     */
    public void writeDescripter(String mac, UUID serviceUUID, UUID characteristicUUID, UUID descripterUUID, byte[] value) {
        BluetoothGatt bluetoothGatt = bluetoothGatts.get(mac);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }

        // 设置主动接收通知
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descripterUUID);
        if (descriptor == null) {
            return;
        }

        descriptor.setValue(value);
        // The Request keeps this value and sets it again when it starts, as the characteristic
        // write does.
        add(RequestType.WRITE_DESCRIPTOR, descriptor, mac);
    }

    /**
     * 方法描述：读(Descripter)
     */
    public void readDescripter(String mac, UUID serviceUUID, UUID characteristicUUID, UUID descripterUUID) {
        BluetoothGatt bluetoothGatt = bluetoothGatts.get(mac);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return;
        }


        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descripterUUID);
        if (descriptor == null) {
            return;
        }

        add(RequestType.READ_DESCRIPTOR, descriptor, mac);
    }

    /**
     * Only the four read and write callbacks move the queue. Connection, discovery, notification,
     * reliable-write and RSSI callbacks just post events, as none of them finishes a queued
     * request.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(
                BluetoothGatt gatt,
                int status,
                int newState) {
            EventBus.getDefault().post(new GattConnectionStateChangedEvent(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            EventBus.getDefault().post(new CharacteristicReadEvent(
                    gatt,
                    characteristic,
                    status));
            // The head is the read that just finished. Removing it lets the next queued request
            // start.
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            EventBus.getDefault().post(new CharacteristicWriteEvent(
                    gatt,
                    characteristic,
                    status));
            processNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
             Log.e("tag","onCharacteristicChanged");
            // Notifications come unasked, so they do not touch the queue.
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            EventBus.getDefault().post(new DescriptorReadEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            EventBus.getDefault().post(new DescriptorWriteEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            EventBus.getDefault().post(new ReliableWriteCompleted(gatt, status));

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new ReadRemoteRssiEvent(gatt, rssi, status));
        }
    };


    /**
     * The type picks which GATT call start makes and whether it sets a stored value first.
     */
    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
    }

    /**
     * Holds either a characteristic or a descriptor, according to the constructor used; the other
     * field stays null. The mac field picks the client from bluetoothGatts when the request
     * starts.
     */
    public class Request {
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        final byte[] value;
        private String mac;

        public Request(RequestType requestType, BluetoothGattCharacteristic c, String mac) {
            this.requestType = requestType;
            this.characteristic = c;
            // The value is taken when the request is queued. Only WRITE_CHARACTERISTIC uses it
            // later; for reads it is kept but never used.
            this.value = c.getValue();
            this.mac = mac;
        }

        public Request(RequestType requestType, BluetoothGattDescriptor d, String mac) {
            this.requestType = requestType;
            this.descriptor = d;
            this.value = d.getValue();
            this.mac = mac;
        }

        /**
         * A false return throws. No callback comes for that request, so add drops it and passes the
         * exception to its caller, and processNext drops it and starts the next request.
         */
        public void start(BluetoothGatt bluetoothGatt) {
            // The switch has no default. Every RequestType value has a case, and WRITE_DESCRIPTOR
            // simply falls off the end.
            switch (requestType) {
                case READ_CHARACTERISTIC:
                    if (!bluetoothGatt.readCharacteristic(characteristic)) {
                        throw new IllegalArgumentException(
                                "Characteristic is not valid: "
                                        + characteristic.getUuid().toString());
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    // Puts back the value taken when the request was queued. For example, with
                    // writes A then B queued, the characteristic holds B by the time A starts;
                    // this line makes A be sent first.
                    characteristic.setValue(value);
                    if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                        throw new IllegalArgumentException(
                                "Characteristic is not valid: "
                                        + characteristic.getUuid().toString());
                    }
                    break;
                case READ_DESCRIPTOR:
                    if (!bluetoothGatt.readDescriptor(descriptor)) {
                        throw new IllegalArgumentException("Descriptor is not valid");
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    descriptor.setValue(value);
                    if (!bluetoothGatt.writeDescriptor(descriptor)) {
                        throw new IllegalArgumentException("Characteristic is not valid");
                    }

            }
        }
    }


    public void add(RequestType requestType, BluetoothGattDescriptor descriptor, String mac) {
        add(new Request(requestType, descriptor, mac));
    }

    public void add(RequestType requestType, BluetoothGattCharacteristic characteristic, String mac) {
        add(new Request(requestType, characteristic, mac));
    }


    /**
     * synchronized keeps the size check and the start together, so two callers cannot both see
     * themselves as the first request.
     */
    private synchronized void add(Request request) {
        mQueue.add(request);

        // A size of 1 means the queue was empty and nothing is in flight, so this request starts
        // now. A larger size means it waits until processNext reaches it.
        if (mQueue.size() == 1) {

            Request peek = mQueue.peek();
            try {
                // The client is looked up by MAC at start time, so it is the one stored for that
                // MAC right now.
                peek.start(bluetoothGatts.get(peek.mac));
            } catch (IllegalArgumentException e) {
                // The failed head gets no callback, so leaving it would block the queue for good.
                mQueue.remove();
                throw e;
            }
        }

    }

    private synchronized void processNext() {
        // Each completion callback must match the queue head; a callback with nothing queued
        // throws on the callback thread.
        if (mQueue.isEmpty()) {
            throw new RuntimeException("No active request in processNext()");
        }

        // Drops the request whose callback has just arrived.
        mQueue.remove();

        if (!mQueue.isEmpty()) {

            Request peek = mQueue.peek();
            try {
                peek.start(bluetoothGatts.get(peek.mac));
            } catch (IllegalArgumentException e) {
                Log.e("tag", e.getMessage());
                // The recursive call drops the failed head and tries the next. For example, with X
                // done, Y failing and Z waiting, X goes, Y starts and fails, Y goes, and Z starts.
                processNext();
            }
        }
    }

    /**
     * Drops the queued requests for a MAC whose GATT client was closed. The head stays, as its
     * callback may be under way, e.g. when a subscriber disconnects.
     */
    private synchronized void removeRequests(String mac) {
        // The head is compared by identity, so it survives even when it belongs to this MAC.
        Request head = mQueue.peek();
        // MACs are compared with equals on the exact string, so the same address written in
        // another letter case counts as a different device.
        mQueue.removeIf(request -> request != head && request.mac.equals(mac));
    }


}
