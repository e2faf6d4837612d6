/*
 * Walks the user through pairing in steps 0 to 3. Pressing the bottom bar at step 0 starts the
 * background auto-connect scan with a 60-second countdown (step 1). A connection from the scan
 * listener, or a ready indication from TempMonitorManager, moves the flow one step forward, and
 * step 2 runs a 20-second countdown. Step 3 saves the device and opens MainActivity. A Timer
 * thread drives the countdown and posts messages to the main-thread Handler, which updates the
 * count text or falls back to step 0 when time runs out. A Bluetooth state receiver shows or hides
 * the enable-Bluetooth panel.
 */
package com.calmetia.ble.cloudbbq;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.fragment.BasicControlFragment;
import com.calmetia.ble.cloudbbq.fragment.PairSub1Fragment;
import com.calmetia.ble.cloudbbq.fragment.PairSub2Fragment;
import com.calmetia.ble.cloudbbq.fragment.PairSub3Fragment;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.util.Timer;
import java.util.TimerTask;

public class PairActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * MSG_START_LIMIT and REQUEST_ENABLE_BT share the value 1 without clashing, because one is a
     * Handler message code and the other an activity request code.
     */
    public static final int MSG_START_LIMIT = 1;
    public static final int REQUEST_ENABLE_BT = 1;
    private static final boolean DEBUG = true;
    /**
     * Step 1 allows LIMIT_SECOND * 20 = 60 seconds.
     */
    private static final int LIMIT_SECOND = 3;
    private static final String TAG = PairActivity.class.getName();
    private static final int MAX_STEP = 3;
    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    /**
     * Handler message code for a countdown timeout; message code 3 refreshes the countdown text.
     */
    private static final int TIMER_FIRE = 2;
    MyBroadcastReceiver mMyBroadcastReceiver;
    private long mLastClickTime;
    private RelativeLayout mrlPairBottom;
    private TextView mtvBottomCancel;
    private LinearLayout mllBleOpenPair;
    private FragmentManager mFragmentManager;
    private int mCurrentStep = STEP_0;
    private TextView mtvPairCount;
    /**
     * mCurrentMaxAllowTime and mCurrentTime are written by showTime on the main thread and by
     * LimitTimerTask on the Timer thread.
     */
    private int mCurrentMaxAllowTime;
    private int mCurrentTime;
    private Timer mLimitTimer;
    /**
     * Created during activity construction, this Handler is bound to the main looper, so
     * handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                case MSG_START_LIMIT: {

                    break;
                }
                case TIMER_FIRE: {
                    // On timeout the flow returns to step 0, which releases the scanner, stops the
                    // timer and shows the first fragment again.
                    changeToStep(STEP_0);
                    break;
                }
                case 3: {
                    // refresh the countdown text
                    mHandler.removeMessages(3);
                    // Shows elapsed over total seconds, for example "(5/60)".
                    mtvPairCount.setText("(" + mCurrentTime + "/" + mCurrentMaxAllowTime + ")");
                    break;
                }
            }
        }
    };
    private BackgroundScanAutoConnected.ScanStateListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanStateListener() {
        @Override
        public void onFailed(int errorCode) {
            if (DEBUG) {
                Log.i(TAG, "onError: errorCode: " + errorCode);
            }
            // A scan failure restarts auto-connect at once instead of leaving the flow idle.
            BackgroundScanAutoConnected.getInstance().startAutoConnect();
        }

        @Override
        public void onConnectionChanged(boolean status) {
            Log.i(TAG, "onLoginStateChange: status: " + status);
            // A connection advances one step (step 1 to step 2). A disconnection at any step
            // resets to step 0.
            if (status) {
                showNextFragment();
            } else {
                changeToStep(STEP_0);
            }
        }
    };
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {

        @Override
        public void onDataChanged() {
            Log.i(TAG, "onDataChanged");
        }

        @Override
        public void onReadyIndication() {
            Log.i(TAG, "onReadyIndication");
            // The ready indication advances one more step, normally from step 2 to step 3, which
            // completes the pairing.
            showNextFragment();
        }
    };

    @Override
    protected void initListeners() {
        mllBleOpenPair.setOnClickListener(this);
        mrlPairBottom.setOnClickListener(this);
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_pair, null));
        mllBleOpenPair = (LinearLayout) getView(R.id.llBleOpenPair);
        mrlPairBottom = (RelativeLayout) getView(R.id.rlPairBottom);
        mtvBottomCancel = (TextView) getView(R.id.tvBottomCancel);
        mtvPairCount = (TextView) getView(R.id.tvPairCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A first press, or a press more than 3000 ms after the last one, only shows the exit
        // toast and records the time. A second press inside that window releases the scanner and
        // then leaves.
        if ((System.currentTimeMillis() - mLastClickTime) > 3000) {
            ToastUtils.getInstance().showResource(this, R.string.main_exit);
            mLastClickTime = System.currentTimeMillis();
        } else {
            BackgroundScanAutoConnected.getInstance().release();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mllBleOpenPair) {
            startBluetooth();
        } else if (view == mrlPairBottom) {
            // Every step change from the bottom bar needs Bluetooth on; otherwise the user is
            // prompted and the step stays unchanged.
            if (!isBLEEnabled()) {
                ToastUtils.getInstance().showResource(context, R.string.please_turn_on_bluetooth);
                startBluetooth();
                return;
            }

            int newStep = STEP_0;
            // The bottom bar starts the flow at step 0, cancels it back to step 0 at steps 1 and
            // 2, and completes pairing at step 3.
            switch (mCurrentStep) {
                case STEP_0: {
                    newStep = STEP_1;
                    break;
                }
                case STEP_1:
                case STEP_2: {
                    newStep = STEP_0;
                    break;
                }
                case STEP_3: {
                    progressStep3();
                    return;
                }
            }
            changeToStep(newStep);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");

        GlobalGatt.getInstance().initialize();
        // The fragment manager has to be set before changeToStep, because that method commits a
        // fragment transaction.
        mFragmentManager = getSupportFragmentManager();
        registerBroadcast();
        changeToStep(STEP_0);
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().addListener(mBackgroundScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy()");

        // The timer is stopped before the queue is cleared, so no new timer message arrives after
        // removeCallbacksAndMessages.
        stopTime();
        mHandler.removeCallbacksAndMessages(null);
        unRegisterBroadcast();
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().removeListener(mBackgroundScanCallback);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    private void changeFragment(int position) {
    }

    /**
     * Each step sets the bottom label, the countdown visibility, the scan state and the timer.
     * Steps 0 to 2 replace the container fragment; step 3 creates none because progressStep3
     * leaves the screen.
     */
    private void changeToStep(int newStep) {
        mCurrentStep = newStep;
        LogUtils.info(TAG, "changeToStep: " + newStep);
        BasicControlFragment fragment = null;
        switch (mCurrentStep) {
            case STEP_0: {
                mtvBottomCancel.setText(R.string.start);
                mtvPairCount.setVisibility(View.GONE);
                BackgroundScanAutoConnected.getInstance().release();
                stopTime();
                fragment = new PairSub1Fragment();
                break;
            }
            case STEP_1: {
                mtvBottomCancel.setText(R.string.cancel);
                mtvPairCount.setVisibility(View.VISIBLE);
                // Starts a fresh 60-second countdown and begins auto-connect.
                showTime(LIMIT_SECOND * 20);
                BackgroundScanAutoConnected.getInstance().startAutoConnect();
                fragment = new PairSub2Fragment();
                break;
            }
            case STEP_2: {
                mtvBottomCancel.setText(R.string.cancel);
                mtvPairCount.setVisibility(View.VISIBLE);
                // Step 2 gets its own 20-second countdown and stops the scan, since a device is
                // already connected.
                showTime(20);
                BackgroundScanAutoConnected.getInstance().stopAutoConnect();
                fragment = new PairSub3Fragment();
                break;
            }
            case STEP_3: {
                mtvBottomCancel.setText(R.string.pair_done);
                mtvPairCount.setVisibility(View.GONE);
                BackgroundScanAutoConnected.getInstance().stopAutoConnect();
                stopTime();
                progressStep3();
                break;
            }
        }
        if (fragment != null) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);
            // commitAllowingStateLoss lets a step change that arrives from a timer or device
            // callback after the state has been saved go through without an exception.
            transaction.commitAllowingStateLoss();
        }
    }

    private boolean isBLEEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device with no Bluetooth adapter counts as Bluetooth not enabled.
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    private void progressStep3() {
        DeviceInfo deviceInfo = new DeviceInfo();
        // Expects TempMonitorManager to hold the connected device, which is the case once the flow
        // reaches step 3.
        BluetoothDevice device = TempMonitorManager.getInstance().getRemoteDevice();
        deviceInfo.setAddress(device.getAddress());
        deviceInfo.setName(device.getName());
        // The address and name are stored as the paired device before setup is requested, then
        // this screen is replaced by MainActivity.
        MeatHelper.setPairedDevice(context, deviceInfo);
        TempMonitorManager.getInstance().requestSetup();
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void registerBroadcast() {
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter broadcastFilter = new IntentFilter();
        // Only adapter on/off changes are watched; the receiver is unregistered in onDestroy.
        broadcastFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mMyBroadcastReceiver, broadcastFilter);
    }

    private void showBLEDialog() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void showNextFragment() {
        // The step never goes past MAX_STEP, so extra connection or ready events at step 3 are
        // ignored.
        if (mCurrentStep == MAX_STEP) {
            return;
        }

        changeToStep(mCurrentStep + 1);
    }

    private void showTime(int totalTime) {
        // Any running timer is cancelled first so only one countdown is active; the first tick
        // comes at once, then one every 1000 ms.
        stopTime();
        mCurrentMaxAllowTime = totalTime;
        mCurrentTime = 0;
        mtvPairCount.setText("(" + mCurrentTime + "/" + mCurrentMaxAllowTime + ")");
        mLimitTimer = new Timer();
        mLimitTimer.schedule(new LimitTimerTask(), 0, 1000);
    }

    private void startBluetooth() {
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
    }

    private void stopTime() {
        // A cancelled Timer cannot be scheduled again, which is why showTime always creates a new
        // one; calling cancel more than once has no further effect.
        if (mLimitTimer != null) {
            mLimitTimer.cancel();
        }
    }

    private void unRegisterBroadcast() {
        if (mMyBroadcastReceiver != null) {
            unregisterReceiver(mMyBroadcastReceiver);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives -1, and like the transitional states it matches neither
                // case, so the panel is left as it is.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        mllBleOpenPair.setVisibility(View.VISIBLE);
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        mllBleOpenPair.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer thread, so it must not touch views; it reports to the main thread through
     * messages instead.
     */
    private class LimitTimerTask extends TimerTask {

        @Override
        public void run() {
            // With a total of 60, ticks for counts 0 to 59 send refresh messages, and the tick at
            // count 60 (about 60 seconds after the start) stops the timer and sends TIMER_FIRE.
            if (mCurrentTime >= mCurrentMaxAllowTime) {
                stopTime();
                sendMessage(TIMER_FIRE, null, -1, -1);
            } else {
                sendMessage(3, null, -1, -1);
            }
            mCurrentTime += 1;
        }
    }

    /**
     * An argument of -1 means "not given" and leaves that field at its default of 0; a null obj is
     * likewise left unset. Message.obtain takes the message from the shared pool instead of
     * allocating a new one.
     */
    private void sendMessage(int what, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (obj != null) {
                msg.obj = obj;
            }

            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }
}
