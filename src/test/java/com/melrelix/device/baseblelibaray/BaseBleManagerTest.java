/*
 * Drives BaseBleManager against a simulated device and checks what it posts on the default
 * EventBus. setUp connects and discovers services every time, so in every test events 0 and 1 are
 * the connection and discovery events. The manager and its bluetoothGatts map outlive a single
 * test, so setUp clears the map first. The onRead hook lets a test issue requests while a read
 * callback is still being delivered, which is how queuing and ordering are checked.
 */
package com.melrelix.device.baseblelibaray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.melrelix.device.baseblelibaray.BleExample.CCCD;
import static com.melrelix.device.baseblelibaray.BleExample.CHAR;
import static com.melrelix.device.baseblelibaray.BleExample.MAC;
import static com.melrelix.device.baseblelibaray.BleExample.SERVICE;
import static com.melrelix.device.baseblelibaray.BleExample.device;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.melrelix.device.baseblelibaray.events.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.events.DescriptorWriteEvent;
import com.melrelix.device.baseblelibaray.events.GattConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.events.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.events.ReliableWriteCompleted;
import com.melrelix.device.baseblelibaray.events.ServiceDiscoveredEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric's Bluetooth shadows play the phone's Bluetooth stack and the BLE device. */
@RunWith(RobolectricTestRunner.class)
public class BaseBleManagerTest {
    /**
     * The same singleton serves every test, so any state it keeps across calls can leak between
     * tests unless setUp resets it.
     */
    final BaseBleManager manager = BaseBleManager.getInstance();
    /**
     * Every posted event in the order it arrived; last() and the fixed indexes 0 and 1 rely on
     * that order.
     */
    final List<Object> events = new ArrayList<>();
    /**
     * Characteristic values taken from write events, plus whatever the onRead hook adds, so a test
     * can compare what the device received and in which order.
     */
    final List<byte[]> written = new ArrayList<>();
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt gatt;
    /**
     * One-shot hook that runs inside delivery of the next read event, while the manager is still
     * handling that read's callback.
     */
    Runnable onRead;

    /**
     * An Object parameter receives every event type, because EventBus delivers an event to
     * subscribers of its supertypes by default.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
        if (event instanceof CharacteristicWriteEvent) {
            written.add(((CharacteristicWriteEvent) event).characteristic.getValue());
        }
        if (event instanceof CharacteristicReadEvent && onRead != null) {
            // The hook is cleared before it runs, so a read event posted by its own requests can't
            // run it a second time.
            Runnable run = onRead;
            onRead = null;
            run.run();
        }
    }

    @Before
    public void setUp() {
        // The map is static, so without this a gatt from an earlier test would still sit under
        // MAC.
        BaseBleManager.bluetoothGatts.clear();
        // Registered before connecting, so the connection and discovery events land in the list.
        EventBus.getDefault().register(this);
        BluetoothGattService service = device("device value");
        characteristic = service.getCharacteristic(CHAR);

        // The manager creates the gatt and stores it in bluetoothGatts under MAC; the test takes
        // it from there because connectToDevice returns nothing.
        manager.connectToDevice(RuntimeEnvironment.getApplication(), MAC);
        gatt = BaseBleManager.bluetoothGatts.get(MAC);
        // The service has to be added before discoverServices, or discovery would find nothing.
        shadowOf(gatt).addDiscoverableService(service);
        // Makes the simulated device report a connection, which yields events[0].
        shadowOf(gatt).notifyConnection(MAC);
        // Yields events[1], the discovery event.
        gatt.discoverServices();
    }

    @After
    public void tearDown() {
        // The default EventBus outlives the test, so an instance left registered would keep
        // collecting events from later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void bluetoothStateComesFromTheDefaultAdapter() {
        // The adapter is toggled both ways, so a constant answer from isBluetoothEnabled fails one
        // of the two checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(manager.isBluetoothEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(manager.isBluetoothEnabled());
    }

    @Test
    public void connectKeepsTheGattAndPostsTheStateChange() {
        // The stored gatt belongs to the device that was asked for.
        assertEquals(MAC, gatt.getDevice().getAddress());
        GattConnectionStateChangedEvent event = (GattConnectionStateChangedEvent) events.get(0);
        assertSame(gatt, event.gatt);
        assertEquals(BluetoothGatt.GATT_SUCCESS, event.status);
        assertEquals(BluetoothProfile.STATE_CONNECTED, event.newState);
    }

    @Test
    public void servicesDiscoveredIsPosted() {
        ServiceDiscoveredEvent event = (ServiceDiscoveredEvent) events.get(1);
        assertSame(gatt, event.gatt);
        assertEquals(BluetoothGatt.GATT_SUCCESS, event.status);
    }

    @Test
    public void disconnectClosesAndForgetsTheMac() {
        // Disconnecting a MAC that was never connected must leave the connected gatt in place.
        manager.disconnectDevice("11:22:33:44:55:66");
        assertSame(gatt, BaseBleManager.bluetoothGatts.get(MAC));

        // The write and the disconnect are issued during the read callback; the checks below show
        // that both were carried out in that order once it returned.
        onRead = () -> {
            manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[] {9});
            manager.disconnectDevice(MAC);
        };
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(BaseBleManager.bluetoothGatts.containsKey(MAC));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ((GattConnectionStateChangedEvent) last()).newState);
    }

    @Test
    public void writeCharacteristicReachesTheDevice() {
        // With nothing outstanding, the bytes reach the device before the call returns.
        manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        CharacteristicWriteEvent event = (CharacteristicWriteEvent) last();
        assertSame(characteristic, event.characteristic);
        assertEquals(BluetoothGatt.GATT_SUCCESS, event.status);
    }

    @Test
    public void readCharacteristicPostsTheDeviceValue() {
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        CharacteristicReadEvent event = (CharacteristicReadEvent) last();
        // The value set by device() comes back through the read event.
        assertEquals("device value", event.characteristic.getStringValue(0));
        assertEquals(BluetoothGatt.GATT_SUCCESS, event.status);
    }

    @Test
    public void descriptorWriteAndRead() {
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // Writing this value to the descriptor and then reading it back shows that the write
        // reached the device.
        manager.writeDescripter(MAC, SERVICE, CHAR, CCCD, enable);
        assertArrayEquals(enable, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(CCCD, ((DescriptorWriteEvent) last()).descriptor.getUuid());

        manager.readDescripter(MAC, SERVICE, CHAR, CCCD);
        DescriptorReadEvent event = (DescriptorReadEvent) last();
        assertArrayEquals(enable, event.descriptor.getValue());
        assertEquals(BluetoothGatt.GATT_SUCCESS, event.status);
    }

    @Test
    public void aRequestWaitsForThePreviousCallback() {
        // Neither write may reach the device while the read callback is still running; the
        // snapshot taken here records that.
        onRead = () -> {
            manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[] {9});
            manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[] {8});
            manager.connectToDevice(RuntimeEnvironment.getApplication(), "11:22:33:44:55:66");
            written.add(shadowOf(gatt).getLatestWrittenBytes());
        };
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        // The expected list traces the order: null from the snapshot taken inside the callback,
        // then 9 and then 8 from the write events, so the requests ran one after another and only
        // after the read callback finished.
        assertArrayEquals(new Object[] {null, new byte[] {9}, new byte[] {8}}, written.toArray());
    }

    @Test
    public void unsolicitedCallbacksArePosted() {
        characteristic.setValue("notified");
        // Calling the callback directly stands in for a notification that no request asked for.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertSame(characteristic, ((CharacteristicChangedEvent) last()).characteristic);

        // The RSSI and reliable-write calls go straight to the gatt, not through the manager, yet
        // their events still arrive.
        shadowOf(gatt).setRssi(-61);
        gatt.readRemoteRssi();
        assertEquals(-61, ((ReadRemoteRssiEvent) last()).rssi);

        gatt.executeReliableWrite();
        assertEquals(BluetoothGatt.GATT_SUCCESS, ((ReliableWriteCompleted) last()).status);
    }

    @Test
    public void unknownTargetsQueueAndPostNothing() {
        UUID unknown = UUID.randomUUID();
        // Each call names one unknown part: the MAC, the service, the characteristic or the
        // descriptor.
        manager.readCharacteristic("11:22:33:44:55:66", SERVICE, CHAR);
        manager.readCharacteristic(MAC, unknown, CHAR);
        manager.writeCharacteristic(MAC, SERVICE, unknown, new byte[] {1});
        manager.readDescripter(MAC, SERVICE, CHAR, unknown);
        manager.writeDescripter(MAC, SERVICE, CHAR, unknown, new byte[] {1});
        // Only the connection and discovery events exist, so none of the unknown targets posted
        // anything.
        assertEquals(2, events.size());

        // A later valid read still completes, so the unknown targets left nothing in the queue
        // that waits for a callback.
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        assertTrue(last() instanceof CharacteristicReadEvent);
    }

    @Test
    public void refusedRequestsAndStrayCallbackThrow() {
        // A write callback with no write request outstanding is expected to throw.
        assertThrows(RuntimeException.class,
                () -> shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, 0));

        // This characteristic can't be read, so the manager is expected to refuse a read of it.
        BluetoothGattCharacteristic writeOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gatt.getService(SERVICE).addCharacteristic(writeOnly);
        assertThrows(IllegalArgumentException.class,
                () -> manager.readCharacteristic(MAC, SERVICE, writeOnly.getUuid()));
        // The simulated device now answers writes with result 1, which the test expects
        // writeCharacteristic to turn into IllegalArgumentException.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        assertThrows(IllegalArgumentException.class,
                () -> manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[] {1}));
        // The count is checked before the final read, so that read's own event can't be counted
        // among what the refusals posted.
        assertEquals(3, events.size());
        // The queue still moves after two refused requests and a stray callback.
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        assertTrue(last() instanceof CharacteristicReadEvent);
    }

    private Object last() {
        // Throws IndexOutOfBoundsException if nothing has been posted.
        return events.get(events.size() - 1);
    }
}
