/*
 * Shows the probe list from the temperature monitor, the device's battery level and connection
 * state, and a hint bar while Bluetooth is off. onCreate initialises the shared GATT object,
 * registers a Bluetooth state receiver and a TempMonitorManager callback, then starts background
 * auto-connect; onDestroy undoes each of these registrations. Monitor callbacks either rebuild the
 * whole screen through initValues or push fresh probe data into the existing adapter. The receiver
 * shows or hides the hint bar and restarts auto-connect when the adapter turns on. The public
 * show* methods open an editing screen or a colour picker for a given probe id.
 */
package com.calmetia.ble.cloudbbq;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.ui.dialog.listener.OnListItemSelectedListener;

import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.ble.cloudbbq.adapter.ProbeListAdapter;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeManager;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

public class MainActivity extends MyBaseActivity implements View.OnClickListener {
	public static final int REQUEST_ENABLE_BT = 1;
			

    private static final String TAG = MainActivity.class.getName();
    /**
     * Gates the extra logging in handleMessage and onCreate.
     */
    private static final boolean D = true;
    private static final int TIMER_FIRE = 2;
    /**
     * Window in seconds for the second back press that exits; 3 × 1000 gives 3000 ms.
     */
    private static final int LIMIT_SECOND = 3;
    
	private LinearLayout mllBleOpenHint;
	private LinearLayout mllBleOpenPair;
	private ImageView mivTopAlarm;
	private ImageView mivTopSet;
	private ListView mlvList;
	private ProbeListAdapter mProbeListAdapter;
	private RelativeLayout mrlBatteryInfo;
	private ImageView mivBattery;
	private TextView mtvBatteryValue;
	private ImageView mivBtState;
	MyBroadcastReceiver mMyBroadcastReceiver; 
	/**
	 * Time of the back press that last showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mLastClickTime;
	/**
	 * Handles messages posted by SendMessage on the thread that created the activity; it only logs
	 * them when D is true.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (D) 
				Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case TIMER_FIRE:
				
				break;
			}
		}
	};
	/**
	 * On a scan failure, auto-connect is restarted at once on the same singleton; connection
	 * changes are only logged.
	 */
	private BackgroundScanAutoConnected.ScanStateListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanStateListener() {
		@Override
		public void onFailed(int errorCode) {
			Log.i(TAG, "onError: errorCode: " + errorCode);
			BackgroundScanAutoConnected bs = BackgroundScanAutoConnected.getInstance();
			bs.startAutoConnect();
		}

		@Override
		public void onConnectionChanged(boolean onOffState) {
			Log.i(TAG, "onLoginStateChange: status: " + onOffState);
		}
	};
	
	/**
	 * Connection changes and onProbeListChangedByDevice rebuild the whole screen through
	 * initValues. onBatteryChanged gets a battery percentage and onRssiRead gets an RSSI value.
	 */
	private CookCallback mTempMonitorManagerCallback = new CookCallback() {
		
		@Override
		public void onConnectionChanged(boolean status) {
			LogUtils.info(TAG,"onConnectionStateChange, status: " + status);
			initValues();
		}

		@Override
		public void onBatteryChanged(int battery) {
			LogUtils.info(TAG,"onBatteryChanged, battery: " + battery);
			updateBatteryView(battery);
		}

		@Override
		public void onProbeListChangedByDevice() {
			LogUtils.info(TAG,"onProbeListChangedByDevice");
			initValues();
		}
		@Override
		public void onRssiRead(int rssi) {
			LogUtils.info(TAG,"onRssiRead, rssi: " + rssi);
			updateRssiView(rssi);
			
		}
		// Redraws the list only when the adapter reports that it shows time information, so lists
		// without timers are not redrawn on every tick.
		@Override
		public void onTimeTicker() {
			if(mProbeListAdapter!=null&&mProbeListAdapter.isIncludeTimeInfo()){
				LogUtils.info(TAG,"onTimeTicker refresh");
				mProbeListAdapter.notifyDataSetChanged();
			}
		}
		// Unlike the connection callbacks, this keeps the current adapter and only updates its
		// data.
		@Override
		public void onDataChanged() {
			LogUtils.info(TAG,"onDataChanged");
			onDataChangedView();
		}
		
		@Override
		public void onReadyIndication() {
			LogUtils.info(TAG,"onReadyIndication");
		}
		
	};

	/**
	 * A value of -1 for arg1 or arg2, and null for obj, leaves that field at the Message default.
	 * For example, SendMessage(TIMER_FIRE, null, -1, -1) sets only what, so -1 itself can never be
	 * sent as an argument.
	 */
	private void SendMessage(int what, Object obj, int arg1, int arg2) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			if (arg1 != -1)
				msg.arg1 = arg1;
			if (arg2 != -1)
				msg.arg2 = arg2;
			if (obj != null)
				msg.obj = obj;

			mHandler.sendMessage(msg);
		} else
			Log.e(TAG, "handler is null, can't send message");
	}

	private void changeFragment(int index) {
	}

	/**
	 * Returns false both when the device has no Bluetooth adapter and when the adapter is switched
	 * off.
	 */
	private boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null
				|| !mBluetoothAdapter.isEnabled())
			return false;

		return true;
	}

	/**
	 * Needs mProbeListAdapter to exist, so initValues must have run first. It is called from
	 * onResume and onDataChanged.
	 */
	private void onDataChangedView() {
		mProbeListAdapter.updateList(TempMonitorManager.getInstance().getProbeManager().getProbes());
	}

	/**
	 * Listens only for adapter on/off changes. The receiver is kept in a field so that
	 * unRegisterBroadcast can remove it in onDestroy.
	 */
	private void registerBroadcast() {
		mMyBroadcastReceiver = new MyBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mMyBroadcastReceiver, intentFilter);
	}

	/**
	 * The result returns to onActivityResult with REQUEST_ENABLE_BT, which only logs it. The hint
	 * bar is updated instead by the receiver when STATE_ON arrives.
	 */
	private void showBLEDialog() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);

		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	private void startBluetooth() {
		if (!isBLEEnabled())
			showBLEDialog();
	}

	/**
	 * The null check skips unregistering when registerBroadcast never ran, since
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private void unRegisterBroadcast() {
		if (mMyBroadcastReceiver != null)
			unregisterReceiver(mMyBroadcastReceiver);
	}

	/**
	 * Picks an icon by 20-point bands, with the lowest band below 5. For example, 37 falls in [20,
	 * 40) and shows main_batery40, and 85 shows main_bartery100. Values above 100 are printed as
	 * they arrive.
	 */
	private void updateBatteryView(int battery) {

		if (battery < 5) {
			mivBattery.setImageResource(R.mipmap.main_bartery0);
		} else if (battery < 20 && battery >= 5) {
			mivBattery.setImageResource(R.mipmap.main_batery20);
		} else if (battery < 40 && battery >= 20) {
			mivBattery.setImageResource(R.mipmap.main_batery40);
		} else if (battery < 60 && battery >= 40) {
			mivBattery.setImageResource(R.mipmap.main_batery60);
		} else if (battery < 80 && battery >= 60) {
			mivBattery.setImageResource(R.mipmap.main_batery80);
		} else if (battery >= 80) {
			mivBattery.setImageResource(R.mipmap.main_bartery100);
		}
		// A negative reading already got the empty-battery icon above; here only its text is
		// clamped, so -3 shows "0%".
		if (battery <= 0) {
			battery = 0;
		}
		mtvBatteryValue.setText(battery + "%");

	}
	private void updateRssiView(int rssi) {
	}

	@Override
	protected void initListeners() {
		mllBleOpenHint.setOnClickListener(this);
		mivTopAlarm.setOnClickListener(this);
		mivTopSet.setOnClickListener(this);
		mivBtState.setOnClickListener(this);
	}

	/**
	 * Builds a new adapter over the current probe list on every call, then sets the hint bar and
	 * the connection views from the Bluetooth state and the monitor's connection state.
	 */
	@Override
	protected void initValues() {
		LogUtils.debug(TAG, "initValues");

		
		//ListView init
		ProbeManager probeManager = TempMonitorManager.getInstance().getProbeManager();
		mProbeListAdapter = new ProbeListAdapter(context, probeManager.getProbes());
		mlvList.setAdapter(mProbeListAdapter);
		

		//BLE init
		
		if (!isBLEEnabled()) {
			mllBleOpenHint.setVisibility(View.VISIBLE);
		}else{
			mllBleOpenHint.setVisibility(View.GONE);
		}
		
		MeatHelper.getPairedDevice(context);
		
		if (TempMonitorManager.getInstance().isConnected()) {
			mrlBatteryInfo.setVisibility(View.VISIBLE);
			// The full icon and blank text stay until onBatteryChanged reports a reading.
			mivBattery.setImageResource(R.mipmap.main_bartery100);
			mtvBatteryValue.setText("");
			mivBtState.setImageResource(R.mipmap.bt_state_connected);
		} else {
			mrlBatteryInfo.setVisibility(View.GONE);
			mivBattery.setImageResource(R.mipmap.baterry_unconnect);
			mtvBatteryValue.setText(R.string.no_connection); 
			mivBtState.setImageResource(R.mipmap.bt_state_disconnect);
		}
	}

	@Override
	protected void initView() {
		
		// The layout is added to the base container first; the lookups below cast each id to the
		// view type that the fields expect.
		View contentView = View.inflate(context, R.layout.activity_main, null);	
		addViewToContainer(contentView);
		
		mllBleOpenHint = (LinearLayout) getView(R.id.llBleOpenHint);
		mivTopAlarm = (ImageView) getView(R.id.ivTopAlarm);
		mivTopSet = (ImageView) getView(R.id.ivTopSet);
		mlvList = (ListView) getView(R.id.lvList);
		mrlBatteryInfo = (RelativeLayout) getView(R.id.rlBatteryInfo);
		mivBattery = (ImageView) getView(R.id.ivBattery);
		mtvBatteryValue = (TextView) getView(R.id.tvBatteryValue);
		mivBtState = (ImageView) getView(R.id.ivBtState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		// Exits only on a second press within LIMIT_SECOND. For example, a press at 10000 ms with
		// mLastClickTime 0 shows the toast and stores 10000. A press at 12000 (2000 ≤ 3000) exits,
		// while one at 14000 (4000 > 3000) shows the toast again.
		if(System.currentTimeMillis() - mLastClickTime > DateUtils.SECOND_IN_MILLIS * LIMIT_SECOND) {
			ToastUtils.getInstance().showResource(MainActivity.this, R.string.main_exit);
			mLastClickTime = System.currentTimeMillis();
			return;
		}
		
		// Auto-connect is released before the activity finishes.
		BackgroundScanAutoConnected bs = BackgroundScanAutoConnected.getInstance();
		bs.release();
		super.onBackPressed();
	}

	/**
	 * The Bluetooth state icon toggles: when connected it releases auto-connect, and otherwise it
	 * prompts the user and starts auto-connect.
	 */
	@Override
	public void onClick(View view) {
		if (view == mllBleOpenHint){
			startBluetooth();
		}else if(view == mivTopAlarm){
			startActivity(new Intent(context, AlarmListActivity.class));
		}else if(view == mivTopSet){
			startActivity(new Intent(context, SettingActivity.class));
		}else if(view == mivBtState){
			if (TempMonitorManager.getInstance().isConnected()) {
				BackgroundScanAutoConnected bs = BackgroundScanAutoConnected
						.getInstance();
				bs.release();
				// Redraws the connection views right after the release instead of waiting for a
				// callback.
				initValues();
			}else{
				ToastUtils.getInstance().showResource(context, R.string.turn_on_your_bluetooth_and_npower_on_your_device);
				BackgroundScanAutoConnected bs = BackgroundScanAutoConnected
						.getInstance();
				bs.startAutoConnect();
			}
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D)
			LogUtils.debug(TAG, "onCreate");
		
		GlobalGatt globalGatt = GlobalGatt.getInstance();	
		globalGatt.initialize();

		
		// The receiver and the monitor callback are registered before auto-connect starts, so
		// state changes from the first connection attempt can reach this screen.
		registerBroadcast();
		TempMonitorManager tm = TempMonitorManager.getInstance();
		
		tm.registerCallback(mTempMonitorManagerCallback);

		BackgroundScanAutoConnected bs = BackgroundScanAutoConnected
				.getInstance();
		// The listener is added before startAutoConnect so that a failure reported during the
		// start still reaches onFailed.
		bs.addListener(mBackgroundScanCallback);
		bs.startAutoConnect();

		// Runs after auto-connect has started; it only prompts when Bluetooth is off, and the
		// receiver restarts auto-connect once the adapter reports STATE_ON.
		startBluetooth();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.debug(TAG, "onDestroy()");

		// Reverses each registration made in onCreate. Release is called here even if
		// onBackPressed already called it.
		unRegisterBroadcast();
		TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);

		BackgroundScanAutoConnected bs = BackgroundScanAutoConnected
				.getInstance();
		bs.removeListener(mBackgroundScanCallback);
		bs.release();
	}

	@Override
	public void onResume() {
		LogUtils.debug(TAG, "onResume");
		super.onResume();
		// Pushes the manager's current probe list into the adapter each time the screen returns to
		// the foreground.
		onDataChangedView();

	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra gives -1, which falls through to default. The transitional
				// TURNING states are ignored.
				int blueState = intent
						.getIntExtra(
								BluetoothAdapter.EXTRA_STATE,
								-1);
				switch (blueState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					// Once the adapter is on, the hint is hidden and auto-connect is restarted,
					// because a scan cannot run while Bluetooth is off.
					mllBleOpenHint.setVisibility(View.GONE);
					BackgroundScanAutoConnected bs = BackgroundScanAutoConnected
							.getInstance();
					bs.startAutoConnect();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_OFF:
					mllBleOpenHint.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}
		
	public void showEditTimeActivity(int probeId){
		Intent intent = new Intent(context, EditTimeActivity.class);
		Bundle b = new Bundle();
		b.putInt(EditTimeActivity.EXTRA_SELECT_PROBE, probeId);
		intent.putExtras(b);
		startActivity(intent);
	}
	/**
	 * probeId must name a probe that the manager can find, since its cook's colour index is read
	 * directly to preselect the dialog.
	 */
	public void showColorDialog(final int probeId){		
		
		ProbeManager probeManager = TempMonitorManager.getInstance().getProbeManager();
		final int colorIndex = probeManager.findProbe(probeId).getCook().getColorIndex();
        DialogUtils.showColorSelectDialog(context, colorIndex, new
                OnListItemSelectedListener() {

			@Override
			public void onItemSelected(int index, String text) {
				ProbeManager probeManager = TempMonitorManager.getInstance().getProbeManager();
				// The dialog's selected index is stored as the probe's colour, and the list is
				// rebuilt to show it.
				probeManager.setProbeColor(probeId, index);
				initValues();
			}
           
        }, true);
	}
	public void showDesiredTempActivity(int probeId, Recipe recipe){
		Intent intent = new Intent(context, DesiredTempManagerActivity.class);
		Bundle b = new Bundle();
		b.putInt(DesiredTempManagerActivity.EXTRA_SELECT_PROBE, probeId);
		// The recipe travels as a JSON string, so the receiving screen has to parse it back.
		b.putString(DesiredTempManagerActivity.EXTRA_SELECT_MODEL, JsonUtils.toJson(recipe));
		intent.putExtras(b);
		startActivity(intent);
	}
	public void showGraphSingleActivity(int probeId){
		Intent intent = new Intent(context, GraphSingleActivity.class);
		// The id is put straight on the intent, not in a Bundle as in the two screens above.
		intent.putExtra(GraphSingleActivity.EXTRA_ID, probeId);
		startActivity(intent);
	}
}
