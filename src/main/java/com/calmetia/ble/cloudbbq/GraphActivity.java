/*
 * Shows temperature graphs for six probes in a swipeable pager, with a row of six tabs and a
 * header for the probe on the current page: its live temperature, alarm colour, meat image and the
 * current recipe step's target or range. initView inflates the layout and builds six
 * GraphFragments, each told its index. A tab click moves the pager, and every page change runs
 * initValues, which looks up the probe whose index equals the page and redraws the header. While
 * the activity exists, a TempMonitorManager callback refreshes only the header temperature and
 * tells every fragment to update. initView must have run before initValues or the callback touch
 * the pager and view fields.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.MyFragmentPagerAdapter;
import com.calmetia.ble.cloudbbq.fragment.BasicControlFragment;
import com.calmetia.ble.cloudbbq.fragment.GraphFragment;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

/**
 * Description:
 * 包括多个温度探头的各个曲线图
 */

public class GraphActivity extends MyBaseActivity implements View.OnClickListener {

    private final static String TAG = GraphActivity.class.getName();
    private static final boolean D = true;
    public static final int REQUEST_ENABLE_BT = 1;

    private static final int LIMIT_SECOND  = 3;
    private static final int TIMER_FIRE = 2;


    // layout
    private ViewPager mvpGraph;
    private ImageView mivMeat;
    private ImageView mivTempNa;
    private RelativeLayout mrlTempCh;
    private ImageView mivChFlagHigh;
    private ImageView mivChFlagLow;
    private ImageView mivBack;

    private TextView mtvSelect0;
    private TextView mtvSelect1;
    private TextView mtvSelect2;
    private TextView mtvSelect3;
    private TextView mtvSelect4;
    private TextView mtvSelect5;

    private TextView mtvMeatState0;
    private TextView mtvMeatState1;
    private TextView mtvChFlagHigh;
    private TextView mtvChFlagLow;
    private TextView mtvTemp;

    // var
    ArrayList <Fragment> mFragmentList;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
            }
        }
    };
    /**
     * A value of -1 for arg1 or arg2, or null for obj, means "not set", so that field keeps the
     * cleared default of the pooled message from Message.obtain.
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

        // The callback registered below can fire from this point until onDestroy. It reaches
        // mvpGraph through updateTemperature, which is only assigned in initView.
        LogUtils.debug(TAG, "onCreate");

        // callback
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This unregistration balances the registration in onCreate, so the manager stops calling
        // updateTemperature and the fragments of a destroyed activity.
        LogUtils.debug(TAG, "onDestroy()");

        // callback
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 设置数据
     */
    private void updateTemperature() {

        // The page index doubles as the probe index passed to findProbe.
        int curId = mvpGraph.getCurrentItem();
        // Only the live temperature text and the not-available icon are refreshed here. The alarm
        // colour, tab icons and recipe fields stay as initValues last set them until the page
        // changes.
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(curId);
        // Settings are reloaded on each call, so a switch between Celsius and Fahrenheit shows on
        // the next data update.
        Settings2 settings = MeatHelper.loadSettings(context);

        // 判断实时温度是否可用
        if (probe.isProbeTempValid()) {
            // INVISIBLE rather than GONE keeps the icon's layout space, so the temperature text
            // does not shift when the icon toggles.
            mivTempNa.setVisibility(View.INVISIBLE);
            mtvTemp.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), probe.getProbeTemp()) + "°");
        } else {
            mivTempNa.setVisibility(View.VISIBLE);
            mtvTemp.setText("");
        }
    }

    private void changeFragment(int index) {
        // If the item actually changes, the pager reports it to PageChangeListener, which then
        // runs initValues for the new probe.
        mvpGraph.setCurrentItem(index);
    }

    /**
     * The index is stored in the fragment's arguments under GraphFragment.EXTRA_ID, and the
     * framework keeps arguments when it re-creates a fragment.
     */
    private GraphFragment generateFragment(int index) {
        GraphFragment fragment = new GraphFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(GraphFragment.EXTRA_ID, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initViewPager() {
        // The list is built once, and later calls reuse the same six fragments behind a new
        // adapter. Indices 0 to 5 match the six tabs in onClick and the cases in initValues.
        if (mFragmentList == null) {
            mFragmentList = new ArrayList<>();
            mFragmentList.add(generateFragment(0));
            mFragmentList.add(generateFragment(1));
            mFragmentList.add(generateFragment(2));
            mFragmentList.add(generateFragment(3));
            mFragmentList.add(generateFragment(4));
            mFragmentList.add(generateFragment(5));
        }
        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList);
        mvpGraph.setAdapter(myFragmentPagerAdapter);
        mvpGraph.setOnPageChangeListener(new PageChangeListener());
        // The pager keeps up to three pages on each side of the current one alive. On page 0,
        // pages 1 to 3 stay attached while pages 4 and 5 may be destroyed and rebuilt.
        mvpGraph.setOffscreenPageLimit(3);

        myFragmentPagerAdapter.notifyDataSetChanged();
        changeFragment(0);
    }

    /**
     * View Pager 滑动事件
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The header always follows the selected page, so every selection reloads the probe at
            // that index and redraws all header parts.
            initValues();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    protected void initView() {
        // The view lookups below must succeed before initListeners, initValues or the data
        // callback run, because those dereference these fields without null checks.
        addViewToContainer(View.inflate(context, R.layout.activity_graph, null));

        // widget
        mivBack = (ImageView) getView(R.id.ivBack);

        mvpGraph = (ViewPager) getView(R.id.vpGraph);

        mivMeat = (ImageView) getView(R.id.ivMeat);
        mivTempNa = (ImageView) getView(R.id.ivTempNa);

        mtvTemp = (TextView) getView(R.id.tvTemp);
        mtvMeatState0 = (TextView) getView(R.id.tvMeatState0);
        mtvMeatState1 = (TextView) getView(R.id.tvMeatState1);

        mrlTempCh = (RelativeLayout) getView(R.id.rlTempCh);
        mivChFlagHigh = (ImageView) getView(R.id.ivChFlagHigh);
        mtvChFlagHigh = (TextView) getView(R.id.tvChFlagHigh);
        mivChFlagLow = (ImageView) getView(R.id.ivChFlagLow);
        mtvChFlagLow = (TextView) getView(R.id.tvChFlagLow);

        mtvSelect0 = (TextView) getView(R.id.tvSelect0);
        mtvSelect1 = (TextView) getView(R.id.tvSelect1);
        mtvSelect2 = (TextView) getView(R.id.tvSelect2);
        mtvSelect3 = (TextView) getView(R.id.tvSelect3);
        mtvSelect4 = (TextView) getView(R.id.tvSelect4);
        mtvSelect5 = (TextView) getView(R.id.tvSelect5);


        // init view pager
        initViewPager();
    }

    @Override
    protected void initListeners() {
        // All six tabs and the back arrow share this activity as their listener; onClick tells
        // them apart by reference.
        mivBack.setOnClickListener(this);
        mtvSelect0.setOnClickListener(this);
        mtvSelect1.setOnClickListener(this);
        mtvSelect2.setOnClickListener(this);
        mtvSelect3.setOnClickListener(this);
        mtvSelect4.setOnClickListener(this);
        mtvSelect5.setOnClickListener(this);
    }

    // 根据当前页显示对应探头的参数
    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");

        int curId = mvpGraph.getCurrentItem();
        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(curId);
        // The recipe may be null when no preset is chosen; both branches at the end of this method
        // handle that.
        Cook cook = probe.getCook();

        Recipe recipe = cook.getRecipe();
        Settings2 settings = MeatHelper.loadSettings(context);

        // All six tabs first get the default background, and only the current one then gets the
        // icon from ProbeStore.getGraphIconRes(cook). For example, on page 2, tab 2 shows the
        // probe's icon and tabs 0, 1, 3, 4 and 5 show gra_c0.
        mtvSelect0.setBackgroundResource(R.mipmap.gra_c0);
        mtvSelect1.setBackgroundResource(R.mipmap.gra_c0);
        mtvSelect2.setBackgroundResource(R.mipmap.gra_c0);
        mtvSelect3.setBackgroundResource(R.mipmap.gra_c0);
        mtvSelect4.setBackgroundResource(R.mipmap.gra_c0);
        mtvSelect5.setBackgroundResource(R.mipmap.gra_c0);

        // 样式
        switch (curId) {
            case 0:
                mtvSelect0.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
            case 1:
                mtvSelect1.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
            case 2:
                mtvSelect2.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
            case 3:
                mtvSelect3.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
            case 4:
                mtvSelect4.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
            case 5:
                mtvSelect5.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIconRes(cook)));
                break;
        }

        // 判断实时温度是否可用
        if (probe.isProbeTempValid()) {
            mivTempNa.setVisibility(View.INVISIBLE);
            mtvTemp.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), probe.getProbeTemp()) + "°");
        } else {
            mivTempNa.setVisibility(View.VISIBLE);
            mtvTemp.setText("");
        }

        // 温度标识
        if (probe.getAlarmState() == 0) {
            // Alarm state 0 gives the normal colour, and any other value gives the alarm colour.
            mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_normal));
        } else {
            mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_alarm));
        }

        if (recipe != null) {
            mivMeat.setImageResource(MeatHelper.getMeatImage(recipe));
            mtvMeatState0.setVisibility(View.VISIBLE);
            mtvMeatState0.setText(MeatHelper.getItemName(context, recipe));
            // The current step is fetched by index, so getCurrentStep must be a valid position in
            // the step list or get throws.
            Step step = recipe.getSteps().get(recipe.getCurrentStep());
            mtvMeatState1.setText(TempUtils.getStageName(context, step));
            mrlTempCh.setVisibility(View.VISIBLE);
            // A step of type 1 shows only its target temperature, in the high flag. Any other type
            // shows an upper and lower limit pair using both flags.
            if (step.getType() == 1) {
                mivChFlagHigh.setVisibility(View.VISIBLE);
                mtvChFlagHigh.setVisibility(View.VISIBLE);
                mivChFlagLow.setVisibility(View.GONE);
                mtvChFlagLow.setVisibility(View.GONE);
                mtvChFlagHigh.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp()) + "°");
            } else {
                mivChFlagHigh.setVisibility(View.VISIBLE);
                mtvChFlagHigh.setVisibility(View.VISIBLE);
                mivChFlagLow.setVisibility(View.VISIBLE);
                mtvChFlagLow.setVisibility(View.VISIBLE);

                mtvChFlagHigh.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit()) + "°");
                mtvChFlagLow.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit()) + "°");
            }
        } else {
            // Without a recipe, a placeholder image and the no-preset text appear, and the limit
            // panel is made INVISIBLE so the header keeps its size.
            mivMeat.setImageResource(R.mipmap.graph_meat_nodata);
            mtvMeatState0.setVisibility(View.GONE);
            mtvMeatState1.setText(R.string.main_no_preset);
            mrlTempCh.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the activity. Tab N moves the pager to page N, which in turn
        // triggers initValues through PageChangeListener.
        if (v == mivBack) {
            finish();
        } else if (v == mtvSelect0) {
            changeFragment(0);
        } else if (v == mtvSelect1) {
            changeFragment(1);
        } else if (v == mtvSelect2) {
            changeFragment(2);
        } else if (v == mtvSelect3) {
            changeFragment(3);
        } else if (v == mtvSelect4) {
            changeFragment(4);
        } else if (v == mtvSelect5) {
            changeFragment(5);
        }
    }

    // ==============
    // 逻辑
    // ==============
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {

        @Override
        public void onDataChanged() {
            // After the header temperature, every fragment is cast to BasicControlFragment and
            // told to refresh. A fragment of any other type in mFragmentList would throw
            // ClassCastException here.
            LogUtils.info(TAG, "onDataChanged");
            updateTemperature();

            if (mFragmentList != null) {
                for (Fragment fragment : mFragmentList) {
                    ((BasicControlFragment) fragment).onDataChange();
                }
            }
        }
    };
}
