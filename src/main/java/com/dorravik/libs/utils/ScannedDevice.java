/*
 * Holds one Bluetooth scan result: the device, its signal strength and a type code. Identity
 * depends only on the device address, so hashed or list lookups treat repeated scans of the same
 * device as one entry even as rssi changes.
 */
package com.dorravik.libs.utils;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
	public  int rssi;
	public  int deviceType;
	public BluetoothDevice device;

	public ScannedDevice(BluetoothDevice device,int rssi, boolean connectable,int deviceType) {
		this.device = device;
		this.rssi = rssi;
		this.deviceType = deviceType;
	}

	@Override
	public boolean equals(Object o) {
		// Two devices are equal when their addresses match; rssi and deviceType are ignored.
		if (o instanceof ScannedDevice) {
			ScannedDevice other = (ScannedDevice) o;
			return device.getAddress().equals(other.device.getAddress());
		}
		// For any object that is not a ScannedDevice this falls back to reference equality, which
		// is then false.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Matches equals: the address alone.
		return device.getAddress().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder returnValue = new StringBuilder();
		returnValue.append("name: ");
		// getName can be null, in which case the text shows "null".
		returnValue.append(device.getName());
		returnValue.append(", address: ");
		returnValue.append(device.getAddress());
		returnValue.append(", rssi: ");
		returnValue.append(rssi);
		return returnValue.toString();
	}
}
