/*
 * Lets the user adjust the target temperatures of a recipe's steps, with the recipe passed in as
 * JSON through the launch intent and five tabs for steps 0 to 4. Choosing a tab makes that step
 * the recipe's current step and loads its target into the edit field when the step has type 1. The
 * minus and plus buttons and Reset all write the field back through saveValue into mSelectModel,
 * then redraw the five tab values. Save sends the edited recipe back as JSON with RESULT_OK, and
 * Cancel finishes without setting a result. initValues reads mSelectModel, which initView fills
 * from the intent, so initView has to run first.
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
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

/**
 * Special cook edit activity
 */
public class EditMeatSpecialActivity extends MyBaseActivity implements
        View.OnClickListener {
    private final static String TAG = EditMeatSpecialActivity.class.getName();
    /**
     * When true, each lifecycle callback writes a debug log line.
     */
    private final static boolean D = true;

    // Intent extras
    public static final String EXTRA_SELECT_MODEL = "EXTRA_SELECT_MODEL";
    /**
     * Result extras: RETURN_DATA_MODEL carries the edited recipe as JSON, and RETURN_DATA_ACTION
     * carries one of the action codes below.
     */
    public static final String RETURN_DATA_MODEL = "RETURN_DATA_MODEL";
    public static final String RETURN_DATA_ACTION = "RETURN_DATA_ACTION";

    /**
     * Values for RETURN_DATA_ACTION; onClick here sends ACTION_SAVE.
     */
    public final static int ACTION_SAVE = 0;
    public final static int ACTION_DELETE = 1;

    // Request identifiers
    public static final int REQUEST_ENABLE_BT = 1;

    private ImageView mivCancel;
    private TextView mtvTitle;
    private EditText medtHighestTemp;
    private ImageView mivHighestDecrease;
    private ImageView mivHighestIncrease;
    private TextView mtvReset;
    private TextView mtvSave;

    private TextView tvValue0;
    private TextView tvValue1;
    private TextView tvValue2;
    private TextView tvValue3;
    private TextView tvValue4;
    private LinearLayout llType0;
    private LinearLayout llType1;
    private LinearLayout llType2;
    private LinearLayout llType3;
    private LinearLayout llType4;

    /**
     * Recipe being edited, decoded in initView. Every edit changes this object in place, and Save
     * serializes this same object. It stays null when the intent has no extras.
     */
    private Recipe mSelectModel;

    /**
     * Every message falls to the default case, so a message is only logged.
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
     * Passing -1 for arg1 or arg2, or null for obj, leaves that field unset, so it keeps the zero
     * or null of the message taken from Message.obtain.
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

    /**
     * Removes the degree sign before parsing, so "165°" gives 165. Empty or other non-numeric text
     * throws NumberFormatException, which callers catch.
     */
    private int getTextRealValue(TextView tv) {
        return Integer.parseInt(tv.getText().toString().replace("°", ""));
    }

    /**
     * Steps the value by one unit of the user's display scale (74 becomes 75 on increase), then
     * stores it through saveValue and redraws the tabs. If the field does not hold a number,
     * nothing changes.
     */
    private void modifyValue(EditText et, boolean increase) {
        MeatHelper.loadSettings(context);

        int value;
        try {
            value = getTextRealValue(et);
        } catch (NumberFormatException e) {
            return;
        }
        if (increase) {
            ++value;
        } else {
            --value;
        }
        et.setText("" + value);
        saveValue();
        refreshValue();
    }

    /**
     * Needs at least five steps, since indices 0 to 4 are read directly. Each stored target is
     * converted to the user's chosen unit for display.
     */
    private void refreshValue() {
        ArrayList<Step> steps = mSelectModel.getSteps();

        Settings2 settings = MeatHelper.loadSettings(context);
        tvValue0.setText("" + TempUtils.toDisplayTemperature(
                settings.isUseCelsius(), steps.get(0).getTargetTemp()));
        tvValue1.setText("" + TempUtils.toDisplayTemperature(
                settings.isUseCelsius(), steps.get(1).getTargetTemp()));
        tvValue2.setText("" + TempUtils.toDisplayTemperature(
                settings.isUseCelsius(), steps.get(2).getTargetTemp()));
        tvValue3.setText("" + TempUtils.toDisplayTemperature(
                settings.isUseCelsius(), steps.get(3).getTargetTemp()));
        tvValue4.setText("" + TempUtils.toDisplayTemperature(
                settings.isUseCelsius(), steps.get(4).getTargetTemp()));
    }

    /**
     * The edit field is written back only when the current step has type 1, and steps of other
     * types are left untouched. The displayed value is converted to Celsius before it is stored.
     * This changes mSelectModel itself and returns that same object, or null, storing nothing,
     * when the field of a type 1 step is empty or not a number.
     */
    private Recipe saveValue() {
        Settings2 settings = MeatHelper.loadSettings(context);
        Recipe recipe = mSelectModel;

        // The step written is the one last chosen through selectType.
        Step step = recipe.getSteps().get(recipe.getCurrentStep());
        if (step.getType() == 1) {
            try {
                step.setTargetTemp(TempUtils.toCelsius(settings.isUseCelsius(),
                        getTextRealValue(medtHighestTemp)));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return recipe;
    }

    /**
     * Clears the highlight from all five tabs and then marks only the chosen one. type is used as
     * a list index, so it must be a valid step index.
     */
    private void selectType(int type) {
        llType0.setBackgroundResource(R.drawable.background_back_meat_type);
        llType1.setBackgroundResource(R.drawable.background_back_meat_type);
        llType2.setBackgroundResource(R.drawable.background_back_meat_type);
        llType3.setBackgroundResource(R.drawable.background_back_meat_type);
        llType4.setBackgroundResource(R.drawable.background_back_meat_type);

        Step step = mSelectModel.getSteps().get(type);

        if (type == 0) {
            llType0.setBackgroundResource(R.drawable.background_back_meat_type_select);
        } else if(type == 1) {
            llType1.setBackgroundResource(R.drawable.background_back_meat_type_select);
        } else if(type == 2) {
            llType2.setBackgroundResource(R.drawable.background_back_meat_type_select);
        } else if(type == 3) {
            llType3.setBackgroundResource(R.drawable.background_back_meat_type_select);
        } else if(type == 4) {
            llType4.setBackgroundResource(R.drawable.background_back_meat_type_select);
        }

        // The current step is set before the field is loaded, so a later saveValue writes into
        // this step and not the previous one.
        mSelectModel.setCurrentStep(type);
        setValueBySubItem(step);
        refreshValue();
    }

    /**
     * For a step that is not type 1, the field is left unchanged and keeps the text of the earlier
     * step.
     */
    private void setValueBySubItem(Step step) {
        Settings2 settings = MeatHelper.loadSettings(context);

        if (step.getType() == 1) {
            // Desired
            medtHighestTemp.setText("" + TempUtils.toDisplayTemperature(
                    settings.isUseCelsius(), step.getTargetTemp()));
        }
    }

    @Override
    protected void initView() {
        View child = View.inflate(context, R.layout.activity_meat_edit_special,
                null);
        addViewToContainer(child);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String modelStr = bundle.getString(EXTRA_SELECT_MODEL);
            mSelectModel = JsonUtils.fromJson(modelStr, Recipe.class);
        }

        mivCancel = (ImageView) getView(R.id.ivCancel);
        mtvTitle = (TextView) getView(R.id.tvTitle);
        medtHighestTemp = (EditText) getView(R.id.edtHighestTemp);
        mivHighestDecrease = (ImageView) getView(R.id.ivHighestDecrease);
        mivHighestIncrease = (ImageView) getView(R.id.ivHighestIncrease);
        mtvReset = (TextView) getView(R.id.tvReset);
        mtvSave = (TextView) getView(R.id.tvSave);

        tvValue0= (TextView) getView(R.id.tvValue0);
        tvValue1= (TextView) getView(R.id.tvValue1);
        tvValue2= (TextView) getView(R.id.tvValue2);
        tvValue3= (TextView) getView(R.id.tvValue3);
        tvValue4= (TextView) getView(R.id.tvValue4);

        llType0 = (LinearLayout) getView(R.id.llType0);
        llType1 = (LinearLayout) getView(R.id.llType1);
        llType2 = (LinearLayout) getView(R.id.llType2);
        llType3 = (LinearLayout) getView(R.id.llType3);
        llType4 = (LinearLayout) getView(R.id.llType4);
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");

        String name = MeatHelper.getItemName(context, mSelectModel);

        this.mtvTitle.setText(name);

        // Reopens on the step the recipe had as current when it was passed in.
        selectType(mSelectModel.getCurrentStep());

        // Reset is offered only for built-in recipes.
        if (mSelectModel.isBuiltIn()) {
            mtvReset.setVisibility(View.VISIBLE);
        } else {
            mtvReset.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        mivCancel.setOnClickListener(this);

        mivHighestDecrease.setOnClickListener(this);
        mivHighestIncrease.setOnClickListener(this);
        mtvReset.setOnClickListener(this);
        mtvSave.setOnClickListener(this);

        llType0.setOnClickListener(this);
        llType1.setOnClickListener(this);
        llType2.setOnClickListener(this);
        llType3.setOnClickListener(this);
        llType4.setOnClickListener(this);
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
        // Cancel skips setResult, so the caller gets the Activity default result, RESULT_CANCELED,
        // with no data.
        if (v == mivCancel || v == mtvSave) {
            Intent intent = null;

            if (v == mtvSave) {
                Recipe model = saveValue();
                // A non-numeric field keeps the screen open and returns nothing.
                if (model == null) {
                    return;
                }

                intent = new Intent();
                Bundle b = new Bundle();
                b.putString(RETURN_DATA_MODEL, JsonUtils.toJson(model));
                b.putInt(RETURN_DATA_ACTION, ACTION_SAVE);
                intent.putExtras(b);

                setResult(RESULT_OK, intent);
            }

            finish();
        } else if (v == mivHighestDecrease) {
            modifyValue(medtHighestTemp, false);
        } else if (v == mivHighestIncrease) {
            modifyValue(medtHighestTemp, true);
        } else if (v == mtvReset) {
            // createStage gives the default stage for this recipe id and current step. Its target
            // goes into the field, and saveValue then copies it into mSelectModel, and both steps
            // act only on type 1.
            Step stage = MeatHelper.createStage(mSelectModel.getId(), mSelectModel.getCurrentStep());
            setValueBySubItem(stage);
            saveValue();
            refreshValue();
        } else if (v == llType0) {
            selectType(0);
        } else if (v == llType1) {
            selectType(1);
        } else if (v == llType2) {
            selectType(2);
        } else if (v == llType3) {
            selectType(3);
        } else if (v == llType4) {
            selectType(4);
        }
    }
}
