/*
 * Runs a single Bluetooth LE connection to a multi-probe temperature device: it connects through
 * the shared GlobalGatt helper, finds the required characteristics, turns device notifications
 * into probe data and alarm settings, and writes settings and alarm frames back. GATT callbacks
 * arrive off the handler's thread, so each one posts a numbered message through sendMessage, and
 * the handler forwards it to every registered CookCallback. Probe data packets go through a
 * separate queue that a ReceiveThread drains into ProbeManager. init must run before getInstance
 * or any other call, because it builds the singleton, the callback list and the packet queue, and
 * starts three self-repeating timers: a one-second tick, an RSSI poll and a periodic command.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.HexUtils;
import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.MyApplication;
import com.calmetia.ble.cloudbbq.WarningDialogActivity;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Singleton reached through init and getInstance; all connection state lives in instance fields,
 * and callers are notified only through the handler.
 */
public class TempMonitorManager {

    private static final String TAG = "TempMonitorManager";

    // Placeholders of this project's own: the thermometer's real UUIDs are not in this code.
    private static final UUID SERVICE_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000001");
    private static final UUID NOTIFY_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000002");
    private static final UUID INIT_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000003");
    private static final UUID ALARM_SETTINGS_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000004");
    private static final UUID COMMAND_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000005");
    private static final UUID NOTIFY_PACKET_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000006");
    private static final UUID SECOND_SERVICE_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000007");
    private static final UUID READ_UUID = UUID.fromString("7ab1e000-0000-4000-8000-000000000008");
    /**
     * Set once by init; used to load settings and the paired-device record, and cast to
     * MyApplication when the disconnect alarm dialog is shown.
     */
    private static Application sApplication;
    /**
     * Replaced by every init call, so anything still holding an older instance keeps that
     * instance's handler and timers.
     */
    private static TempMonitorManager sInstance;
    /**
     * Set to true only when message 0 is handled, after all characteristics have been found and
     * notifications enabled; reset by close.
     */
    private boolean connected = false;
    /**
     * Listeners that receive every handler event; duplicates are refused by registerCallback, and
     * the list is created only in init.
     */
    ArrayList<CookCallback> callbacks;

    private String deviceAddress;
    /**
     * Device type given to connect; setup sends the start command when it is 2 or more, and alarm
     * temperatures are converted first when it is 1 or more.
     */
    private int deviceType;
    private GlobalGatt globalGatt;
    private ReceiveThread receiveThread;
    /**
     * Queue between the GATT callback thread (enqueuePacket) and ReceiveThread (takePacket); the
     * list itself is the lock and the wait/notify monitor.
     */
    private ArrayList<byte[]> receivedPackets;
    private BluetoothGatt gatt;
    /**
     * The six characteristic fields stay null until onServicesDiscovered finds all of them;
     * writeCharacteristic skips writes while its target is null.
     */
    private BluetoothGattCharacteristic initCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic alarmSettingsCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic packetCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Created lazily by connect or getProbeManager; the packet parser and alarm-settings parser
     * expect it to exist by the time notifications arrive.
     */
    ProbeManager probeManager;
    /**
     * Runs on the Bluetooth stack's threads, so it only parses data and posts messages; listeners
     * are called later on the handler's thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            final byte[] original = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged , characteristic.getUuid(): " + characteristic.getUuid() + ", data: " + HexUtils.bytesToHexString(original));

            // Copies the value so the queued array is independent of the characteristic's buffer,
            // which later notifications replace.
            final byte[] packets = new byte[original.length];
            System.arraycopy(original, 0, packets, 0, original.length);

            if (characteristic.getUuid().equals(NOTIFY_UUID)) {
                // A length other than 8 is only logged; the frame still goes on to the start and
                // end check.
                if (packets.length != 8) {
                    LogUtils.warn(TAG, "Error data.");
                }

                final byte start = packets[0];
                final byte end = packets[packets.length - 1];

                // Valid frames begin and end with the same type byte, the same framing used by the
                // frames this class writes.
                if (start != end) {
                    LogUtils.warn(TAG, "Error data. start not equal end.");
                    return;
                }

                switch (start) {

                    case 0x21:
                        // Reports ready only for this exact eight-byte frame; any other 0x21 frame
                        // is ignored.
                        if ((packets[0] == 0x21)
                            && (packets[1] == 0x65)
                            && (packets[2] == 0X43)
                            && (packets[3] == 0X21)
                            && (packets[4] == 0X00)
                            && (packets[5] == 0X00)
                            && (packets[6] == 0X00)
                            && (packets[7] == 0X21)) {
                            // device ready
                            sendMessage(4, null, -1, -1);
                        }

                        break;

                    case 0x24:
                        // The position byte is passed on as it arrives, both to ProbeManager and
                        // as arg1 of message 6.
                        final byte probePos = packets[1];
                        probeManager.onProbeDisconnected(probePos);

                        // probe disconnected
                        sendMessage(6, null, probePos, -1);
                        break;

                    case 0x25:
                        // finished
                        sendMessage(9, null, -1, -1);
                        break;
                }
            } else if (characteristic.getUuid().equals(NOTIFY_PACKET_UUID)) {
                // Probe data is parsed on ReceiveThread rather than here, keeping the callback
                // thread short.
                enqueuePacket(packets);
            } else if (characteristic.getUuid().equals(ALARM_SETTINGS_UUID)) {
                parseAlarmSettings(packets);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            LogUtils.info(TAG, "onCharacteristicRead , characteristic.getUuid(): " + characteristic.getUuid() + ", data: " + HexUtils.bytesToHexString(characteristic.getValue()));

            if (characteristic.getUuid().equals(READ_UUID)) {
                final byte[] data = characteristic.getValue();
                // Decodes the bytes with the platform's default charset; the text is stored as the
                // paired device's version and sent with message 12.
                String value = new String(data);

                // On a failed read nothing is stored and no message is sent.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    DeviceInfo deviceInfo = MeatHelper.getPairedDevice(sApplication);
                    if (deviceInfo != null) {
                        deviceInfo.setVersion(value);
                        MeatHelper.setPairedDevice(sApplication, deviceInfo);
                    }
                    // device info read
                    sendMessage(12, value, -1, -1);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status,
                                            int newState) {
            // A successful connect starts service discovery and returns without posting anything;
            // both a clean disconnect and any error status fall through to message 1, and other
            // states (such as connecting) are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Keeps the callback's gatt object so service discovery runs on the live
                    // connection.
                    TempMonitorManager.this.gatt = gatt;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery:" + TempMonitorManager.this.gatt.discoverServices());
                    return;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Log.i(TAG, "Disconnected from GATT server.");
                } else {
                    return;
                }
            } else {
                Log.e(TAG, "onConnectionStateChange error: status " + status + " newState: " + newState);
            }

            // disconnected
            sendMessage(1, null, -1, -1);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e(TAG, "onReadRemoteRssi, rssi: " + rssi + ", status: " + status);
            // rssi read
            sendMessage(5, null, rssi, -1);
        }

        // Connection counts as ready only when all six characteristics are found across the two
        // services; any missing one ends in message 20 with reason 1 and a disconnect, while a
        // failed discovery gives reason 2.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered success.");

                // Lists every service and characteristic to the log only; the lookups below do not
                // depend on it.
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    Log.i(TAG, "onServicesDiscovered, gattService: " + gattService.getUuid());
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        Log.i(TAG, "onServicesDiscovered, characteristic: " + gattCharacteristic.getUuid());
                    }
                }

                // 查找
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
                    if (notifyCharacteristic != null) {

                        initCharacteristic = service.getCharacteristic(INIT_UUID);
                        if (initCharacteristic != null) {

                            alarmSettingsCharacteristic = service.getCharacteristic(ALARM_SETTINGS_UUID);
                            if (alarmSettingsCharacteristic != null) {

                                commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
                                if (commandCharacteristic != null) {

                                    packetCharacteristic = service.getCharacteristic(NOTIFY_PACKET_UUID);
                                    if (packetCharacteristic != null) {

                                        BluetoothGattService service2 = gatt.getService(SECOND_SERVICE_UUID);
                                        if (service2 != null) {

                                            readCharacteristic = service2.getCharacteristic(READ_UUID);
                                            if (readCharacteristic != null) {

                                                // Notification setup and the first writes run on a
                                                // new thread, off the Bluetooth callback thread.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // 设置当前通知特征对象有效
                                                        globalGatt.setCharacteristicNotification(deviceAddress, notifyCharacteristic, true);
                                                        globalGatt.setCharacteristicNotification(deviceAddress, alarmSettingsCharacteristic, true);

                                                        globalGatt.setCharacteristicNotification(deviceAddress, packetCharacteristic, true);

                                                        // 判断是否已保存配置
                                                        Settings2 settings = MeatHelper.loadSettings(sApplication);
                                                        // Without a saved profile the init command is
                                                        // written before connected is reported; with a
                                                        // profile, connected is reported and setup (message
                                                        // 11) follows.
                                                        DeviceInfo deviceInfo = settings.getProfile();
                                                        if (deviceInfo == null) {
                                                            // 询问是否/如何配置
                                                            sendInitCommand();
                                                            // 连接成功
                                                            sendMessage(0, null, -1, -1);

                                                        } else {
                                                            sendMessage(0, null, -1, -1);
                                                            // set up the device
                                                            sendMessage(11, null, -1, -1);
                                                        }
                                                    }
                                                }).start();

                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // connection failed
                sendMessage(20, null, 1, -1);
                // Reached only when a required service or characteristic was missing.
                disconnect();

            } else {
                sendMessage(20, null, 2, -1);
                disconnect();
                Log.e(TAG, "onServicesDiscovered failed: " + status);
            }
        }
    };
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that calls
     * init; every CookCallback call happens there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                case 0: // connected
                    connected = true;
                    for (CookCallback callback : callbacks) {
                        callback.onConnectionChanged(true);
                    }
                    break;

                // The alarm dialog appears only when a working connection is lost, not when an
                // attempt fails before message 0 was handled.
                case 1: // disconnected
                    if (connected) {
                        // Show disconnected dialog.
                        showDisconnectAlarmDialog();
                    }

                    connected = false;
                    // close runs before listeners hear of the disconnect, so they already see
                    // connected as false and the probes reset.
                    close();
                    for (CookCallback callback : callbacks) {
                        callback.onConnectionChanged(false);
                    }
                    break;

                case 2: // new probe data
                    for (CookCallback callback : callbacks) {
                        callback.onDataChanged();
                    }
                    break;

                // Reports ready to listeners like message 4; nothing in this class posts message
                // 3.
                case 3:
                    for (CookCallback callback : callbacks) {
                        callback.onReadyIndication();
                    }
                    break;

                case 4: // device ready
                    for (CookCallback callback : callbacks) {
                        callback.onReadyIndication();
                    }
                    break;

                case 5: // rssi read, averaged over the last readings
                    // Listeners get the rolling average, not the raw reading.
                    int rssi = averageRssi(msg.arg1);
                    for (CookCallback callback : callbacks) {
                        callback.onRssiRead(rssi);
                    }
                    break;

                case 6: // probe disconnected
                    int pos = msg.arg1;
                    for (CookCallback callback : callbacks) {
                        callback.onProbeDisconnected(pos);
                    }
                    break;

                // Messages 7, 8 and 10 each re-post themselves; removeMessages first keeps any
                // repost from adding a second chain of the same timer.
                case 7: // periodic rssi poll
                    if (isConnected()) {
                        globalGatt.readRemoteRssi(deviceAddress);
                    }
                    handler.removeMessages(7);
                    // Polls RSSI about every 5 seconds, only while connected; the answer arrives
                    // as message 5.
                    handler.sendEmptyMessageDelayed(7, 5000 + 10);
                    break;

                case 8: // periodic status command
                    // Written every 10 seconds even when not connected; writeCharacteristic then
                    // finds no characteristic and skips it.
                    sendStopCommand();
                    handler.removeMessages(8);
                    handler.sendEmptyMessageDelayed(8, 10 * 1000 + 10); // 10s
                    break;

                case 9: // finished
                    for (CookCallback callback : callbacks) {
                        callback.onFinish();
                    }
                    break;

                case 10: // one second tick
                    // ProbeManager gets a once-a-second check before listeners get their tick.
                    if (probeManager != null) {
                        probeManager.checkProbes();
                    }
                    for (CookCallback callback : callbacks) {
                        callback.onTimeTicker();
                    }
                    handler.removeMessages(10);
                    handler.sendEmptyMessageDelayed(10, 1000);
                    break;

                case 11: // set up the device
                    // Setup order: device settings, then the start command (type 2 or more) or
                    // per-probe alarm frames, then the stop command, the firmware version read and
                    // the saved mute level.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendDeviceSettings();
                            if (deviceType >= 2) {
                                sendStartCommand();
                            } else {
                                updateTempRangeSet();
                            }
                            sendStopCommand();
                            readRemoteCharacteristic();
                            int muteLevel = MeatHelper.loadSettings(sApplication).getMuteLevel();
                            sendMuteLevel((byte) muteLevel);
                        }
                    }).start();
                    break;

                case 12: // device info read
                    // The version text placed in msg.obj by onCharacteristicRead.
                    String version = (String) msg.obj;
                    for (CookCallback callback : callbacks) {
                        callback.onFirmwareRead(version);
                    }
                    break;

                case 13: // alarm settings received from the device
                    for (CookCallback callback : callbacks) {
                        callback.onProbeListChangedByDevice();
                    }
                    break;

                case 20: // connection failed
                    int reason = msg.arg1;
                    // A failed connection is fully closed before listeners see the reason code (1
                    // for missing characteristics, 2 for failed discovery).
                    close();
                    for (CookCallback callback : callbacks) {
                        callback.onError(reason);
                    }
                    break;
            }
        }
    };

    /**
     * Rolling window of the most recent RSSI readings, at most 10, used by averageRssi.
     */
    ArrayList<Integer> rssiHistory = new ArrayList<>();
    /**
     * Hex text of the last probe packet; connect resets it to empty so the first packet after a
     * connect is always reported as new.
     */
    private String lastPacketHex = "";

    /**
     * Called from the GATT callback thread; notifyAll wakes a ReceiveThread waiting in takePacket.
     */
    private void enqueuePacket(byte[] packet) {
        synchronized (receivedPackets) {
            receivedPackets.add(packet);
            receivedPackets.notifyAll();
        }
    }

    /**
     * Adds the reading, drops the oldest past 10 and returns the integer mean; for example
     * readings -60, -70 and -80 give -210 / 3 = -70, and -60 with -61 give -121 / 2 = -60, since
     * Java division truncates toward zero.
     */
    private int averageRssi(int rssi) {

        rssiHistory.add(rssi);

        int size = rssiHistory.size();
        if(size > 10) {
            rssiHistory.remove(0);
        }

        size = rssiHistory.size();
        int sum = 0;
        for(Integer value : rssiHistory) {
            sum += value;
        }

        return sum / size;
    }

    /**
     * Returns null until init has run.
     */
    public static TempMonitorManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the oldest packet, or waits up to one second when the queue is empty and then
     * returns null even if a packet came in during the wait; the caller's next loop picks that
     * packet up.
     */
    private byte[] takePacket() {
        synchronized (receivedPackets) {
            byte[] resultPacket = null;
            if (receivedPackets.size() != 0) {
                resultPacket = receivedPackets.remove(0);
            } else {
                try {
                    // The timed wait lets ReceiveThread wake at least once a second to check its
                    // stop flag.
                    receivedPackets.wait(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return resultPacket;
        }
    }

    /**
     * Must run once, before any other call, with the app's MyApplication instance, since
     * showDisconnectAlarmDialog casts it to that type.
     */
    public static void init(Application application) {
        Log.d(TAG, "initial()");

        sInstance = new TempMonitorManager();
        sApplication = application;
        sInstance.globalGatt = GlobalGatt.getInstance();

        sInstance.connected = false;
        sInstance.callbacks = new ArrayList<>();

        sInstance.receivedPackets = new ArrayList<>();

        // Starts the three timer chains: tick after 1 s, RSSI poll after 5.01 s and the periodic
        // command after 10.01 s.
        sInstance.handler.sendEmptyMessageDelayed(10, 1000);
        sInstance.handler.sendEmptyMessageDelayed(7, 5000 + 10);
        sInstance.handler.sendEmptyMessageDelayed(8, 10 * 1000 + 10);
    }

    /**
     * Runs on ReceiveThread; only 12-byte packets are accepted, and every accepted one goes to
     * ProbeManager even if it repeats the last one.
     */
    private void parseReceivePacket(byte[] packet) {
        String packetHex = HexUtils.bytesToHexString(packet);

        LogUtils.info(TAG, "parseReceivePacket, packet: " + packetHex);

        if (packet.length != 12) {
            LogUtils.warn(TAG, "parseReceivePacket, error packet");
            return;
        }

        probeManager.onProbeDataReceived(packet);

        // 用于控制，如果当前包和上一个包一致，表明当前的数据没有发生变化
        boolean hasNewProbeData = false;
        // Listeners hear of new data (message 2) only when the packet's hex text differs from the
        // previous packet's.
        if (TextUtils.isEmpty(lastPacketHex) || !lastPacketHex.equals(packetHex)) {
            hasNewProbeData = true;
        }

        lastPacketHex = packetHex;

        // 刷新各种显示数据
        if (hasNewProbeData) {
            sendMessage(2, null, -1, -1);
        }
    }

    /**
     * -1 serves as the not-set marker for arg1 and arg2, so those fields keep Message's default of
     * 0; a real value of -1 cannot be carried.
     */
    private void sendMessage(int what, Object obj, int arg1, int arg2) {
        if (handler != null) {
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

            // Queues the message for the handler's thread; the sender does not wait for it to be
            // handled.
            handler.sendMessage(message);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * Sets the value on the characteristic object and asks GlobalGatt to write it by device
     * address; null means discovery has not found it, so nothing is written.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        LogUtils.info(TAG, "sendDataToRemote, data: " + HexUtils.bytesToHexString(data));
        if (characteristic == null) {
            LogUtils.warn(TAG, "sendDataToRemote, error state");
            return;
        }

        // 发送序列
        characteristic.setValue(data);

        globalGatt.writeCharacteristic(deviceAddress, characteristic);
    }

    /**
     * The result comes back through onCharacteristicRead as message 12.
     */
    private void readRemoteCharacteristic() {
        globalGatt.readCharacteristic(deviceAddress, readCharacteristic);
    }

    /**
     * Shows the alarm only when the disconnect alarm setting is on and a device profile is saved;
     * the Record carries the current time and the disconnect alarm type.
     */
    private void showDisconnectAlarmDialog() {
        Settings2 settings = MeatHelper.loadSettings(sApplication);
        if (!settings.isDisconnectAlarmOn()) {
            LogUtils.warn(TAG, "showDisconnectAlarmDialog, with no enable");
            return;
        }

        if (settings.getProfile() == null) {
            LogUtils.warn(TAG, "showDisconnectAlarmDialog, with no pair device");
            return;
        }

        Record record = new Record();

        // 设置告警时间为当前时间
        record.setTime(new Date());
        record.setAlarmType(WarningDialogActivity.TYPE_DISCONNECT_ALARM);
        ((MyApplication) sApplication).startWarningDialogActivity(record);
    }

    /**
     * Replaces each probe's sample list with a new empty list, leaving the rest of the probe's
     * state alone.
     */
    public void clearProbeSamples() {
        if (probeManager != null) {
            for (Probe probe : probeManager.getProbes()) {
                probe.setSamples(new ArrayList<>());
            }
        }
    }

    /**
     * Stops ReceiveThread, drops queued packets and resets probes, so nothing from this connection
     * is parsed or shown after it ends.
     */
    public void close() {
        Log.d(TAG, "close()");

        connected = false;
        globalGatt.close();

        if (receiveThread != null) {
            // The stop flag is read between waits, so the thread ends within about one second.
            receiveThread.stopThread();
        }

        if (receivedPackets != null) {
            synchronized (receivedPackets) {
                receivedPackets.clear();
            }
        }

        if (probeManager != null) {
            probeManager.resetProbes();
        }
    }

    /**
     * Only asks GlobalGatt to disconnect; cleanup follows when the disconnect callback posts
     * message 1.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");
        globalGatt.disconnect(deviceAddress);
    }

    /**
     * Builds the device object from the stored address each time.
     */
    public BluetoothDevice getRemoteDevice() {
        return GlobalGatt.getInstance().getBluetoothAdapter().getRemoteDevice(deviceAddress);
    }

    /**
     * Creates the ProbeManager on first use so callers can reach probes before any connection.
     */
    public ProbeManager getProbeManager() {
        if (probeManager == null) {
            probeManager = new ProbeManager(sApplication);
        }
        return probeManager;
    }

    public boolean isConnected() {
        Log.d(TAG, "isConnected: " + connected);
        return connected;
    }

    /**
     * Parses alarm thresholds sent by the device: a 20-byte 0x27 frame holds all six probes, an
     * 8-byte 0x32 frame holds one; message 13 is sent only after one of these is applied.
     */
    void parseAlarmSettings(byte[] packets) {
        LogUtils.info(TAG, "parseAlarmSettings, data: " + HexUtils.bytesToHexString(packets));
        final byte start = packets[0];
        final byte end = packets[packets.length - 1];
        if (start != end) {
            LogUtils.warn(TAG, "Error data. start not equal end. in ALARM_SETTINGS_UUID");
            return;
        }

        // 20 bytes = start byte + six 3-byte groups + end byte (1 + 18 + 1).
        if (packets.length == 20) {
            LogUtils.debug(TAG, "Receive Device Set value all.");

            // Receive Device Set Temp Alert Value all.
            if (start != 0x27) {
                return;
            }
            for (int i = 0; i < 6; i++) {
                // Probe i uses bytes 1+3i to 3+3i; two 12-bit values share the middle byte.
                int startPos = 1 + i * 3;
                int min = packets[startPos] & 0xFF;
                // The middle byte's high nibble becomes bits 8-11 of min; for example bytes 0x2C,
                // 0x12, 0x90 give min 0x12C = 300.
                min |= (packets[startPos + 1] & 0xF0) >> 4 << 8 & 0xFFF;
                int max = packets[startPos + 2] & 0xFF;
                // The middle byte's low nibble becomes bits 8-11 of max; the same bytes give max
                // 0x290 = 656.
                max |= (packets[startPos + 1] & 0x0F) >> 0 << 8 & 0xFFF;

                // 0xFFF marks no limit and is passed on as 0xFFFFFF.
                probeManager.setTempModelByDevice(i, min == 0xFFF ? 0xFFFFFF : min, max == 0xFFF ? 0xFFFFFF : max);
            }

        } else if (packets.length == 8) {
            // Receive Device Set Temp Alert Value single.
            if (start != 0x32) {
                return;
            }
            LogUtils.debug(TAG, "Receive Device Set value single.");

            // The device numbers probes from 1; subtracting 1 gives the 0-based index, the reverse
            // of the +1 used in updateTempRangeSet.
            final int pos = packets[1] - 1;
            final byte type = packets[2];
            // Little-endian 16-bit values; for example bytes 0x2C 0x01 give 300.
            int min = (packets[3] & 0xFF) | ((packets[4] & 0xFF) << 8);
            int max = (packets[5] & 0xFF) | ((packets[6] & 0xFF) << 8);

            // Type 0 clears both limits and type 1 keeps only min as a single target; any other
            // type keeps both values as sent.
            if (type == 0) { // close this alarm
                min = 0xFFFF;
                max = 0xFFFF;
            } else if (type == 1) {
                max = 0xFFFF;
            }

            // 0xFFFF marks no limit and is passed on as 0xFFFFFF, the same marker the 20-byte
            // frame uses.
            probeManager.setTempModelByDevice(pos, min == 0xFFFF ? 0xFFFFFF : min, max == 0xFFFF ? 0xFFFFFF : max);
        } else {
            LogUtils.warn(TAG, "Error data. in ALARM_SETTINGS_UUID");
            return;
        }

        // alarm settings received
        sendMessage(13, null, -1, -1);
    }

    /**
     * Adding an already registered callback has no effect.
     */
    public void registerCallback(CookCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Log.i(TAG, "registerCallback, mCallbacks.size(): " + callbacks.size());
    }

    /**
     * Registers the callback, starts a new ReceiveThread and stores the type and address before
     * connecting, because the GATT callbacks and setup read these fields.
     */
    public void connect(String address, int type, CookCallback callback) {
        Log.d(TAG, "Connect to: " + address);
        registerCallback(callback);
        lastPacketHex = "";

        receiveThread = new ReceiveThread();
        receiveThread.start();

        if (probeManager == null) {
            probeManager = new ProbeManager(sApplication);
        }

        deviceType = type;
        deviceAddress = address;
        globalGatt.connect(address, gattCallback);
    }

    /**
     * Written to the init characteristic; the discovery path sends it only when no profile is
     * saved.
     */
    public void sendInitCommand() {
        byte[] command = {};
        writeCharacteristic(initCharacteristic, command);
    }

    public void sendQueryCommand() {
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    public void sendMuteLevel(byte level) {
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    public void sendEnableAlarm(int pos) {
        LogUtils.debug(TAG, "sendEnableAlarm, pos: " + pos);
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    public void requestSetup() {
        sendMessage(11, null, -1, -1);
    }

    /**
     * Sent during setup only when deviceType is 2 or more.
     */
    public void sendStartCommand() {
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    /**
     * Also sent by the 10-second timer (message 8) and at the end of setup.
     */
    public void sendStopCommand() {
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    /**
     * For deviceType 1 or more the value first goes through TempUtils.toDisplayTemperature with
     * false; the cast to int then drops the fraction, so 71.9 becomes 71.
     */
    public void setTempAlarm(int pos, float temp) {
        if (deviceType >= 1) {
            temp = TempUtils.toDisplayTemperature(false, temp);
        }
        sendTempAlarmPacket(pos, (int) temp);
    }

    /**
     * Same conversion and truncation as setTempAlarm, applied to both limits.
     */
    public void setTempRangeAlarm(int pos, float max, float min) {
        if (deviceType >= 1) {
            max = TempUtils.toDisplayTemperature(false, max);
            min = TempUtils.toDisplayTemperature(false, min);
        }
        sendTempRangePacket(pos, (int) max, (int) min);
    }

    /**
     * Frame 0x22, position, type 1 (single target), temperature as little-endian 16 bits, two zero
     * bytes, 0x22; for example position 1 at 300 gives 22 01 01 2C 01 00 00 22.
     */
    public void sendTempAlarmPacket(int pos, int temp) {
        LogUtils.debug(TAG, "sendSetTemp, pos: " + pos + ", temp: " + temp + ", deviceType: " + deviceType);
        // Only the low 16 bits of temp are kept.
        byte[] command = {
                0x22,
                (byte) pos,
                (byte) 0x01,
                (byte) (0x00000FF & temp),
                (byte) ((0x000FF00 & temp) >> 8),
                (byte) 0x00,
                (byte) 0x00,
                0x22
        };
        writeCharacteristic(commandCharacteristic, command);
    }

    /**
     * Same 8-byte frame as sendTempAlarmPacket with type 2: max in bytes 3-4 and min in bytes 5-6,
     * both little-endian.
     */
    public void sendTempRangePacket(int pos, int max, int min) {
        LogUtils.debug(TAG, "sendSetTemp, pos: " + pos + ", max: " + max + ", min: " + min + ", deviceType: " + deviceType);
        byte[] command = {
                0x22,
                (byte) pos,
                (byte) 0x02,
                (byte) (0x00000FF & max),
                (byte) ((0x000FF00 & max) >> 8),
                (byte) (0x00000FF & min),
                (byte) ((0x000FF00 & min) >> 8),
                0x22
        };
        writeCharacteristic(commandCharacteristic, command);
    }

    public void sendNoTempAlarm(int pos) {
        LogUtils.debug(TAG, "sendSetTempNone, pos: " + pos + ", deviceType: " + deviceType);
        byte[] command = {};
        writeCharacteristic(commandCharacteristic, command);
    }

    /**
     * Frame 0x23 with the unit (0 for Celsius, 1 otherwise), alarm interval and five zero bytes,
     * closed by 0x23.
     */
    public void sendDeviceSettings() {
        // prepare value
        byte start = 0x23;
        byte unit = MeatHelper.loadSettings(sApplication).isUseCelsius() ? (byte)0x00 : 1;
        // The interval is cut to its low 8 bits by the byte cast.
        byte alarmInterval = (byte) MeatHelper.loadSettings(sApplication).getAlarmInterval();
        byte reserved = 0x00;
        byte timeSign = 0x00;
        byte timeLeft = 0x00;
        byte doneTime = 0x00;
        byte end = 0x23;

        byte[] command = {
                start,
                unit,
                alarmInterval,
                reserved,
                timeSign,
                timeLeft,
                doneTime,
                end
        };

        writeCharacteristic(commandCharacteristic, command);
    }

    /**
     * Removing a callback that is not registered has no effect.
     */
    public void unregisterCallback(CookCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
        Log.i(TAG, "unRegisterCallback, mCallbacks.size(): " + callbacks.size());
    }

    /**
     * Sends one alarm frame per probe from its recipe's current step: step type 1 sends a single
     * target, any other type sends upper and lower limits, and a probe without a recipe gets the
     * no-alarm frame.
     */
    public void updateTempRangeSet() {

        LogUtils.debug(TAG, "updateTempRangeSet()");

        for (Probe probe : probeManager.getProbes()) {
            Recipe recipe = probe.getCook().getRecipe();
            if (recipe != null) {

                // Expects getCurrentStep to be a valid index into the step list.
                Step step = recipe.getSteps().get(recipe.getCurrentStep());
                int type = step.getType();
                // Probe ids are 0-based; the device positions sent below are 1-based, hence the
                // +1.
                int pos = probe.getCook().getProbeId();
                if (type == 1) {
                    this.setTempAlarm(pos+1, step.getTargetTemp());
                } else {
                    this.setTempRangeAlarm(pos+1, step.getUpperLimit(), step.getLowerLimit());
                }
            } else {
                this.sendNoTempAlarm(probe.getCook().getProbeId() + 1);
            }
        }
    }

    /**
     * Same per-probe logic as updateTempRangeSet, for the probe findProbe returns for id.
     */
    public void updateTempRangeSetById(int id) {

        LogUtils.debug(TAG, "updateTempRangeSet(), id: " + id);

        Probe probe = probeManager.findProbe(id);

        Recipe recipe = probe.getCook().getRecipe();
        if (recipe != null) {

            Step step = recipe.getSteps().get(recipe.getCurrentStep());
            int type = step.getType();
            int pos = probe.getCook().getProbeId();
            if (type == 1) {
                this.setTempAlarm(pos+1, step.getTargetTemp());
            } else {
                this.setTempRangeAlarm(pos+1, step.getUpperLimit(), step.getLowerLimit());
            }
        } else {
            this.sendNoTempAlarm(probe.getCook().getProbeId() + 1);
        }
    }

    /**
     * Consumer of receivedPackets; runs until stopThread sets running to false, and each connect
     * starts a fresh one.
     */
    private class ReceiveThread extends Thread {

        /**
         * Read and written only inside synchronized (this), so a stop from close is seen by the
         * loop.
         */
        private boolean running = true;

        @Override
        public void run() {
            Log.d(TAG, "ReceiveThread, start.");

            while (true) {
                // Returns null after a one-second wait on an empty queue, which lets the loop
                // reach the stop check.
                byte[] resultPacket = takePacket();

                if (resultPacket != null) {
                    parseReceivePacket(resultPacket);
                }

                // 当外部改变 running 时，该线程会被关闭
                synchronized (this) {
                    if (!running) {
                        break;
                    }
                }

            }

            Log.d(TAG, "ReceiveThread, stop.");
        }

        /**
         * Takes effect at the next loop pass, after any parse already in progress ends.
         */
        public void stopThread() {
            synchronized (this) {
                running = false;
            }
        }
    }

}
