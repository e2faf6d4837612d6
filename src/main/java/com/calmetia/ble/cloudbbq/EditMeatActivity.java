/*
 * Lets the user edit the temperature of the current step of one recipe, which arrives as a JSON
 * string in the launching intent, and hands the result back to the caller. initView parses the
 * recipe and binds the views, initValues fills the title and fields from the step, and onClick
 * routes each button. A step of type 1 shows a single target field; any other type shows both an
 * upper and a lower field. Save writes the fields into the step and returns the recipe as JSON
 * with ACTION_SAVE; Delete returns it with ACTION_DELETE and also removes it through MeatHelper.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

public class EditMeatActivity extends MyBaseActivity implements View.OnClickListener {

	private static final String TAG = EditMeatActivity.class.getName();

	/**
	 * Gates every debug log call in this class; setting it to false silences them.
	 */
	private static final boolean D = true;

	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Keys of the result bundle given to setResult: the action code goes under RETURN_DATA_ACTION
	 * and the recipe JSON under RETURN_DATA_MODEL.
	 */
	public static final String RETURN_DATA_ACTION = "RETURN_DATA_ACTION";
	public static final String RETURN_DATA_MODEL = "RETURN_DATA_MODEL";

	/**
	 * Action codes stored under RETURN_DATA_ACTION so the caller can tell a save from a delete.
	 */
	public static final int ACTION_SAVE = 0;
	public static final int ACTION_DELETE = 1;

	/**
	 * Intent extra that carries the recipe to edit as a JSON string; initView parses it with
	 * JsonUtils into mSelectModel.
	 */
	public static final String EXTRA_SELECT_MODEL = "EXTRA_SELECT_MODEL";

	private ImageView mivCancel;
	private ImageView mivHighestDecrease;
	private ImageView mivHighestIncrease;
	private ImageView mivLowestDecrease;
	private ImageView mivLowestIncrease;
	private TextView mtvReset;
	private TextView mtvDelete;
	private TextView mtvSave;
	/**
	 * Recipe under edit; saveValue changes its current step in place, and this same object is what
	 * Save and Delete serialize into the result.
	 */
	private Recipe mSelectModel;
	private TextView mtvTitle;
	/**
	 * Holds the target temperature for a type 1 step and the upper limit for any other type, in
	 * the display unit.
	 */
	private EditText medtHighestTemp;
	private LinearLayout mllLowest;
	private EditText medtLowestTemp;

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			switch(msg.what){
			default:
				break;
			}
		}
		
	};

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
		} else {
			Log.e(TAG, "handler is null, can't send message");
		}
	}

	/**
	 * Parses a field after removing any degree sign, e.g. "225°" gives 225; empty or non-numeric
	 * text, including surrounding spaces, throws NumberFormatException, which every caller
	 * catches.
	 */
	private int getTextRealValue(TextView txt) {
		return Integer.parseInt(txt.getText().toString().replace("°", ""));
	}

	/**
	 * Steps the shown value by one display unit, e.g. "165" becomes "166"; text that does not
	 * parse leaves the field as it is, and the value is not clamped here.
	 */
	private void modifyValue(EditText txt, boolean isIncrease) {
		MeatHelper.loadSettings(context);

		int curTemp;
		try {
			curTemp = getTextRealValue(txt);
		} catch (NumberFormatException e) {
			return;
		}
		if (isIncrease) {
			curTemp+=1;
		} else {
			curTemp-=1;
		}

		txt.setText("" + curTemp);
	}

	/**
	 * Writes the edited values into the current step of mSelectModel in place and returns that
	 * same object. It returns null, after a toast, when the range is invalid, and without one when
	 * a field is empty or not a number.
	 */
	private Recipe saveValue() {
		Settings2 settings = MeatHelper.loadSettings(context);
		
		Recipe curMeatModel = mSelectModel;
		// The recipe's current step index picks the step to edit, the same step initValues
		// displayed.
		Step step = curMeatModel.getSteps().get(curMeatModel.getCurrentStep());
		
		try {
			// A type 1 step has one target temperature, read from the upper field since the lower
			// row is hidden for it.
			if (step.getType() == 1) {
				step.setTargetTemp(TempUtils.toCelsius(settings.isUseCelsius(), getTextRealValue(medtHighestTemp)));
			} else {
				// Both limits are converted with the unit setting and cut to int before the
				// comparison, so values that end up equal, such as 150 and 150, are rejected.
				int upperLimit = (int) TempUtils.toCelsius(settings.isUseCelsius(), getTextRealValue(medtHighestTemp));
				int lowerLimit = (int) TempUtils.toCelsius(settings.isUseCelsius(), getTextRealValue(medtLowestTemp));
				if (upperLimit <= lowerLimit) {
					ToastUtils.getInstance().showResource(context, R.string.lower_high);
					return null;
				}
				// The setters run only after both fields parsed and the check passed, so any
				// failure leaves the step unchanged.
				step.setUpperLimit(upperLimit);
				step.setLowerLimit(lowerLimit);
			}
		} catch (NumberFormatException e) {
			// An empty or malformed field aborts the save without a toast and keeps the screen
			// open.
			return null;
		}

		return curMeatModel;
	}

	/**
	 * Shows a step in the fields, converting its stored values with TempUtils.toDisplayTemperature
	 * for the unit setting, and shows the lower row only for types other than 1.
	 */
	private void setValueBySubItem(Step step) {
		Settings2 settings = MeatHelper.loadSettings(context);

		if (step.getType() == 1) {
			mllLowest.setVisibility(View.GONE);

			medtHighestTemp.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp()) + "");
		} else {
			mllLowest.setVisibility(View.VISIBLE);

			medtHighestTemp.setText("" + TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit()));
			medtLowestTemp.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit()) + "");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(D)LogUtils.debug(TAG, "onCreate");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(D)LogUtils.debug(TAG, "onDestroy()");
	}

	@Override
	protected void initView() {
		addViewToContainer( View.inflate(context, R.layout.activity_meat_edit, null) );

		Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	mSelectModel = JsonUtils.fromJson(bundle.getString(EXTRA_SELECT_MODEL), Recipe.class);
	    }

	    mivCancel = (ImageView) getView(R.id.ivCancel);
	    mtvTitle = (TextView) getView(R.id.tvTitle);
	    medtHighestTemp = (EditText) getView(R.id.edtHighestTemp);
	    mivHighestDecrease = (ImageView) getView(R.id.ivHighestDecrease);
	    mivHighestIncrease = (ImageView) getView(R.id.ivHighestIncrease);
	    mllLowest = (LinearLayout) getView(R.id.llLowest);
	    medtLowestTemp = (EditText) getView(R.id.edtLowestTemp);
	    mivLowestDecrease = (ImageView) getView(R.id.ivLowestDecrease);
	    mivLowestIncrease = (ImageView) getView(R.id.ivLowestIncrease);
	    mtvReset = (TextView) getView(R.id.tvReset);
	    mtvDelete = (TextView) getView(R.id.tvDelete);
	    mtvSave = (TextView) getView(R.id.tvSave);

	}

	@Override
	protected void initListeners() {
		mivCancel.setOnClickListener(this);
		mivHighestDecrease.setOnClickListener(this);
		mivHighestIncrease.setOnClickListener(this);
		mivLowestDecrease.setOnClickListener(this);
		mivLowestIncrease.setOnClickListener(this);
		mtvReset.setOnClickListener(this);
		mtvDelete.setOnClickListener(this);
		mtvSave.setOnClickListener(this);
	}

	@Override
	protected void initValues() {
		if(D) LogUtils.debug(TAG, "initValues");
		
		String name = MeatHelper.getItemName(context, mSelectModel);
		Step step = mSelectModel.getSteps().get(mSelectModel.getCurrentStep());
		// The title joins the recipe name, the stage name of the current step and the localized
		// edit word, separated by spaces.
		mtvTitle.setText(name + " " + TempUtils.getStageName(context, step) + " " + getString(R.string.edit));

		setValueBySubItem(step);
		
		// Reset and Delete are never shown together. Built-in recipes can only be reset and
		// custom ones only deleted.
		if (mSelectModel.isBuiltIn()) {
			mtvReset.setVisibility(View.VISIBLE);
			mtvDelete.setVisibility(View.GONE);
		} else {
			mtvReset.setVisibility(View.GONE);
			mtvDelete.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(D) LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		// Cancel sets no result and falls through to finish, so the caller gets the default
		// cancelled result.
		if (v == mivCancel) {
			// cancel only closes the screen
		} else if (v == mtvSave) {
			Recipe savedRecipe;
			// A null result means the input was rejected; returning here keeps the screen open for
			// correction.
			if(null == (savedRecipe = saveValue())){
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
            bundle.putString(RETURN_DATA_MODEL, JsonUtils.toJson(savedRecipe));
            bundle.putInt(RETURN_DATA_ACTION, ACTION_SAVE);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
		} else if (v == mivHighestDecrease) {
			// Stepper buttons only change field text and return, so the screen stays open and
			// nothing reaches the recipe until Save.
			modifyValue(medtHighestTemp, false);
			return;
		} else if (v == mivHighestIncrease) {
			modifyValue(medtHighestTemp, true);
			return;
		} else if (v == mivLowestDecrease) {
			modifyValue(medtLowestTemp, false);
			return;
		} else if (v == mivLowestIncrease) {
			modifyValue(medtLowestTemp, true);
			return;
		} else if (v == mtvReset) {
			// Reset shows a fresh stage that MeatHelper builds for this recipe id and step index,
			// but only in the fields; the recipe changes only if Save follows.
			setValueBySubItem(MeatHelper.createStage(mSelectModel.getId(), mSelectModel.getCurrentStep()));
			return;
		} else if (v == mtvDelete) {
            Intent intent = new Intent();
			Bundle bundle = new Bundle();
            // Delete returns the recipe as it stands with ACTION_DELETE and then also removes it
            // through MeatHelper before the screen closes.
            bundle.putString(RETURN_DATA_MODEL, JsonUtils.toJson(mSelectModel));
            bundle.putInt(RETURN_DATA_ACTION, ACTION_DELETE);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            
			MeatHelper.removeItem(context, mSelectModel);
		} else {
			return;
		}
		// Reached only by Cancel, by Save with an accepted result and by Delete; every other
		// branch returned earlier.
		finish();
	}

	@Override
	public void onResume() {
		if(D) LogUtils.debug(TAG, "onResume");
		super.onResume();
	}
}
