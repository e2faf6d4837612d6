/*
 * Defines a set of device event hooks whose bodies are all empty, so a subclass overrides only the
 * events it needs and any other call does nothing.
 */
package com.calmetia.ble.cloudbbq.utils;

public class CookCallback {
    public void onFirmwareRead(String version) {
    }

    public void onConnectionChanged(boolean isConnected) {
    }

    public void onReadyIndication() {
    }

    public void onFinish() {
    }

    public void onProbeListChangedByDevice() {
    }

    public void onClearAlarm() {
    }

    public void onDataChanged() {
    }

    public void onRssiRead(int rssi) {
    }

    public void onError(int error) {
    }

    public void onBatteryChanged(int battery) {
    }

    public void onTimeTicker() {
    }

    public void onProbeDisconnected(int pos) {
    }
}
