/*
 * Collects a name plus either one target temperature or a high/low range, validates the input,
 * stores it as a new user recipe and returns it to the caller as JSON. The mode comes from the
 * launching intent and decides which input group initValues shows and which branch saveValue
 * takes. saveValue first resets every error marker, then shows the ones for the first failed
 * check. onClick finishes with RESULT_OK only when saveValue returns a recipe. The recipe is
 * persisted through MeatHelper inside saveValue, before the result is handed back.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

public class AddMeatActivity extends MyBaseActivity implements View.OnClickListener {
	private final static String TAG = AddMeatActivity.class.getName();
	private final static boolean D = true;
	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Extra key under which the saved recipe's JSON is returned to the caller.
	 */
	public static final String RETURN_DATA_ADD_MODEL = "RETURN_DATA_ADD_MODEL";

	public final static int SELECT_KEY_TEMP = 0;
	public final static int SELECT_KEY_RANGE = 1;

	/**
	 * Intent extra set by the caller. SELECT_KEY_TEMP selects a single target, and any other value
	 * falls into the range branches of initValues and saveValue.
	 */
	public final static String EXTRA_SELECT_KEY = "INTENT_DATA_KEY";
	private final static int TIMER_FIRE = 2;

	private final static int LIMIT_SECOND = 3;

	private ImageView mivCancel;
	private ImageView mivSave;
	private EditText medtName;
	private ImageView mivNameWrong;
	private RelativeLayout mrlSub0;
	private TextView mtvTempUnit;
	private EditText medtTemp;
	private ImageView mivTempWrong;
	private LinearLayout mllSub1;
	private TextView mtvHighestUnit;
	private EditText medtHighest;
	private ImageView mivHighestWrong;
	private TextView mtvLowUnit;
	private EditText medtLow;
	private ImageView mivLowWrong;
	private TextView mtvWrong1;
	private TextView mtvWrong2;

	/**
	 * Defaults to 0, which is SELECT_KEY_TEMP, when the intent carries no extras or no
	 * EXTRA_SELECT_KEY.
	 */
	private int mSelectKey;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (D) Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			default:
				break;
			}
		}
	};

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
			if (D) Log.e(TAG, "handler is null, can't send message");
		}
	}

	private void changeFragment(int current) {
	}

	/**
	 * Returns the stored recipe, or null after showing error markers. Checks run in order: the
	 * name; then in temp mode the target field; in range mode both fields empty, high empty, low
	 * empty, then high strictly above low. Only the first failure is reported, and nothing is
	 * stored on any failure.
	 */
	private Recipe saveValue() {
		Settings2 setting = MeatHelper.loadSettings(context);
		Recipe target = new Recipe();

		String name = medtName.getText().toString().trim();
		String temp = medtTemp.getText().toString().trim();
		String highest = medtHighest.getText().toString().trim();
		String low = medtLow.getText().toString().trim();

		// Markers from an earlier attempt are cleared first so only the current failure shows. The
		// icons go INVISIBLE to keep their layout space, while the text rows go GONE.
		mtvWrong1.setVisibility(View.GONE);
		mtvWrong2.setVisibility(View.GONE);
		mivHighestWrong.setVisibility(View.INVISIBLE);
		mivLowWrong.setVisibility(View.INVISIBLE);
		mivNameWrong.setVisibility(View.INVISIBLE);
		mivTempWrong.setVisibility(View.INVISIBLE);

		if (!TextUtils.isEmpty(name)) {
			target.setBuiltIn(false);
			target.setName(name);
			ArrayList<Step> steps = new ArrayList<Step>();
			Step step = new Step();

			if (mSelectKey == SELECT_KEY_TEMP) {
				if (TextUtils.isEmpty(temp)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivTempWrong.setVisibility(View.VISIBLE);
					return null;
				}
				int temperature = Integer.parseInt(temp);
				// Type 1 is used for the single-target step and type 2 for the range step below.
				step.setType(1);
				// Input is entered in the unit chosen in settings and stored in Celsius, so both
				// the display and storage depend on isUseCelsius.
				step.setTargetTemp(TempUtils.toCelsius(setting.isUseCelsius(), temperature));
			} else {
				// Both-empty is tested first so both icons light up together; each single-empty
				// case marks only its own field.
				if (TextUtils.isEmpty(highest) && TextUtils.isEmpty(low)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				} else if (TextUtils.isEmpty(highest)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					return null;
				} else if (TextUtils.isEmpty(low)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				}

				int temperatureHigh = Integer.parseInt(highest);
				int temperatureLow = Integer.parseInt(low);
				// Equal values are rejected too: high 150 with low 150, or high 140 with low 160,
				// shows tvWrong2 and marks both fields.
				if (temperatureHigh <= temperatureLow) {
					mtvWrong2.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				}

				step.setType(2);
				step.setUpperLimit(TempUtils.toCelsius(setting.isUseCelsius(), temperatureHigh));
				step.setLowerLimit(TempUtils.toCelsius(setting.isUseCelsius(), temperatureLow));
			}
			// The recipe holds exactly this one step, with index 6, in both modes.
			step.setIndex(6);
			steps.add(step);

			target.setSteps(steps);
			// A fresh id is taken from MeatHelper and the recipe is added to storage here, so it
			// is kept even though the caller only gets it through the result.
			target.setId(MeatHelper.nextId(context));
			MeatHelper.addItem(context, target);
			return target;
		} else {
			mtvWrong1.setVisibility(View.VISIBLE);
			mivNameWrong.setVisibility(View.VISIBLE);
			return null;
		}
	}

	@Override
	protected void initListeners() {
		mivCancel.setOnClickListener(this);
		mivSave.setOnClickListener(this);
	}

	/**
	 * Needs the views bound in initView and mSelectKey read there. Shows the single-temperature
	 * group for SELECT_KEY_TEMP and the high/low group otherwise.
	 */
	@Override
	protected void initValues() {
		if (D) LogUtils.debug(TAG, "initValues");
		// All three unit labels show the same symbol, based on the current unit setting.
		Settings2 setting = MeatHelper.loadSettings(context);
		String unit = TempUtils.getUnitSymbol(context, setting.isUseCelsius());
		mtvTempUnit.setText(unit);
		mtvHighestUnit.setText(unit);
		mtvLowUnit.setText(unit);

		if (mSelectKey == SELECT_KEY_TEMP) {
			mrlSub0.setVisibility(View.VISIBLE);
			mllSub1.setVisibility(View.GONE);
		} else {
			mrlSub0.setVisibility(View.GONE);
			mllSub1.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initView() {
		View container = View.inflate(context, R.layout.activity_add_meat, null);
		addViewToContainer(container);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSelectKey = extras.getInt(EXTRA_SELECT_KEY);
		}
		mivCancel = (ImageView) getView(R.id.ivCancel);
		mivSave = (ImageView) getView(R.id.ivSave);
		medtName = (EditText) getView(R.id.edtName);
		mivNameWrong = (ImageView) getView(R.id.ivNameWrong);
		mrlSub0 = (RelativeLayout) getView(R.id.rlSub0);
		mtvTempUnit = (TextView) getView(R.id.tvTempUnit);
		medtTemp = (EditText) getView(R.id.edtTemp);
		mivTempWrong = (ImageView) getView(R.id.ivTempWrong);
		mllSub1 = (LinearLayout) getView(R.id.llSub1);
		mtvHighestUnit = (TextView) getView(R.id.tvHighestUnit);
		medtHighest = (EditText) getView(R.id.edtHighest);
		mivHighestWrong = (ImageView) getView(R.id.ivHighestWrong);
		mtvLowUnit = (TextView) getView(R.id.tvLowUnit);
		medtLow = (EditText) getView(R.id.edtLow);
		mivLowWrong = (ImageView) getView(R.id.ivLowWrong);
		mtvWrong1 = (TextView) getView(R.id.tvWrong1);
		mtvWrong2 = (TextView) getView(R.id.tvWrong2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancel finishes without setResult, so the caller sees RESULT_CANCELED and no data. Save
	 * stays on screen when validation fails so the markers can be seen. On success the recipe is
	 * sent back as JSON under RETURN_DATA_ADD_MODEL.
	 */
	@Override
	public void onClick(View control) {
		if (control == mivCancel) {
			finish();
		} else if (control == mivSave) {
			Recipe result = saveValue();
			if (result == null) {
				return;
			}
			Intent in = new Intent();
			Bundle extras = new Bundle();
			extras.putString(RETURN_DATA_ADD_MODEL, JsonUtils.toJson(result));
			in.putExtras(extras);
			setResult(RESULT_OK, in);
			finish();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) LogUtils.debug(TAG, "onCreate");
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (D) LogUtils.debug(TAG, "onDestroy()");
	}

	@Override public void onResume() {
		if (D) LogUtils.debug(TAG, "onResume");
		super.onResume();
	}
}
