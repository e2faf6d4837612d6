/*
 * Shows one probe's temperature history as a rendered bitmap, with a header for its live
 * temperature, alarm colour, meat and current step limits. initView reads the probe index from the
 * EXTRA_ID extra and measures the window. initValues looks up that probe in TempMonitorManager,
 * derives a limit band from the recipe's current step, fills the header and has GraphViewNew draw
 * the samples into an ImageView. A TempMonitorManager callback reruns the whole of initValues on
 * each data change. A test path instead appends a random sample every 500 ms through the handler
 * and redraws.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Sample;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;
import com.calmetia.ble.cloudbbq.view.GraphViewNew;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Description: 单独的Graph
 */

public class GraphSingleActivity extends MyBaseActivity implements View.OnClickListener {

    private final static String TAG = GraphSingleActivity.class.getSimpleName();
    public static final String EXTRA_ID = "EXTRA_ID";
    private static final int TIMER_TEST = 2;

    // data
    private int mSelectId;

    // view
    private ImageView mivBack;
    private ImageView mivMeat;
    private ImageView mivTempNa;
    private LinearLayout mllTempCh;
    private ImageView mivChFlagHigh;
    private ImageView mivChFlagLow;
    private ImageView mivGraph;

    private TextView mtvMeatState0;
    private TextView mtvMeatState1;
    private TextView mtvChFlagHigh;
    private TextView mtvChFlagLow;
    private TextView mtvTemp;


    // test
    private ArrayList<Sample> mTestList;

    private GraphViewNew mGraphView;
    private int mWindowWidth;
    private int mWindowHeight;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                // test
                case TIMER_TEST:
                    // Pending ticks are removed before the next one is posted, so at most one
                    // TIMER_TEST is queued. Each tick appends one random temperature from 0 to 99
                    // and re-renders the whole list. It uses the same argument order as
                    // initValues: 60 and 200 as low and high, a 1000 by 1000 bitmap, limit mode 2
                    // and limits shown.
                    mHandler.removeMessages(TIMER_TEST);
                    mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
                    Sample sampleTemp = new Sample();
                    sampleTemp.setTime(new Date());
                    sampleTemp.setTemperature(new Random().nextInt(100));
                    mTestList.add(sampleTemp);
                    mivGraph.setImageBitmap(mGraphView.render(false, mTestList, 60, 200, 1000,1000, 2, true));
                    break;
            }
        }
    };

    /**
     * As in GraphActivity, -1 for arg1 or arg2, or null for obj, leaves that field at the pooled
     * message's default.
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) msg.arg1 = arg1;
            if (arg2 != -1) msg.arg2 = arg2;
            if (obj != null) msg.obj = obj;
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.debug(TAG, "onCreate");

        // callback
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, "onDestroy()");
        super.onDestroy();

        // callback
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showControlPanel() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims every touch that reaches the activity itself, and only ACTION_DOWN
        // calls showControlPanel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showControlPanel();
                break;
        }
        return true;
    }

    /**
     * test
     */
    private void test() {

        // This seeds the list with one sample and schedules the first tick. mTestList must exist
        // before any TIMER_TEST arrives, because the handler appends to it without a check.
        mTestList = new ArrayList<Sample>();
        Sample sampleTemp = new Sample();
        sampleTemp.setTime(new Date());
        sampleTemp.setTemperature(new Random().nextInt(100));
        mTestList.add(sampleTemp);

        mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_graph_single, null));

        // With no extras, or no EXTRA_ID in them, mSelectId stays 0 and the first probe is shown.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSelectId = bundle.getInt(EXTRA_ID);
        }

        // widget
        mivBack = (ImageView) getView(R.id.ivBack);

        mivMeat = (ImageView) getView(R.id.ivMeat);
        mivTempNa = (ImageView) getView(R.id.ivTempNa);

        mtvTemp = (TextView) getView(R.id.tvTemp);
        mtvMeatState0 = (TextView) getView(R.id.tvMeatState0);
        mtvMeatState1 = (TextView) getView(R.id.tvMeatState1);

        mllTempCh = (LinearLayout) getView(R.id.llTempCh);
        mivChFlagHigh = (ImageView) getView(R.id.ivChFlagHigh);
        mtvChFlagHigh = (TextView) getView(R.id.tvChFlagHigh);
        mivChFlagLow = (ImageView) getView(R.id.ivChFlagLow);
        mtvChFlagLow = (TextView) getView(R.id.tvChFlagLow);

        mivGraph = (ImageView) getView(R.id.ivGraph);
        // GraphViewNew is used only as a renderer whose bitmaps go into mivGraph; it is not added
        // to the layout here.
        mGraphView = new GraphViewNew(context);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mWindowWidth = dm.widthPixels;
        // The multiplication comes before the integer division, so a 1920-pixel screen gives 1280,
        // and a 1000-pixel one gives 666.
        mWindowHeight = dm.heightPixels * 2 / 3;


        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);

    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);

    }

    @Override
    protected void initValues() {
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectId);
        Recipe recipe = probe.getCook().getRecipe();
        Settings2 settings = MeatHelper.loadSettings(context);

        int tempLow = 0;
        int tempHigh = 0;
        // limitMode 0 means a single target, carried in tempHigh with tempLow left at 0. limitMode 2
        // means a low/high range. Without a recipe, showLimits is false and both bounds stay 0.
        int limitMode = 0;
        boolean showLimits = true;

        // A type 1 step puts its target into tempHigh, and other types fill both bounds with mode
        // 2. The int casts drop any fraction, so for a fractional getter 63.7 becomes 63.
        if (recipe != null) {
            Step cur = recipe.getSteps().get(recipe.getCurrentStep());
            if (cur.getType() == 1) {
                limitMode = 0;
                tempHigh = (int) cur.getTargetTemp();
            } else {
                limitMode = 2;
                tempLow = (int) cur.getLowerLimit();
                tempHigh = (int) cur.getUpperLimit();
            }
        } else {
            showLimits = false;
        }

        // 判断实时温度是否可用
        if (probe.isProbeTempValid()) {
            mivTempNa.setVisibility(View.INVISIBLE);
            // Unlike GraphActivity, the text ends in the unit symbol from TempUtils rather than a
            // bare degree sign.
            mtvTemp.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), probe.getProbeTemp()) + TempUtils.getUnitSymbol(context, settings.isUseCelsius()));
        } else {
            mivTempNa.setVisibility(View.VISIBLE);
            mtvTemp.setText("");
        }

        // 温度标识
        if (probe.getAlarmState() == 0) {
            mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_normal));
        } else {
            mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_alarm));
        }

        if (recipe != null) {
            mivMeat.setImageResource(MeatHelper.getMeatImage(recipe));
            mtvMeatState0.setVisibility(View.VISIBLE);
            // With a recipe, the stage name is still written into mtvMeatState1 but the view is
            // hidden, so only the item name shows.
            mtvMeatState1.setVisibility(View.GONE);
            mtvMeatState0.setText(MeatHelper.getItemName(context, recipe));
            Step step = recipe.getSteps().get(recipe.getCurrentStep());
            mtvMeatState1.setText(TempUtils.getStageName(context, step));
            mllTempCh.setVisibility(View.VISIBLE);
            if (step.getType() == 1) {
                mivChFlagHigh.setVisibility(View.VISIBLE);
                mtvChFlagHigh.setVisibility(View.VISIBLE);
                mivChFlagLow.setVisibility(View.GONE);
                mtvChFlagLow.setVisibility(View.GONE);
                mtvChFlagHigh.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp()) + TempUtils.getUnitSymbol(context, settings.isUseCelsius()));
            } else {
                mivChFlagHigh.setVisibility(View.VISIBLE);
                mtvChFlagHigh.setVisibility(View.VISIBLE);
                mivChFlagLow.setVisibility(View.VISIBLE);
                mtvChFlagLow.setVisibility(View.VISIBLE);

                mtvChFlagHigh.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit()) + TempUtils.getUnitSymbol(context, settings.isUseCelsius()));
                mtvChFlagLow.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit()) + TempUtils.getUnitSymbol(context, settings.isUseCelsius()));
            }
        } else {
            mivMeat.setImageResource(R.mipmap.graph_meat_nodata);
            mtvMeatState0.setVisibility(View.GONE);
            // Without a recipe, the no-preset text takes the place of the item name, and the limit
            // row is made INVISIBLE so the header keeps its height.
            mtvMeatState1.setVisibility(View.VISIBLE);
            mtvMeatState1.setText(R.string.main_no_preset);
            mllTempCh.setVisibility(View.INVISIBLE);
        }

        // The bitmap is sized to the full window width and two thirds of its height, with the
        // bounds and mode derived above. With no recipe, both bounds are 0 and showLimits is
        // false.
        mivGraph.setImageBitmap(mGraphView.render(settings.isUseCelsius(), probe.getSamples(), tempLow, tempHigh, mWindowWidth, mWindowHeight, limitMode, showLimits));

    }

    @Override
    public void onClick(View v) {
        if (v == mivBack) {
            finish();
        }
    }

    // ==============
    // 逻辑
    // ==============
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {

        @Override
        public void onDataChanged() {
            LogUtils.info(TAG, "onDataChanged");
            // Each update redraws the whole screen, reloading settings and rendering a new bitmap
            // of all samples.
            initValues();
        }
    };
}
