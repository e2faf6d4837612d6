/*
 * Keeps one process-wide GATT client, made by init, which stores the application context and
 * fetches the Bluetooth adapter; getInstance returns null until init has run. Connections are
 * stored by device address: connect replaces the entry for an address, and every read, write, RSSI
 * and notification call looks the address up, returns false when none is stored and otherwise
 * returns whether the platform started the operation. Their results arrive later on the callback
 * given to connect.
 */
package com.dorravik.libs.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-wide GATT client: one BluetoothGatt a device address, whose events go to the callback
 * given to connect.
 */
public class GlobalGatt {

    private static final String TAG = "GlobalGatt";

    /**
     * The standard client characteristic configuration descriptor that switches notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static GlobalGatt sInstance;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds at most one BluetoothGatt per address; the concurrent map lets calls from different
     * threads read and replace entries without extra locking.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();

    public static void init(Context context) {
        sInstance = new GlobalGatt();
        // The application context is kept because this instance outlives any activity that calls
        // init.
        sInstance.context = context.getApplicationContext();
        sInstance.initialize();
    }

    public static GlobalGatt getInstance() {
        return sInstance;
    }

    /**
     * Takes the adapter anew, as Bluetooth may have been switched on since the last call.
     */
    public void initialize() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Closes any earlier connection to the address, then connects; the result comes to callback.
     */
    public void connect(String address, BluetoothGattCallback callback) {
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        // getRemoteDevice throws IllegalArgumentException for an address not in colon-separated
        // hex form.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        Log.d(TAG, "connect: " + address);
        // With autoConnect false this is a direct attempt; the object is returned at once, but the
        // connection state arrives only in onConnectionStateChange.
        gatts.put(address, device.connectGatt(context, false, callback));
    }

    public void disconnect(String address) {
        // The entry stays stored after disconnect, so close can still release it.
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Closes every connection.
     */
    public void close() {
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
    }

    public boolean readRemoteRssi(String address) {
        BluetoothGatt gatt = gatts.get(address);
        // The RSSI value itself is delivered to onReadRemoteRssi of the connect callback.
        return gatt != null && gatt.readRemoteRssi();
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Switches notifications locally and on the device, through its client configuration
     * descriptor.
     */
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt gatt = gatts.get(address);
        // The local switch only routes incoming notifications to the callback; the device is told
        // separately through the descriptor below.
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            // Without that descriptor the local switch alone counts as success.
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
