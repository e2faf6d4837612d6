/*
 * Runs the pairing screen, which keeps background auto-connect running until a probe device comes
 * online and then hands over to MainActivity. onCreate sets up GATT, subscribes to Bluetooth
 * adapter state broadcasts, TempMonitorManager events and scan events, starts auto-connect and
 * shows PairSub2Fragment. A scan failure or a drop to offline restarts auto-connect. The adapter
 * turning on also restarts it, while the adapter turning off shows a panel the user can tap to
 * enable Bluetooth. Going online saves the remote device as the paired device, requests setup and
 * opens MainActivity. onDestroy stops auto-connect and undoes each subscription made in onCreate.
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
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.fragment.PairSub2Fragment;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.CookCallback;

public class PairNewActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = PairNewActivity.class.getName();
    private static final boolean D = true;
    private static final int LIMIT_SECOND = 3;
    public static final int MSG_START_LIMIT = 1;
    public static final int REQUEST_ENABLE_BT = 1;
    private static final int TIMER_FIRE = 2;
    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int MAX_STEP = 3;
    private RelativeLayout mrlPairBottom;
    private TextView mtvBottomCancel;
    private LinearLayout mllBleOpenPair;
    private int mCurrentStep = 0;
    private TextView mtvPairCount;
    private FragmentManager mFragmentManager;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first back press always shows the toast.
     */
    private long mLastClickTime;
    /**
     * Kept so that unRegisterBroadcast can unregister the same instance. It stays null until
     * registerBroadcast runs.
     */
    MyBroadcastReceiver mMyBroadcastReceiver;

    private void changeFragment(int step) {
    }

    @Override
    public void onClick(View v) {
        // Only the Bluetooth-enable panel starts an action from here.
        if(v == mllBleOpenPair) {
            startBluetooth();
        }
    }

    /**
     * Reads the adapter from the system BluetoothManager. It returns false both when the device
     * has no adapter (getAdapter gives null) and when the radio is off.
     */
    private boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) PairNewActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Failure and offline both call startAutoConnect again, so scanning keeps retrying until
     * onConnectionChanged reports online, which is the only path into progressStep3.
     */
    private BackgroundScanAutoConnected.ScanStateListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanStateListener() {
        @Override
        public void onFailed(int errorCode) {
            Log.i(TAG, "onError: errorCode: " + errorCode);
            BackgroundScanAutoConnected.getInstance().startAutoConnect();
        }

        @Override
        public void onConnectionChanged(boolean isOnline) {
            Log.i(TAG, "onLoginStateChange: status: " + isOnline);
            if (isOnline) {
                progressStep3();
            } else {
                BackgroundScanAutoConnected.getInstance().startAutoConnect();
            }
        }
    };

    /**
     * Expects TempMonitorManager to hold the connected device by the time the connection reports
     * online. Its address and name are stored as the paired DeviceInfo before setup is requested
     * and MainActivity is opened.
     */
    private void progressStep3() {
        DeviceInfo deviceInfo = new DeviceInfo();
        BluetoothDevice device = TempMonitorManager.getInstance().getRemoteDevice();
        deviceInfo.setAddress(device.getAddress());
        deviceInfo.setName(device.getName());
        MeatHelper.setPairedDevice(context, deviceInfo);
        TempMonitorManager.getInstance().requestSetup();
        startActivity(new Intent(context, MainActivity.class));
        // Finishing takes the pairing screen off the back stack and leads to onDestroy, which
        // stops auto-connect and drops both listeners.
        finish();
    }

    /**
     * Handles only BluetoothAdapter.ACTION_STATE_CHANGED, the single action registered in
     * registerBroadcast.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts without an action are ignored, so the equals call below never runs on a
            // null action.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default of -1 matches no case, so a broadcast without EXTRA_STATE changes
                // nothing. The transitional TURNING states are deliberately no-ops.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // With the radio off, the enable panel becomes visible so the user can tap
                        // it and start startBluetooth.
                        mllBleOpenPair.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mllBleOpenPair.setVisibility(View.GONE);
                        // Scanning needs the adapter on, so auto-connect restarts as soon as the
                        // radio reports STATE_ON.
                        BackgroundScanAutoConnected.getInstance().startAutoConnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    }

    /**
     * Called once from onCreate. Its counterpart unRegisterBroadcast runs in onDestroy.
     */
    private void registerBroadcast() {
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mMyBroadcastReceiver, filter);
    }

    private void unRegisterBroadcast() {
        // Unregistering a receiver that was never registered throws, so the null check skips the
        // call when registerBroadcast has not run.
        if (mMyBroadcastReceiver != null) {
            unregisterReceiver(mMyBroadcastReceiver);
        }
    }

    /**
     * Both handlers only log. Registering this callback keeps the screen subscribed to
     * TempMonitorManager for its lifetime.
     */
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {
        @Override
        public void onDataChanged() {
            Log.i(TAG, "onDataChanged");
        }

        @Override
        public void onReadyIndication() {
            Log.i(TAG, "onReadyIndication");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        // GATT setup and both listeners come before startAutoConnect, so the first connection
        // event already reaches this screen.
        GlobalGatt.getInstance().initialize();
        mFragmentManager = getSupportFragmentManager();
        registerBroadcast();
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().addListener(mBackgroundScanCallback);
        BackgroundScanAutoConnected.getInstance().startAutoConnect();
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of the fragment possibly missing from a restored state.
        PairSub2Fragment fragment = new PairSub2Fragment();
        mFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy()");
        unRegisterBroadcast();
        // Stopping auto-connect and removing both subscriptions means the singletons keep no
        // reference to this activity once it is destroyed.
        BackgroundScanAutoConnected.getInstance().stopAutoConnect();
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().removeListener(mBackgroundScanCallback);
    }

    private void showBLEDialog() {
        // Opens the system enable-Bluetooth prompt. Whatever the user chooses, the panel's
        // visibility is then driven by the ACTION_STATE_CHANGED broadcast, not by the result
        // delivered to onActivityResult.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    private void startBluetooth() {
        // 启动蓝牙
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Two back presses within 3000 ms exit. Example: with mLastClickTime at 10000, a press at
        // 14000 gives a gap of 4000, so the toast shows and the time becomes 14000. A press at
        // 15500 gives a gap of 1500, so the scanner is released and the activity closes.
        if (System.currentTimeMillis() - mLastClickTime > 3000) {
            ToastUtils.getInstance().showResource(this, R.string.main_exit);
            mLastClickTime = System.currentTimeMillis();
        } else {
            // The scanner singleton is released before super.onBackPressed finishes the activity.
            BackgroundScanAutoConnected.getInstance().release();
            super.onBackPressed();

        }
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();

    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_pair_new,
                null));
        mllBleOpenPair = (LinearLayout) getView(R.id.llBleOpenPair);
        mrlPairBottom = (RelativeLayout) getView(R.id.rlPairBottom);
        mtvBottomCancel = (TextView) getView(R.id.tvBottomCancel);
        mtvPairCount = (TextView) getView(R.id.tvPairCount);
        // When Bluetooth is off as the view is built, the user gets both a toast and the system
        // enable prompt right away, without having to tap the panel.
        if (!isBLEEnabled()) {
            ToastUtils.getInstance().showResource(context, R.string.please_turn_on_bluetooth);
            startBluetooth();
        }
    }

    @Override
    protected void initListeners() {
        // Both views route to onClick.
        mllBleOpenPair.setOnClickListener(this);
        mrlPairBottom.setOnClickListener(this);
    }

}
