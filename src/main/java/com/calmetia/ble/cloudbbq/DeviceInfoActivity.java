/*
 * Shows the paired thermometer's firmware version and the app-wide Settings2 values, and lets the
 * user toggle them or unpair. Each control does a read-modify-write: load settings from
 * MeatHelper, flip one field, save, then call initValues to redraw the views from storage. Unit
 * and alarm-interval changes are also pushed to the device through
 * TempMonitorManager.sendDeviceSettings on a new thread, which keeps that call off the UI thread.
 * A CookCallback registered in onCreate and removed in onDestroy redraws the screen when the
 * firmware is read.
 */
package com.calmetia.ble.cloudbbq;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.view.CycleWheelView;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.util.ArrayList;

public class DeviceInfoActivity extends MyBaseActivity implements View.OnClickListener {
    private static final boolean D = true;
    private static final String TAG = DeviceInfoActivity.class.getName();

    PopupWindow mIntervalPopupWindow;
    private ImageView mivBack;
    private ImageView mivDelete;
    private TextView mtvName;

    private TextView mtvPin;
    private TextView mtvFirmwareVersion;
    private TextView mtvAlarmInterval;
    private RelativeLayout mrlAlarmInterval;

    private ImageView mivAlarm;
    private ImageView mivUnit;
    private ImageView mivAlarmRing;
    private ImageView mivAlarmVib;

    private View mActivityView;

    /**
     * Redraws from stored data rather than from the callback's message, which is only logged.
     */
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {
        @Override
        public void onFirmwareRead(String message) {
            LogUtils.info(TAG, "onFirmwareRead, version: " + message);
            initValues();
        }
    };


    private void changeFragment(int page) {

    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivDelete.setOnClickListener(this);
        mrlAlarmInterval.setOnClickListener(this);
        mivUnit.setOnClickListener(this);
        mivAlarm.setOnClickListener(this);
        mivAlarmRing.setOnClickListener(this);
        mivAlarmVib.setOnClickListener(this);
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
        Settings2 settings = MeatHelper.loadSettings(context);
        DeviceInfo deviceInfo = MeatHelper.getPairedDevice(context);

        // The name is the fixed default string and is set only when a paired device exists;
        // otherwise the layout's own text remains.
        if (deviceInfo != null) {
            mtvName.setText(R.string.device_name_default);
        }

        // Falls back to three dashes when nothing is paired or no version has been recorded.
        String version = "---";
        if ((deviceInfo != null) && !TextUtils.isEmpty(deviceInfo.getVersion())) {
            version = deviceInfo.getVersion();
        }
        LogUtils.info(TAG, "version: " + version);
        mtvFirmwareVersion.setText(version);
        mivUnit.setImageResource(settings.isUseCelsius() ? R.mipmap.device_selected_c : R.mipmap.device_selected_f);
        mivAlarm.setImageResource(settings.isDisconnectAlarmOn() ? R.mipmap.device_on : R.mipmap.device_off);
        mivAlarmRing.setImageResource(settings.isRingtoneOn() ? R.mipmap.device_on : R.mipmap.device_off);
        mivAlarmVib.setImageResource(settings.isVibrationOn() ? R.mipmap.device_on : R.mipmap.device_off);

        // The interval is stored in minutes; for example, 15 is shown as 15 followed by the
        // minutes string.
        mtvAlarmInterval.setText(settings.getAlarmInterval() + " " + getString(R.string.minutes));
    }

    @Override
    protected void initView() {
        mActivityView = View.inflate(context, R.layout.activity_device_info, null);
        addViewToContainer(mActivityView);

        mivBack = (ImageView) getView(R.id.ivBack);
        mivDelete = (ImageView) getView(R.id.ivDelete);
        mtvName = (TextView) getView(R.id.tvName);

        mtvPin = (TextView) getView(R.id.tvPin);
        mtvFirmwareVersion = (TextView) getView(R.id.tvFirmwareVersion);
        mtvAlarmInterval = (TextView) getView(R.id.tvAlarmInterval);
        mrlAlarmInterval = (RelativeLayout) getView(R.id.rlAlarmInterval);

        mivAlarm = (ImageView) getView(R.id.ivAlarm);
        mivUnit = (ImageView) getView(R.id.ivUnit);

        mivAlarmRing = (ImageView) getView(R.id.ivAlarmRing);
        mivAlarmVib = (ImageView) getView(R.id.ivAlarmVib);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D)
            LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Loaded once before branching. Each toggle branch writes this copy back, and the delete
        // dialog's listener captures it for use on confirm.
        Settings2 settings = MeatHelper.loadSettings(context);
        if (v == mivBack) {
            finish();
        } else if (v == mrlAlarmInterval) {
            showAlarmIntervalPopupWindow();
        } else if (v == mivUnit) {
            settings.setUseCelsius(!settings.isUseCelsius());
            MeatHelper.saveSettings(context, settings);
            // Only the unit toggle pushes settings to the device here; the alarm, ringtone and
            // vibration toggles below are saved locally only.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TempMonitorManager.getInstance().sendDeviceSettings();
                }
            }).start();
            initValues();
        } else if (v == mivAlarm) {
            settings.setDisconnectAlarmOn(!settings.isDisconnectAlarmOn());
            MeatHelper.saveSettings(context, settings);
            initValues();
        } else if (v == mivAlarmRing) {
            settings.setRingtoneOn(!settings.isRingtoneOn());
            MeatHelper.saveSettings(context, settings);
            initValues();
        } else if (v == mivAlarmVib) {
            settings.setVibrationOn(!settings.isVibrationOn());
            MeatHelper.saveSettings(context, settings);
            initValues();
        } else if (v == mivDelete) {
            // On confirm, this clears the stored profile, stops the background auto-connect
            // scanner, then hands control to the application's pairing screen. No cancel listener
            // is given.
            DialogUtils.showDeleteDialog(context, new OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    settings.setProfile(null);
                    MeatHelper.saveSettings(context, settings);
                    BackgroundScanAutoConnected.getInstance().release();

                    MyApplication myApplication = (MyApplication) getApplication();
                    myApplication.startPairActivity();
                }
            }, null, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) LogUtils.debug(TAG, "onCreate");
        // Paired with unregisterCallback in onDestroy, so the manager stops calling into this
        // activity once it is destroyed.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) LogUtils.debug(TAG, "onDestroy()");
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        if (D) LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Wheel of twelve labels from 5 to 60 minutes in steps of 5; label index i stands for (i + 1)
     * * 5 minutes.
     */
    public void showAlarmIntervalPopupWindow() {
        View popView = LayoutInflater.from(context).inflate(R.layout.pop_rare, null, false);
        final CycleWheelView cv = (CycleWheelView) popView.findViewById(R.id.cwvValue);

        TextView tvSure = (TextView) popView.findViewById(R.id.tvSure);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking index 3 saves (3 + 1) * 5 = 20 minutes. The listener then pushes
                // settings on a background thread, dismisses the popup and redraws.
                int selection = cv.getSelection();

                Settings2 settings = MeatHelper.loadSettings(context);
                settings.setAlarmInterval((selection + 1) * 5);
                MeatHelper.saveSettings(context, settings);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TempMonitorManager.getInstance().sendDeviceSettings();
                    }
                }).start();

                mIntervalPopupWindow.dismiss();
                initValues();
            }
        });

        ArrayList<String> values = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            values.add(5 * i + " " + getString(R.string.minutes));
        }
        cv.setLabels(values);
        // Inverse of the label mapping, using integer division: a stored 15 selects index 2, and a
        // stored 17 also rounds down to index 2.
        cv.setSelection(MeatHelper.loadSettings(context).getAlarmInterval()/5-1);

        // Focusable, so the popup takes touch and back input; it is anchored to the bottom of the
        // activity's root view.
        mIntervalPopupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mIntervalPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mIntervalPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }
}
