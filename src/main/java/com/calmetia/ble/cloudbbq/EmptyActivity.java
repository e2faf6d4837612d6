/*
 * Inflates the desired-temperature layout into the base container and routes clicks on the back
 * and edit icons to onClick. It keeps the same handler and message-sending helper as the other
 * edit screens, and its lifecycle callbacks only log when D is set.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;

/**
 * Desired temperature activity
 */
public class EmptyActivity extends MyBaseActivity implements
        View.OnClickListener {
    private final static String TAG = EmptyActivity.class.getName();
    private final static boolean D = true;

    // Timer msg
    private static final int TIMER_FIRE = 0x2;
    /**
     * Count of seconds declared next to the timer message code.
     */
    private static final int LIMIT_SECOND = 3;

    // Request identifiers
    public static final int REQUEST_ENABLE_BT = 1;

    private ImageView mivBack;
    private ImageView mivEdit;

    private TextView mtvDesiredTitle;

    private LinearLayout mllBleOpenHint;

    /**
     * Holds a click timestamp.
     */
    private long mLastClickTime;

    /**
     * Every message falls to the default case and is only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /**
     * A value of -1 for arg1 or arg2, or null for obj, leaves that field of the obtained message
     * unset.
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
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

    private void changeFragment(int index) {
    }

    @Override
    protected void initView() {
        // The layout is inflated and added before getView runs, so the back and edit icons can be
        // found in it.
        View child = View.inflate(context, R.layout.activity_desired_temp, null);
        addViewToContainer(child);

        mivBack = (ImageView) getView(R.id.ivBack);
        mivEdit = (ImageView) getView(R.id.ivEdit);
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
    }

    @Override
    protected void initListeners() {
        // Both icons share this activity's onClick, which compares the clicked view against the
        // fields.
        mivBack.setOnClickListener(this);
        mivEdit.setOnClickListener(this);
    }

    /* -------------------- Activity Callback ------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (D) {
            LogUtils.debug(TAG, "onCreate");
        }
    }

    @Override
    public void onResume() {
        if (D) {
            LogUtils.debug(TAG, "onResume");
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (D) {
            LogUtils.debug(TAG, "onDestroy()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (D) {
            LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* -------------------- View Listener ----------------------- */

    @Override
    public void onClick(View v) {
        // Compares the clicked view by reference against the stored fields.
        if (v == mivBack) {
        }
    }
}
