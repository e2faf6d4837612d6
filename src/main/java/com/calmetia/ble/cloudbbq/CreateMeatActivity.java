/*
 * Builds a user recipe from a name and either one maximum temperature or a high/low range, with
 * plus and minus buttons stepping each value by one. Two check boxes act as a mutually exclusive
 * mode switch that sets mSelectKey and shows or hides the low-temperature row through
 * updateShowEdit. On save, saveValue parses and checks the fields, persists the recipe through
 * MeatHelper and returns it, and onClick sends it back as JSON with RESULT_OK. Invalid input shows
 * no message; saving just does nothing.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class CreateMeatActivity extends MyBaseActivity implements View.OnClickListener {
	private final static String TAG = CreateMeatActivity.class.getName();
	private final static boolean D = true;

	public final static int SELECT_KEY_TEMP = 0;
	public final static int SELECT_KEY_RANGE = 1;
	/**
	 * Result extra key carrying the saved recipe as JSON.
	 */
	public final static String RETURN_DATA_ADD_MODEL = "RETURN_DATA_ADD_MODEL";
	public static final int REQUEST_ENABLE_BT = 1;

	private final static int TIMER_FIRE = 2;

	private final static int LIMIT_SECOND = 3;

	private ImageView mivCancel;
	private EditText medtName;
	private EditText medtHighestTemp;
	private ImageView mivHighestDecrease;
	private ImageView mivHighestIncrease;
	private LinearLayout mllLowest;
	private EditText medtLowestTemp;
	private ImageView mivLowestDecrease;
	private ImageView mivLowestIncrease;
	private TextView mtvDelete;
	private TextView mtvSave;

	private CheckBox cbMax;
	private CheckBox cbRange;

	/**
	 * Starts at 0, which equals SELECT_KEY_TEMP, so the screen opens in single-temperature mode;
	 * only the check boxes change it afterwards.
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
	 * Removes every degree sign and parses the rest, so "180°" gives 180. Empty or other
	 * non-numeric text throws NumberFormatException, which both callers catch.
	 */
	private int getTextRealValue(TextView tvObj) {
		String text = tvObj.getText().toString();
		text = text.replace("°", "");
		return Integer.parseInt(text);
	}

	/**
	 * Steps the field by one, so "75°" becomes 76 on increase. The value is written back without a
	 * degree sign. Unparsable text leaves the field unchanged.
	 */
	private void modifyValue(EditText etObj, boolean add) {
		Settings2 setting = MeatHelper.loadSettings(context);
		int temperature;
		try {
			temperature = getTextRealValue(etObj);
		} catch (NumberFormatException e) {
			return;
		}
		if (add) {
			temperature++;
		} else {
			temperature--;
		}
		etObj.setText("" + temperature);
	}

	/**
	 * Returns null, storing nothing and showing no marker, when the name is empty, a field that is
	 * read is empty or not a number, or in range mode when high is not strictly above low.
	 */
	private Recipe saveValue() {
		Settings2 setting = MeatHelper.loadSettings(context);
		Recipe target = new Recipe();

		String name = medtName.getText().toString().trim();
		// The fields are parsed before the name check; the hidden low field only in range mode.
		int temperatureHigh;
		int temperatureLow;
		try {
			temperatureHigh = getTextRealValue(medtHighestTemp);
			temperatureLow = mSelectKey == SELECT_KEY_RANGE ? getTextRealValue(medtLowestTemp) : 0;
		} catch (NumberFormatException e) {
			return null;
		}

		if (TextUtils.isEmpty(name)) {
			return null;
		}
		target.setBuiltIn(false);
		target.setName(name);
		ArrayList<Step> steps = new ArrayList<Step>();
		Step step = new Step();

		// Type 1 is used for the single-target step and type 2 for the range step. The low value,
		// read as 0 in this mode, is not used.
		if (mSelectKey == SELECT_KEY_TEMP) {
			step.setType(1);
			// Displayed values are converted to Celsius using the unit setting.
			step.setTargetTemp(
					TempUtils.toCelsius(setting.isUseCelsius(), temperatureHigh));
		} else {
			// Rejects equal values as well: high 160 with low 160 returns null, as does high 150
			// with low 170.
			if (temperatureHigh <= temperatureLow) {
				return null;
			}

			step.setType(2);
			step.setUpperLimit(
					TempUtils.toCelsius(setting.isUseCelsius(), temperatureHigh));
			step.setLowerLimit(
					TempUtils.toCelsius(setting.isUseCelsius(), temperatureLow));
		}
		// Every saved recipe gets exactly one step, with index 6.
		step.setIndex(6);
		steps.add(step);

		target.setSteps(steps);
		// The id is taken and the recipe stored before returning, so it is kept in MeatHelper's
		// store regardless of what the caller does with the result.
		target.setId(MeatHelper.nextId(context));
		MeatHelper.addItem(context, target);
		return target;
	}


	@Override
	protected void initListeners() {
		mivCancel.setOnClickListener(this);
		mivHighestDecrease.setOnClickListener(this);
		mivHighestIncrease.setOnClickListener(this);
		mivLowestDecrease.setOnClickListener(this);
		mivLowestIncrease.setOnClickListener(this);
		mtvDelete.setOnClickListener(this);
		mtvSave.setOnClickListener(this);

		cbMax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isPressed filters out changes not made by touch, including the setChecked call
				// the other box's listener makes on this one. This keeps the two listeners from
				// bouncing back and forth.
				if (!buttonView.isPressed()) {
					return;
				}
				// Keeps the boxes opposite: unchecking cbMax by touch checks cbRange and switches
				// to range mode.
				cbRange.setChecked(!isChecked);
				mSelectKey = isChecked ? SELECT_KEY_TEMP : SELECT_KEY_RANGE;
				updateShowEdit();
			}
		});

		cbRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!buttonView.isPressed()) {
					return;
				}
				// Mirror of the cbMax handler. Checking cbRange clears cbMax and selects range
				// mode; unchecking it returns to single-temperature mode.
				cbMax.setChecked(!isChecked);
				mSelectKey = isChecked ? SELECT_KEY_RANGE : SELECT_KEY_TEMP;
				updateShowEdit();
			}
		});
	}

	/**
	 * Applies the initial mode to the low-temperature row, so mllLowest must already be bound in
	 * initView.
	 */
	@Override
	protected void initValues() {
		if (D) LogUtils.debug(TAG, "initValues");
		Settings2 setting = MeatHelper.loadSettings(context);
		String unit = TempUtils.getUnitSymbol(context, setting.isUseCelsius());

		updateShowEdit();
	}

	@Override
	protected void initView() {
		View container = View.inflate(context, R.layout.activity_meat_create, null);
		addViewToContainer(container);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSelectKey = SELECT_KEY_TEMP;
		}
		mivCancel = (ImageView) getView(R.id.ivCancel);
		medtName = (EditText) getView(R.id.edtName);
		medtHighestTemp = (EditText) getView(R.id.edtHighestTemp);
		mivHighestDecrease = (ImageView) getView(R.id.ivHighestDecrease);
		mivHighestIncrease = (ImageView) getView(R.id.ivHighestIncrease);
		mllLowest = (LinearLayout) getView(R.id.llLowest);
		medtLowestTemp = (EditText) getView(R.id.edtLowestTemp);
		mivLowestDecrease = (ImageView) getView(R.id.ivLowestDecrease);
		mivLowestIncrease = (ImageView) getView(R.id.ivLowestIncrease);
		mtvDelete = (TextView) getView(R.id.tvDelete);
		mtvSave = (TextView) getView(R.id.tvSave);
		cbMax = (CheckBox) getView(R.id.cbMax);
		cbRange = (CheckBox) getView(R.id.cbRange);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancel and Delete both just finish without a result, so the caller receives RESULT_CANCELED.
	 * Save stays on screen when saveValue returns null. The four step buttons each adjust either
	 * the high or the low field.
	 */
	@Override
	public void onClick(View control) {
		if (control == mivCancel || control == mtvDelete) {
			finish();
		} else if (control == mtvSave) {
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
		} else if (control == mivHighestDecrease) {
			modifyValue(medtHighestTemp, false);
		} else if (control == mivHighestIncrease) {
			modifyValue(medtHighestTemp, true);
		} else if (control == mivLowestDecrease) {
			modifyValue(medtLowestTemp, false);
		} else if (control == mivLowestIncrease) {
			modifyValue(medtLowestTemp, true);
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

	/**
	 * INVISIBLE rather than GONE keeps the low row's space, so the layout does not shift when the
	 * mode changes. Any mode other than SELECT_KEY_TEMP shows the row.
	 */
	void updateShowEdit() {
		if (mSelectKey == SELECT_KEY_TEMP) {
			mllLowest.setVisibility(View.INVISIBLE);
		} else {
			mllLowest.setVisibility(View.VISIBLE);
		}
	}
}
