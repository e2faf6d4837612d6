package com.calmetia.ble.cloudbbq.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the six-probe Bluetooth LE thermometer, which can't be had here. It plays the
 * device through Robolectric's Bluetooth shadows for the tests and the start command: it
 * advertises under a name with "BBQ", answers the app's connection and service discovery with
 * the service and characteristics of the app's placeholder UUIDs, records what the app writes,
 * answers the firmware read with the version it is given, and sends the notifications the app
 * parses, built from the values its caller gives. It is not the real device's protocol beyond
 * what the app's own code reads and writes.
 */
public class StandInThermometer {

    // The same placeholders as TempMonitorManager's.
    public static final UUID SERVICE_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000001");
    public static final UUID NOTIFY_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000002");
    public static final UUID INIT_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000003");
    public static final UUID ALARM_SETTINGS_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000004");
    public static final UUID COMMAND_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000005");
    public static final UUID NOTIFY_PACKET_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000006");
    public static final UUID SECOND_SERVICE_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000007");
    public static final UUID READ_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000008");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A probe's reading when it is unplugged. */
    public static final int UNPLUGGED = 0xFFF6;

    /** One write of the app: the characteristic and the bytes. */
    public static class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }
    }

    public final String address;
    private final String name;
    private final String firmware;
    private final int deviceType;
    private final List<Write> writes = Collections.synchronizedList(new ArrayList<>());
    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGatt pendingGatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattService service;

    public StandInThermometer(String address, String name, String firmware, int deviceType) {
        this.address = address;
        this.name = name;
        this.firmware = firmware;
        this.deviceType = deviceType;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches Bluetooth on and makes the device known to the adapter. */
    public StandInThermometer install() {
        shadowOf(adapter()).setEnabled(true);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** Sends one advertisement to every scan running now. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(new byte[] {4, 89, (byte) deviceType, 0, 0}, 0, 5);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record.toByteArray());
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {NOTIFY_UUID, INIT_UUID, ALARM_SETTINGS_UUID, COMMAND_UUID, NOTIFY_PACKET_UUID}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadowOf(newGatt).allowCharacteristicNotification(c);
        }
        BluetoothGattService second = new BluetoothGattService(SECOND_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        read.setValue(firmware.getBytes(StandardCharsets.UTF_8));
        second.addCharacteristic(read);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).addDiscoverableService(second);
        shadowOf(newGatt).setRssi(-60);

        appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new RecordingCallback(appCallback));
        pendingGatt = newGatt;
    }

    /** Accepts a connection the app asked for, if any. Returns whether it did. */
    public boolean acceptConnection() {
        BluetoothGatt waiting = pendingGatt;
        if (waiting == null) {
            return false;
        }
        pendingGatt = null;
        gatt = waiting;
        shadowOf(waiting).notifyConnection(address);
        return true;
    }

    /** Drops the live connection, as when the device goes out of range. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The ready indication the device sends when it is set up. */
    public void sendReady() {
        sendNotification(NOTIFY_UUID, new byte[] {0x21, 0x65, 0x43, 0x21, 0, 0, 0, 0x21});
    }

    /** One temperature packet: six readings in whole degrees Celsius, UNPLUGGED for none. */
    public void sendTemperatures(int... celsius) {
        byte[] packet = new byte[12];
        for (int i = 0; i < 6; i++) {
            packet[i * 2] = (byte) celsius[i];
            packet[i * 2 + 1] = (byte) (celsius[i] >> 8);
        }
        sendNotification(NOTIFY_PACKET_UUID, packet);
    }

    /** The notice that the probe at this 1-based position was unplugged. */
    public void sendProbeUnplugged(int position) {
        sendNotification(NOTIFY_UUID, new byte[] {0x24, (byte) position, 0, 0, 0, 0, 0, 0x24});
    }

    /**
     * An alarm set on the device for the probe at this 1-based position, in the device's degrees:
     * type 0 none, 1 a target (high), 2 a range from low to high.
     */
    public void sendAlarmSetting(int position, int type, int high, int low) {
        sendNotification(ALARM_SETTINGS_UUID, new byte[] {0x32, (byte) position, (byte) type,
                (byte) high, (byte) (high >> 8), (byte) low, (byte) (low >> 8), 0x32});
    }

    /** All six alarms in one packet, in the device's degrees; 0xFFF leaves a value unset. */
    public void sendAllAlarmSettings(int[] high, int[] low) {
        byte[] packet = new byte[20];
        packet[0] = 0x27;
        packet[19] = 0x27;
        for (int i = 0; i < 6; i++) {
            packet[1 + i * 3] = (byte) high[i];
            packet[2 + i * 3] = (byte) (((high[i] >> 8) & 0x0F) << 4 | ((low[i] >> 8) & 0x0F));
            packet[3 + i * 3] = (byte) low[i];
        }
        sendNotification(ALARM_SETTINGS_UUID, packet);
    }

    private void sendNotification(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value);
        appCallback.onCharacteristicChanged(gatt, c);
    }

    /** What the app wrote to this characteristic so far, in order. */
    public List<byte[]> writesTo(UUID uuid) {
        List<byte[]> result = new ArrayList<>();
        synchronized (writes) {
            for (Write write : writes) {
                if (write.uuid.equals(uuid)) {
                    result.add(write.value);
                }
            }
        }
        return result;
    }

    public void clearWrites() {
        writes.clear();
    }

    /**
     * Lets simulated time pass on the main looper in small steps, giving the app's own threads
     * real time to run between them, and accepts a connection that the app asked for.
     */
    public void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            acceptConnection();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every event to the app's callback and records the app's writes. */
    private class RecordingCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        RecordingCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(new Write(c.getUuid(), c.getValue().clone()));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
