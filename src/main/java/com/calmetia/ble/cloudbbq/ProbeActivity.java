/*
 * Shows and edits one probe, whose index arrives as EXTRA_SELECT_PROBE, reading it freshly from
 * TempMonitorManager's probe manager each time it is needed. initValues fills the title, colour
 * icon, timer length, current recipe step temperature and elapsed work time. It runs on resume, on
 * each connection change and after a colour pick, while each time tick refreshes only the elapsed
 * time. Clicks open the reset or colour dialog, or start EditTimeActivity or
 * DesiredTempManagerActivity with the probe index. The TempMonitorManager callback is registered
 * in onCreate and removed in onDestroy.
 */
package com.calmetia.ble.cloudbbq;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.ui.dialog.listener.OnListItemSelectedListener;
import lib.ui.dialog.listener.OnDialogClickListener;

import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.adapter.ProbeListAdapter;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

public class ProbeActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = ProbeActivity.class.getName();
    private static final boolean D = true;
    private static final int LIMIT_SECOND = 3;
    public static final int REQUEST_ENABLE_BT = 1;
    private static final int TIMER_FIRE = 2;
    public static final String EXTRA_SELECT_PROBE = "SELECT_PROBE";
    private ImageView mivBack;
    private ImageView mivReset;
    private RelativeLayout mrlProbeColor;
    private ImageView mivProbeColor;
    private TextView mtvTitle;
    private TextView mtvStartTime;
    private RelativeLayout mrlTimeSet;
    private TextView mtvTimeSet;
    private RelativeLayout mrlTemp;
    private TextView mtvTemp;

    /**
     * Zero-based probe index, which the title shows plus one. It stays 0 when the intent carries
     * no extras.
     */
    private int mSelectProbe;

    @Override
    public void onClick(View v) {
        // The probe is looked up again on every click, so the reset and colour dialogs act on its
        // state at that moment.
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);
        Cook cook = probe.getCook();
        Recipe recipe = cook.getRecipe();
        if (v == mivBack) {
            finish();
        } else if (v == mivReset) {
            DialogUtils.showResetWorkTimeDialog(context, new OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    // Resetting only zeroes the counter. The screen shows it on the next
                    // onTimeTicker or initValues.
                    probe.setWorkTime(0);
                }
            }, null, true);
        } else if (v == mrlProbeColor) {
            // The dialog opens with the current colour preselected. A new pick is stored through
            // setProbeColor, and initValues then redraws the icon.
            int selectedColor = cook.getColorIndex();
            DialogUtils.showColorSelectDialog(context, selectedColor, new OnListItemSelectedListener() {
                @Override
                public void onItemSelected(int index, String color) {
                    TempMonitorManager.getInstance().getProbeManager().setProbeColor(mSelectProbe, index);
                    initValues();
                }
            }, true);
        } else if (v == mrlTimeSet) {
            showEditTimeActivity(mSelectProbe);
        } else if (v == mrlTemp) {
            showDesiredTempActivity(mSelectProbe);
        }
    }

    /**
     * Turns seconds into HH:MM:SS with each part padded to two digits. Example: 3725 gives hour 1,
     * remainder 125, minute 2 and second 5, so "01:02:05". Hours do not wrap at 24 and grow past
     * two digits from 100 on.
     */
    private String getWorkTime(int time) {
        int hour = time / 3600;
        int remainInSecond = time % 3600;
        int minute = remainInSecond / 60;
        int second = remainInSecond % 60;
        return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
    }

    private void updateTime() {
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);
        // Shows the elapsed work time the probe holds at this moment.
        mtvStartTime.setText(getWorkTime(probe.getWorkTime()));
    }

    /**
     * A connection change refreshes every field, while onTimeTicker refreshes only the elapsed time.
     */
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {
        @Override
        public void onConnectionChanged(boolean isOnline) {
            LogUtils.info(TAG, "onConnectionStateChange, status: " + isOnline);
            initValues();
        }

        @Override
        public void onTimeTicker() {
            updateTime();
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
        // Because registration spans onCreate to onDestroy, callbacks also update the views while
        // this screen sits stopped behind the time or temperature editor.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy()");
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
        // Reloading on resume lets the screen show the probe's current values whenever it returns
        // to the foreground, for example after EditTimeActivity.
        initValues();
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);
        Cook cook = probe.getCook();
        Recipe recipe = cook.getRecipe();
        mtvTitle.setText(getString(R.string.probe) + " " + (mSelectProbe + 1));
        mivProbeColor.setImageResource(ProbeStore.getProbeIconRes(cook));
        int desiredTime = probe.getTimerLength();
        // A timer length of 0 means no timer is set. INVISIBLE hides the text but keeps its space
        // in the layout.
        if (desiredTime != 0) {
            mtvTimeSet.setVisibility(View.VISIBLE);
            // The set timer is formatted by ProbeListAdapter.getWorkTime, not by this class's own
            // getWorkTime.
            mtvTimeSet.setText(ProbeListAdapter.getWorkTime(desiredTime));
        } else {
            mtvTimeSet.setVisibility(View.INVISIBLE);
        }
        // Without a recipe the temperature text is hidden and keeps its old text.
        mtvTemp.setVisibility(recipe != null ? View.VISIBLE : View.INVISIBLE);
        if (recipe != null) {
            // The recipe's current step index picks the step whose target TempUtils turns into
            // display text.
            Step currentStep = recipe.getSteps().get(recipe.getCurrentStep());
            mtvTemp.setText(TempUtils.getTemperatureValueText(context, currentStep));
        }
        updateTime();
    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_probe,
                null));
        Bundle bundle = this.getIntent().getExtras();
        // When the intent has no extras, mSelectProbe keeps its default of 0, the first probe.
        if (bundle != null) {
            mSelectProbe = bundle.getInt(EXTRA_SELECT_PROBE);
        }
        mivBack = (ImageView) getView(R.id.ivBack);
        mtvTitle = (TextView) getView(R.id.tvTitle);
        mtvStartTime = (TextView) getView(R.id.tvStartTime);
        mivReset = (ImageView) getView(R.id.ivReset);
        mrlProbeColor = (RelativeLayout) getView(R.id.rlProbeColor);
        mivProbeColor = (ImageView) getView(R.id.ivProbeColor);
        mrlTimeSet = (RelativeLayout) getView(R.id.rlTimeSet);
        mtvTimeSet = (TextView) getView(R.id.tvTimeSet);
        mrlTemp = (RelativeLayout) getView(R.id.rlTemp);
        mtvTemp = (TextView) getView(R.id.tvTemp);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread. It only logs the message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
            }
        }
    };

    /**
     * Passing -1 for arg1 or arg2 leaves that field at its default of 0, and a null object leaves
     * obj unset. Example: SendMessage(TIMER_FIRE, null, -1, -1) posts a message with what 2 and
     * both args 0. Message.obtain takes the message from the shared pool.
     */
    private void SendMessage(int msgId, Object object, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = msgId;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (object != null) {
                msg.obj = object;
            }
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    @Override
    protected void initListeners() {
        // All five views route to the single onClick dispatcher.
        mivBack.setOnClickListener(this);
        mivReset.setOnClickListener(this);
        mrlProbeColor.setOnClickListener(this);
        mrlTimeSet.setOnClickListener(this);
        mrlTemp.setOnClickListener(this);
    }

    /**
     * The recipe is passed as JSON under EXTRA_SELECT_MODEL, next to the probe index under
     * EXTRA_SELECT_PROBE.
     */
    public void showDesiredTempActivity(int probeIndex) {
        Intent toDesiredTempActivity = new Intent(context, DesiredTempManagerActivity.class);
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(probeIndex);
        Recipe recipe = probe.getCook().getRecipe();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_PROBE, probeIndex);
        // The recipe is serialised with JsonUtils, so the target activity receives a copy in text
        // form.
        bundle.putString(DesiredTempManagerActivity.EXTRA_SELECT_MODEL, JsonUtils.toJson(recipe));
        toDesiredTempActivity.putExtras(bundle);
        startActivity(toDesiredTempActivity);
    }

    /**
     * Only the probe index is sent here, unlike showDesiredTempActivity, which also sends the
     * recipe.
     */
    public void showEditTimeActivity(int probeIndex) {
        Intent toEditTimeActivity = new Intent(context, EditTimeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_PROBE, probeIndex);
        toEditTimeActivity.putExtras(bundle);
        startActivity(toEditTimeActivity);
    }
}
