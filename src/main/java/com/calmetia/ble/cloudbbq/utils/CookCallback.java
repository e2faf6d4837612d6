package com.calmetia.ble.cloudbbq.utils;

/**
 * Every callback has an empty body, so subclasses override only the events they handle.
 */
public class CookCallback {
    public void onMessage(String msg) {
    }

    public void onConnectionChanged(boolean isConnected) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }

    public void onReady() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onTimeChanged(int second) {
    }

    public void onTemperatureChanged(int temp) {
    }

    public void onStageChanged(int stage) {
    }

    public void onComplete() {
    }

    public void onProbeDisconnected(int pos) {
    }
}
