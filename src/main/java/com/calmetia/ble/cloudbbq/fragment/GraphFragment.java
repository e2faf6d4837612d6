/*
 * Renders one probe's temperature history as a bitmap in an ImageView. initView reads the probe id
 * and sizes the chart to the full screen width and half the screen height. initValues then looks
 * up the probe, takes its bounds from the recipe's current step and renders the chart.
 * onDataChange repeats that render. test() starts a Handler loop that appends a random sample
 * every 500 ms.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Sample;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.view.TemperatureChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class GraphFragment extends BasicControlFragment implements View.OnClickListener {
	private final static String TAG = GraphFragment.class.getSimpleName();
	/**
	 * Argument key for the probe id. Bundle.getInt yields 0 when the key is missing.
	 */
	public final static String EXTRA_ID = "EXTRA_ID";
	private ImageView mivGraph;
	private int mSelectId;
	private TemperatureChart mGraphView;
	/**
	 * Chart size in pixels. On a 1080 by 1920 display, mWindowWidth is 1080 and mWindowHeight is
	 * 960.
	 */
	private int mWindowWidth, mWindowHeight;

	/**
	 * Created only by test(), so a TIMER_TEST message must not be handled before test() has run.
	 */
	private ArrayList<Sample> mTestList;
	private final static int TIMER_TEST = 2;

	public GraphFragment() {
	}

	@Override
	public void onFragmentSelected(boolean visible) {
	}

	/**
	 * Each TIMER_TEST message schedules the next one 500 ms later, so the loop continues until
	 * TIMER_TEST is removed from the queue.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
				case TIMER_TEST:
					// Dropping queued copies first leaves one pending message, so extra sends
					// cannot speed the loop up.
					mHandler.removeMessages(TIMER_TEST);
					mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
					Sample sample = new Sample();
					sample.setTime(new Date());
					int temperature = new Random().nextInt(100);
					sample.setTemperature(temperature);
					mTestList.add(sample);
					// Uses the argument order of initValues: 60 fills the lower-bound slot and 200
					// the upper-bound slot, with mark type 2, ranged.
					int lowerLimit = 60;
					int height = 200;
					int markType = 2;
					boolean isRanged = true;
					boolean isCelsius = false;
					mivGraph.setImageBitmap(mGraphView.render(isCelsius, mTestList,
							lowerLimit, height, 1000, 1000, markType, isRanged));
					break;
			}
		}
	};

	/**
	 * Sends at once. Passing -1 for arg1 or arg2, or null for obj, leaves that field as
	 * Message.obtain returned it, so -1 itself cannot be sent.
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

	@Override
	protected void initListeners() {
	}

	@Override
	protected void initValues() {
		// Must run after initView, which sets mivGraph and mGraphView. The probe for mSelectId
		// must exist and have a cook, since neither is null-checked.
		Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(mSelectId);
		Cook cook = probe.getCook();
		Recipe recipe = cook.getRecipe();
		Settings2 settings = MeatHelper.loadSettings(context);
		int highestTemp, lowestTemp;
		int markType = 0;
		boolean isRanged = false;
		if (recipe != null) {
			Step currentStep = recipe.getSteps().get(recipe.getCurrentStep());
			isRanged = true;
			// Type 1 uses the target as the upper bound, with 0 below and mark type 0. Other types
			// use the step's limits with mark type 2. The cast truncates, so limits of 225.7 and
			// 200.2 become 225 and 200.
			if (currentStep.getType() == 1) {
				markType = 0;
				highestTemp = (int) currentStep.getTargetTemp();
				lowestTemp = 0;
			} else {
				markType = 2;
				highestTemp = (int) currentStep.getUpperLimit();
				lowestTemp = (int) currentStep.getLowerLimit();
			}
		} else {
			highestTemp = 0;
			lowestTemp = 0;
		}
		// getSamples() is null until Probe.addSample stores a valid reading or setSamples runs.
		mivGraph.setImageBitmap(mGraphView.render(settings.isUseCelsius(), probe.getSamples(),
				lowestTemp, highestTemp, mWindowWidth, mWindowHeight, markType, isRanged));
	}

	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		this.addViewToContainer(View.inflate(context, R.layout.fragment_graph, null));
		mSelectId = getArguments().getInt(EXTRA_ID);
		mivGraph = (ImageView) this.getView(R.id.ivGraph);
		mGraphView = new TemperatureChart();
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) getActivity().
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
				getMetrics(display);
		mWindowWidth = display.widthPixels;
		mWindowHeight = display.heightPixels / 2;
	}

	@SuppressWarnings("unused")
	private void test() {
		mTestList = new ArrayList<Sample>();
		Sample sample = new Sample();
		sample.setTime(new Date());
		int temperature = new Random().nextInt(100);
		sample.setTemperature(temperature);
		mTestList.add(sample);
		mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	private void showControlPanel() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showControlPanel();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		LogUtils.debug(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onConnectionStateChange() {

		return false;
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDataChange() {
		// Skips the render while context is unset. initValues also depends on initView having run.
		if (context != null) {
			initValues();
		}
	}
}
