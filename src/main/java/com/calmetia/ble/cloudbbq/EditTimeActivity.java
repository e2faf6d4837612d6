/*
 * Edits the countdown timer of one probe, chosen by the index in the launch intent, and shows that
 * probe's elapsed work time. Each handler looks the probe up again from the shared
 * TempMonitorManager's probe manager. Set turns the hour, minute and second pickers into a count
 * in seconds and stores it together with the label field. Remove clears the timer, and Reset
 * zeroes the work time after a confirmation dialog. A callback registered in onCreate and removed
 * in onDestroy refreshes the elapsed time on each tick and rebuilds the screen when the connection
 * changes.
 */
package com.calmetia.ble.cloudbbq;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

/**
 * Probe timer edit activity
 */
public class EditTimeActivity extends MyBaseActivity implements
        View.OnClickListener {
    private final static String TAG = EditTimeActivity.class.getName();
    private final static boolean D = true;

    /**
     * Carries the probe's zero-based index as an int.
     */
    public final static String EXTRA_SELECT_PROBE = "SELECT_PROBE";

    private TextView mtvRemove;
    private TextView mtvSet;
    private TextView mtvStartTime;
    private ImageView mivReset;
    private NumberPicker mnpHour;
    private NumberPicker mnpMinute;
    private NumberPicker mnpSecond;
    private EditText medtTime;
    private TextView mtvCounts;
    private TextView mtvTitle;
    private ImageView mivBack;

    /**
     * Zero-based probe index. It stays 0 when the intent has no extras.
     */
    private int mSelectProbe;

    /**
     * Text as it was before the latest edit. beforeTextChanged stores it and afterTextChanged
     * reads it.
     */
    CharSequence mCurrentString;

    /**
     * A connection change rebuilds the whole screen through initValues. onTimeTicker only refreshes
     * the elapsed time.
     */
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {
        @Override
        public void onConnectionChanged(boolean status) {
            if (D) {
                LogUtils.info(TAG, "onConnectionStateChange, status: " + status);
            }
            initValues();
        }

        @Override
        public void onTimeTicker() {
            updateTime();
        }
    };

    /**
     * Splits seconds into zero-padded hh:mm:ss. For 3725, hour is 1, minute is (3725 − 3600) / 60
     * = 2 and remain is 3725 − 120 − 3600 = 5, giving "01:02:05". Hours are not wrapped, so 100 or
     * more shows three digits.
     */
    private String getWorkTime(int second) {
        int hour = second / 60 / 60;
        int minute = (second - hour * 60 * 60) / 60;
        int remain = second - minute * 60 - hour * 60 * 60;
        return (hour < 10 ? "0" + hour : hour) +
                ":" + (minute < 10 ? "0" + minute : minute) +
                ":" + (remain < 10 ? "0" + remain : remain);
    }

    private void updateTime() {
        // Start count work
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);
        mtvStartTime.setText(getWorkTime(probe.getWorkTime()));
    }

    @Override
    protected void initView() {
        View child = View.inflate(context, R.layout.activity_time_count, null);
        addViewToContainer(child);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSelectProbe = bundle.getInt(EXTRA_SELECT_PROBE);
        }

        mtvRemove = (TextView) getView(R.id.tvRemove);
        mtvSet = (TextView) getView(R.id.tvSet);
        mtvStartTime = (TextView) getView(R.id.tvStartTime);
        mivReset = (ImageView) getView(R.id.ivReset);
        mnpHour = (NumberPicker) getView(R.id.npHour);
        mnpMinute = (NumberPicker) getView(R.id.npMinute);
        mnpSecond = (NumberPicker) getView(R.id.npSecond);
        medtTime = (EditText) getView(R.id.edtTime);
        mtvCounts = (TextView) getView(R.id.tvCounts);
        mtvTitle = (TextView) getView(R.id.tvTitle);
        mivBack = (ImageView) getView(R.id.ivBack);
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");

        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);

        // The title shows a one-based number, so index 2 appears as the probe string followed by
        // 3.
        mtvTitle.setText("(" + getString(R.string.probe) + " " + (mSelectProbe + 1) + ")");

        // Labels "00" to "23". Values under 10 get a leading zero.
        String[] hours = new String[24];
        for (int i = 0;i < 24;i++) {
            hours[i] = (i < 10) ? "0" + i : "" + i;
        }

        String[] minutes = new String[60];
        for (int i = 0;i < 60;i++) {
            minutes[i] = (i < 10) ? "0" + i : "" + i;
        }

        String[] seconds = new String[60];
        for (int i = 0;i < 60;i++) {
            seconds[i] = (i < 10) ? "0" + i : "" + i;
        }

        // Each picker runs from 0 to the array length minus one, so a picker's value is its number
        // of units.
        mnpHour.setMaxValue(hours.length - 1);
        mnpHour.setMinValue(0);
        mnpHour.setDisplayedValues(minutes);

        mnpMinute.setMaxValue(minutes.length - 1);
        mnpMinute.setMinValue(0);
        mnpMinute.setDisplayedValues(minutes);

        mnpSecond.setMaxValue(seconds.length - 1);
        mnpSecond.setMinValue(0);
        mnpSecond.setDisplayedValues(seconds);

        // medtTime holds the timer label, which setTimer later stores along with the count.
        medtTime.setText(probe.getTimerLabel());

        // Shows the elapsed time at once instead of waiting for the next tick.
        updateTime();
    }

    @Override
    protected void initListeners() {
        mtvRemove.setOnClickListener(this);
        mtvSet.setOnClickListener(this);

        mivBack.setOnClickListener(this);
        mivReset.setOnClickListener(this);

        // Limits the name to 160 characters. When mCurrentString, captured in beforeTextChanged,
        // is longer than 160, the characters over the limit are removed from just before the
        // cursor, the end of what was typed or pasted, and the cursor stays after what is kept,
        // clamped to 160. The counter shows that length out of 160.
        medtTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                mCurrentString = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The selection is read before deleting, because the delete and setText move the
                // cursor.
                int selectionStart = medtTime.getSelectionStart();
                int selectionEnd = medtTime.getSelectionEnd();
                if (mCurrentString.length() > 160) {
                    int excess = mCurrentString.length() - 160;
                    // Worked case: when the earlier text was 163 long and the cursor sits at 100,
                    // excess is 3, characters 97 to 100 are removed and the cursor ends at 97.
                    s.delete(selectionStart - excess, selectionEnd);
                    medtTime.setText(s);

                    int position = selectionStart - excess;
                    if (position > 160) {
                        position = 160;
                    }
                    medtTime.setSelection(position);
                }

                int contentLength = mCurrentString.length();
                mtvCounts.setText(contentLength + "/160");
            }
        });
    }

    /* -------------------- Activity Callback ------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (D) {
            LogUtils.debug(TAG, "onCreate");
        }

        // Registered here and removed in onDestroy, so ticks and connection changes reach this
        // screen only while it exists.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (D) {
            LogUtils.debug(TAG, "onDestroy()");
        }

        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        if (D) {
            LogUtils.debug(TAG, "onResume");
        }

        super.onResume();
    }

    /* -------------------- View Listener ----------------------- */

    @Override
    public void onClick(View v) {
        // The probe is looked up on every click; the reset dialog clears its valid count.
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectProbe);

        if (v == mivBack) {
            finish();
        } else if (v == mtvRemove) {
            TempMonitorManager.getInstance().getProbeManager().removeTimer(mSelectProbe);

            finish();
        } else if (v == mtvSet) {
            // Total in seconds, so 1 h 2 m 5 s gives 3725.
            int count = mnpHour.getValue() * 60 * 60 +
                    mnpMinute.getValue() * 60 +
                    mnpSecond.getValue();
            TempMonitorManager.getInstance().getProbeManager().setTimer(mSelectProbe, count,
                    medtTime.getText().toString());

            finish();
        } else if (v == mivReset) {
            DialogUtils.showResetWorkTimeDialog(context,
                    new OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View v) {
                            // Uses the probe found at the time of the click, then redraws so the
                            // display shows 00:00:00.
                            probe.setWorkTime(0);
                            updateTime();
                        }
                    }, null, true);
        }
    }
}
