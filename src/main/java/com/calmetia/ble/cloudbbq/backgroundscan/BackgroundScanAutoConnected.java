/*
 * Keeps one shared instance, made by init, that scans for BLE thermometers and passes one device
 * at a time to TempMonitorManager to connect. Each scan runs for 3 s. The scan callback connects
 * at once to a stored paired address or, with none stored, collects nearby devices whose name
 * contains BBQ; scanTimeoutTask then picks one of them or scans again. Connect requests and their
 * outcomes pass through messageHandler as numbered messages, where loggingIn blocks a second
 * connect while one is pending and a 10 s check drops a connect that never finishes. Registered
 * ScanStateListeners hear of scan state, connection changes and errors.
 */
package com.calmetia.ble.cloudbbq.backgroundscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorravik.libs.utils.HexUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.ScanRecord;
import com.dorravik.libs.utils.ScannedDevice;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.util.ArrayList;

/**
 * background scan and auto connect class
 *
 */
public class BackgroundScanAutoConnected {
    /**
     * Disconnected before any connect, connecting while a connect is pending. A disconnect is
     * reported to listeners only after the connected state was reached.
     */
    private int connectState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set by a connect request and cleared by its outcome, the timeout check, release or a
     * Bluetooth on/off event; while set, scan results and timeouts start no connect and
     * startAutoConnect does nothing.
     */
    private boolean loggingIn = false;

    /**
     * Has empty methods, so a listener overrides only what it needs; onScanStateChanged can also
     * run on the worker thread that startAutoConnect starts.
     */
    public static class ScanStateListener {
        public void onConnectionChanged(boolean connected) {
        }

        public void onFailed(final int error) {
        }

        public void onScanStateChanged(boolean isScanning) {
        }
    }

    /**
     * Stays null until init runs.
     */
    private static BackgroundScanAutoConnected instance = null;
    private static Context appContext;

    /**
     * temperature monitor
     */
    private TempMonitorManager tempMonitor;

    /**
     * bluetooth
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    ArrayList<ScanStateListener> listeners;
    private boolean scanning;
    /**
     * Address of the connect in flight; case 8 of messageHandler empties it after handling the
     * timeout.
     */
    private String pendingAddress;
    /**
     * Built with no Looper argument, so it binds to the thread that creates the instance in init,
     * which must have a Looper; scan timeouts run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs 3 s after a scan starts: it stops the scan, then connects to a collected device, hands
     * over to startAutoConnect if a connection exists, or scans again if nothing was collected.
     */
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("BkScanAutoConnected",
                    "le delay time reached, mScanedDeviceList.size(): " + scannedDevices.size());
            scanLeDevice(false);

            // connect to device in mScanedDevices
            synchronized (scannedDevices) {
                // addToScannedDeviceList locks the same list, so results from the scan callback
                // cannot change it while a device is being chosen.
                if (scannedDevices.size() > 0) {
                    BluetoothDevice dev = scannedDevices.get(0).device;
                    ScannedDevice sd = scannedDevices.get(0);
                    // Starts from the first entry; while no connection exists, each entry with
                    // rssi below 1000 replaces the choice, so the last such one wins. Example:
                    // entries A, B, C all below 1000 and no connection give C.
                    for (ScannedDevice device : scannedDevices) {
                        Log.i("BkScanAutoConnected",
                                "Scan interval reached, device list: " + dev
                                        .toString());
                        if (1000 > device.rssi) {
                            if (!TempMonitorManager.getInstance().isConnected()) {
                                // connect to this device
                                dev = device.device;
                                sd = device;
                            }
                        }

                    }

                    // A connect already pending wins; this returns with the scan stopped and no
                    // new scan started.
                    if (loggingIn) {
                        Log.w("BkScanAutoConnected", "Scan interval reached, in Login, return.");
                        return;
                    }
                    if (TempMonitorManager.getInstance().isConnected()) {
                        Log.w("BkScanAutoConnected",
                                "Scan interval reached, find a connected device.");
                        // With a connection present, startAutoConnect only stops the scan again.
                        startAutoConnect();
                    } else {
                        Log.i("BkScanAutoConnected",
                                "Scan interval reached, start connect - Device name is: " + dev
                                        .getName() + " - address is: "
                                        + dev.getAddress());
                        // The device type byte travels in arg1; case 7 of messageHandler does the
                        // actual connect.
                        sendMessage(7, dev, sd.deviceType, -1);
                    }
                } else {
                    // Reached when nothing was collected, as happens while a paired address is
                    // stored, so scanning repeats in 3 s windows.
                    scanLeDevice(true);
                }
            }
        }
    };

    /**
     * scanned device
     */
    ArrayList<ScannedDevice> scannedDevices;

    /**
     * Number of scan results since the last fresh start; scanLeDevice takes zero as a sign that a
     * scan marked on never delivered anything.
     */
    private int scanCount = 0;
    // device scan callback
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Results that arrive after the scan was stopped are dropped.
            if (!scanning) {
                Log.e("BkScanAutoConnected", "is stop le scan, return");
                return;
            }

            scanCount++;

            // Read again for each result, so a paired device stored mid-scan takes effect at once.
            DeviceInfo deviceInfo = MeatHelper.getPairedDevice(appContext);

            int minRssi = -110;
            Log.e("BkScanAutoConnected", "Name: " + device.getName() + ", address: " + device.getAddress() + ", rssi: " + rssi + ", need rssi: " + minRssi);

            boolean isSpecific = false;
            byte deviceType = 0;

            // type 89 data: Data[0] is the device type
            ScanRecord specScanRecord = ScanRecord.parse(scanRecord);
            LogUtils.info("BkScanAutoConnected", "specScanRecord: " + specScanRecord.toString());

            // deviceType stays 0 unless the type-89 field exists and is longer than two bytes.
            byte[] data = specScanRecord.getData(89);
            if (null != data && data.length > 2) {
                deviceType = data[0];
            }
            LogUtils.info("BkScanAutoConnected", "data : " + HexUtils.bytesToHexString(data));
            // a device address is stored: only that device is connected
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getAddress())) {
                if (deviceInfo.getAddress().equals(device.getAddress())) {
                    Log.i("BkScanAutoConnected",
                            "Find match device, addr: " + deviceInfo.getAddress());
                    isSpecific = true;
                }
            } else {
                // no device stored, collect the BBQ devices
                String devName = device.getName();
                // Example: a device whose name contains BBQ at rssi -95 is kept, while at -110 it
                // is not, as the bound is strict.
                if (devName != null && devName.contains("BBQ") && rssi > minRssi) {
                    LogUtils.info("BkScanAutoConnected",
                            "specScanRecord device type: " + deviceType);
                    ScannedDevice scannedDevice = new ScannedDevice(device, rssi, isSpecific,
                            deviceType);
                    addToScannedDeviceList(scannedDevice);
                }
            }
            // connect the specific device
            if (isSpecific) {
                // if we are already in the log in process,return
                if (loggingIn) {
                    Log.w("BkScanAutoConnected", "onLeScan() in Login, return.");
                    return;
                }
                // Stopping the scan first also cancels its timeout, so scanTimeoutTask cannot
                // start a second connect in the same window.
                scanLeDevice(false);
                Log.i("BkScanAutoConnected",
                        "onLeScan() find bonded device - Device name is: " + device.getName()
                                + " - address is: "
                                + device.getAddress() + " - device type is: "
                                + (int) deviceType);
                sendMessage(7, device, deviceType, -1);
            }
        }
    };

    /**
     * Hands work to messageHandler's thread. -1 marks arg1 or arg2 as unset, so that field keeps
     * the obtained Message's default of 0; a device type byte that widens to -1 therefore arrives
     * as 0.
     */
    private void sendMessage(int what, Object obj, int arg1, int arg2) {

        if (messageHandler != null) {
            Message message = Message.obtain();

            message.what = what;
            if (arg1 != -1) {
                message.arg1 = arg1;
            }
            if (arg2 != -1) {
                message.arg2 = arg2;
            }
            if (obj != null) {
                message.obj = obj;
            }
            messageHandler.sendMessage(message);
        } else {
            Log.e("BkScanAutoConnected", "handler is null, can't send message");
        }
    }

    /**
     * add device to list, or update its rssi if it is already there
     */
    private void addToScannedDeviceList(final ScannedDevice device) {
        Log.i("BkScanAutoConnected", "addToScanedDeviceList, device: " + device.toString());
        synchronized (scannedDevices) {
            boolean isExist = false;
            // Matches by address; a known device keeps its place and only its rssi changes, so the
            // list stays in first-seen order.
            for (ScannedDevice known : scannedDevices) {
                if (known.device.getAddress().equals(device.device.getAddress())) {
                    known.rssi = device.rssi;
                    isExist = true;
                    break;
                }
            }

            if (isExist) {
                return;
            }
            scannedDevices.add(device);
        }
    }

    /**
     * clear scaned device list
     */
    private void clearScannedDeviceList() {
        Log.i("BkScanAutoConnected", "clearScanedDeviceList()");
        // clear
        synchronized (scannedDevices) {
            scannedDevices.clear();
        }
        Log.i("BkScanAutoConnected", "mScanedDeviceList.size(): " + scannedDevices.size());
    }

    /**
     * Returns null until init has run.
     */
    public static BackgroundScanAutoConnected getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance and registers a new Bluetooth state receiver bound to it.
     */
    public static void init(Context applicationContext) {
        instance = new BackgroundScanAutoConnected();

        appContext = applicationContext;
        // Cached monitor used by connect, close and the connection checks in startAutoConnect and
        // the state receiver.
        instance.tempMonitor = TempMonitorManager.getInstance();

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (instance.bluetoothManager == null) {
            instance.bluetoothManager = (BluetoothManager) appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (instance.bluetoothManager == null) {
                Log.e("BkScanAutoConnected", "Unable to initialize BluetoothManager.");
            }
        }

        if (instance.bluetoothAdapter == null) {
            instance.bluetoothAdapter = instance.bluetoothManager.getAdapter();
            if (instance.bluetoothAdapter == null) {
                Log.e("BkScanAutoConnected", "Unable to obtain a BluetoothAdapter.");
            }
        }

        // The listener and device lists exist only after init, and the methods that use them
        // assume it has run.
        instance.listeners = new ArrayList<ScanStateListener>();
        instance.scannedDevices = new ArrayList<ScannedDevice>();
        appContext.registerReceiver(instance.new BluetoothOnOffStateReceiver(),
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * stop auto connect
     */
    public void stopAutoConnect() {
        Log.d("BkScanAutoConnected", "stopAutoConnect()");
        // No adapter means nothing to stop; with Bluetooth off scanLeDevice would not act either.
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }

    public void removeListener(ScanStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * release
     */
    public void release() {
        // Clears the pending flag so a later startAutoConnect is not refused.
        loggingIn = false;
        tempMonitor.close();
        tempMonitor.clearProbeSamples();

        stopAutoConnect();
    }

    /**
     * add listener
     */
    public void addListener(ScanStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * start or stop the BLE scan
     */
    public void scanLeDevice(final boolean enable) {
        // With Bluetooth off, nothing changes: scanning, the timer and listeners are left as they
        // are.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d("BkScanAutoConnected",
                    "scanLeDevice, enable: " + enable + ", wrong with bt not enable.");
            return;
        }
        // Stops scanning after a pre-defined scan period.
        if (enable) {
            // Every start, a restart of a running scan included, empties the collected list, so
            // each window holds only fresh results.
            clearScannedDeviceList();
            if (scanning == enable) {
                Log.e("BkScanAutoConnected", "the le scan is already on");
                // A scan count of 0 means no result has arrived since the last start, so the scan
                // is stopped and started again.
                if (scanCount == 0) {
                    Log.w("BkScanAutoConnected",
                            "May be something wrong, le scan may be not real start, try restart it.");
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                // Re-arming the timeout gives the running scan a full new 3 s window.
                handler.removeCallbacks(scanTimeoutTask);
                int delayTime = 3000;
                handler.postDelayed(scanTimeoutTask, delayTime);
                // scan state notify
                for (ScanStateListener listener : listeners) {
                    listener.onScanStateChanged(true);
                }
                return;
            } else {
                Log.d("BkScanAutoConnected", "start the le scan, on time is 3000ms");
                // The count restarts with each fresh scan so the restart check above looks only at
                // this scan.
                scanCount = 0;
                bluetoothAdapter.startLeScan(leScanCallback);
                int delayTime = 3000;

                handler.postDelayed(scanTimeoutTask, delayTime);
            }
        } else {
            // scan state equal
            if (scanning == enable) {
                // Already off: listeners are still told false, but no timer or adapter call is
                // made.
                Log.e("BkScanAutoConnected", "the le scan is already off");
                // scan state notify
                for (ScanStateListener listener : listeners) {
                    listener.onScanStateChanged(false);
                }
                return;
            } else {
                // Removing the timeout keeps a stopped scan from triggering a connect later.
                handler.removeCallbacks(scanTimeoutTask);
                Log.d("BkScanAutoConnected", "stop the le scan");
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        // Set only after the adapter call succeeds without exception, then reported to every
        // listener.
        scanning = enable;

        // scan state notify
        for (ScanStateListener listener : listeners) {
            listener.onScanStateChanged(scanning);
        }
    }

    /**
     * start auto connect
     */
    public void startAutoConnect() {
        Log.d("BkScanAutoConnected", "startAutoConnect()");

        // if we are in the log in process,return
        if (loggingIn) {
            // A pending connect blocks rescans until messageHandler or the state receiver clears
            // the flag.
            Log.w("BkScanAutoConnected", "startAutoConnect, in Login, return.");
            return;
        }

        if (bluetoothAdapter == null) {
            return;
        }

        // With a connection in place, the scan is stopped instead of started.
        if (!tempMonitor.isConnected()) {
            // connect the device
            if (bluetoothAdapter.isEnabled()) {
                // The scan starts from a worker thread, but its timeout still runs on handler's
                // thread, since postDelayed targets that handler's Looper.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // scan le ble device
                        scanLeDevice(true);
                    }
                }).start();
            }
        } else {
            stopAutoConnect();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, and the 200 ms sleep
     * below blocks that thread.
     */
    public class BluetoothOnOffStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int stateCur = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.d("BkScanAutoConnected", "BluetoothOnOffStateReceiver: state: " + stateCur);

                if (stateCur == BluetoothAdapter.STATE_ON){
                    // bluetooth opened,start connect
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Turning Bluetooth on drops any pending connect so startAutoConnect is not
                    // refused.
                    loggingIn = false;
                    startAutoConnect();
                } else if (stateCur == BluetoothAdapter.STATE_TURNING_OFF) {

                    // Stopped directly rather than through scanLeDevice, which does nothing unless
                    // the adapter reports enabled.
                    if (scanning) {
                        scanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        handler.removeCallbacks(scanTimeoutTask);
                        // scan state notify
                        for (ScanStateListener listener : listeners) {
                            listener.onScanStateChanged(false);
                        }
                    }
                } else if (stateCur == BluetoothAdapter.STATE_OFF) {


                    // A connection still reported here gets a lost-connection notice without the
                    // connected-state check used in case 1.
                    if (tempMonitor.isConnected()) {
                        Log.w("BkScanAutoConnected", "May be close bluetooth, but not disconnect, something may be error!");
                        for (ScanStateListener listener : listeners) {
                            listener.onConnectionChanged(false);
                        }
                    }
                    loggingIn = false;
                    tempMonitor.close();
                }
            }
        }
    }

    CookCallback cookCallback = new CookCallback() {

        @Override
        public void onConnectionChanged(boolean connected) {
            Log.d("BkScanAutoConnected", "onConnectionStateChange, status: " + connected);
            // Outcomes from TempMonitorManager become messages 0 or 1, so the state changes happen
            // on messageHandler's thread.
            sendMessage(connected ? 0
                    : 1, null, -1, -1);
        }

        @Override
        public void onError(int errorFlag) {
            Log.d("BkScanAutoConnected", "onError, error: " + errorFlag);
            sendMessage(10, null, errorFlag, -1);
        }
    };

    /**
     * Handles the connection messages: 0 connected, 1 disconnected, 7 connect,
     * 8 connect check, 10 error.
     */

    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread whose Looper the no-argument Handler bound to when init built the
            // instance.
            switch (msg.what) {
                case 0: {
                    Log.d("BkScanAutoConnected", "MSG_STATE_CONNECTED, connect");
                    connectState = BluetoothProfile.STATE_CONNECTED;
                    loggingIn = false;
                    // Cancels the 10 s connect check, as the attempt has finished.
                    messageHandler.removeMessages(8);

                    // notify the listeners
                    for (final ScanStateListener listener : listeners) {
                        listener.onConnectionChanged(true);
                    }
                    // Already connected: returning skips the scan stop that startAutoConnect
                    // would do; otherwise it rescans.
                    if (TempMonitorManager.getInstance().isConnected()) {
                        return;
                    }
                    startAutoConnect();
                    break;
                }
                case 1: {
                    Log.d("BkScanAutoConnected", "MSG_STATE_DISCONNECTED, something is error");
                    // Clears the pending state and returns straight to scanning.
                    loggingIn = false;
                    messageHandler.removeMessages(8);
                    startAutoConnect();
                    // Only a connection that reached the connected state is reported as lost; a
                    // failed attempt is not.
                    if (connectState == BluetoothProfile.STATE_CONNECTED) {
                        for (final ScanStateListener listener : listeners) {
                            listener.onConnectionChanged(false);
                        }
                    }
                    break;
                }
                case 7: {
                    // start a new connect
                    final BluetoothDevice device = (BluetoothDevice) msg.obj;
                    final int deviceType = msg.arg1;

                    // Set before the connect thread starts, so scan results and timeouts in the
                    // meantime start no second connect.
                    loggingIn = true;
                    connectState = BluetoothProfile.STATE_CONNECTING;
                    pendingAddress = device.getAddress();

                    // check the connection after a timeout
                    final int TIMEOUT = 10000;
                    // If no outcome message arrives within 10 s, case 8 closes the attempt and
                    // scans again.
                    messageHandler.sendEmptyMessageDelayed(8,
                            TIMEOUT);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs off the handler thread; the result comes back only through
                            // cookCallback.
                            tempMonitor.connect(
                                    device.getAddress(), deviceType, cookCallback);
                        }
                    }).start();
                    break;
                }
                case 10: {
                    final int errorFlag = msg.arg1;
                    loggingIn = false;
                    messageHandler.removeMessages(8);
                    // The monitor is closed before rescanning so the failed attempt is dropped.
                    tempMonitor.close();
                    startAutoConnect();

                    // notify the listeners of the error
                    for (final ScanStateListener listener : listeners) {
                        listener.onFailed(errorFlag);
                    }
                    break;
                }
                case 8: {
                    Log.d("BkScanAutoConnected", "MSG_CONNECT_CHECK");
                    // Also drops any other queued checks, such as one left by an earlier connect
                    // request.
                    messageHandler.removeMessages(8);
                    loggingIn = false;
                    // pendingAddress is empty here only if no connect was requested since the last
                    // check ran.
                    if (TextUtils.isEmpty(pendingAddress)) {
                        return;
                    }
                    // Only an attempt that did not connect is closed; either way startAutoConnect
                    // runs, which just stops scanning if a connection exists.
                    if (!TempMonitorManager.getInstance().isConnected()) {
                        TempMonitorManager.getInstance().close();
                    }
                    pendingAddress = "";
                    startAutoConnect();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
}
