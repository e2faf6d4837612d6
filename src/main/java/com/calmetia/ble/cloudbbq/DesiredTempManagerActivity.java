/*
 * Lets the user pick a target-temperature recipe for one probe from a grid, then either assign it
 * as that probe's preset or clear the preset. The probe index and the currently assigned recipe
 * arrive as intent extras, the recipe as JSON. initView reads them, initValues fills the grid from
 * MeatHelper and preselects that recipe, and initListeners wires the clicks. Adding or editing a
 * recipe opens another activity for a result. onActivityResult then patches the adapter's list in
 * place with the returned JSON recipe instead of reloading it.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.adapter.TemperatureSetGridAdapter;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.util.ArrayList;

public class DesiredTempManagerActivity extends MyBaseActivity implements View.OnClickListener {
    /**
     * Gates the debug logging in the lifecycle methods and onActivityResult; the log line in
     * initValues runs regardless.
     */
    private static final boolean D = true;
    /**
     * Both extras are read in initView; EXTRA_SELECT_MODEL is also the key under which the edit
     * activities receive the recipe JSON.
     */
    public static final String EXTRA_SELECT_MODEL = "EXTRA_SELECT_MODEL";
    public static final String EXTRA_SELECT_PROBE = "SELECT_PROBE";
    private static final int LIMIT_SECOND = 3;
    /**
     * onActivityResult switches on these request codes. Both add paths share 220 and both edit
     * paths share 221, so their results are parsed with the same keys.
     */
    public static final int REQUEST_ADD_MEAT = 220;
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_MODIFY_MEAT = 221;
    private static final int TIMER_FIRE = 2;
    private static final String TAG = DesiredTempManagerActivity.class.getName();

    /**
     * Kept as fields so the click handlers inside each popup can dismiss the window that contains
     * them; each show call replaces the previous instance.
     */
    PopupWindow mAddPopupWindow;
    PopupWindow mModifyPopupWindow;

    private ImageView mivBack;
    private ImageView mivEdit;
    private TextView mtvDesiredTitle;
    private GridView mgvList;
    private TextView mtvRemovePreset;
    private TextView mtvSetPreset;

    /**
     * Recipe decoded from EXTRA_SELECT_MODEL, and probe index from EXTRA_SELECT_PROBE; without
     * extras they stay null and 0.
     */
    private Recipe mSelectModel;
    private int mSelectProbe;

    private TemperatureSetGridAdapter mTemperatureSetGridAdapter;
    private View mListFootView;
    private View mActivityView;

    /**
     * Every message reaches the default branch, so handling amounts to the log line.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (what) {
                default:
                    return;
            }
        }
    };


    /**
     * Passing -1 for arg1 or arg2, or null for data, leaves that Message field at its obtained
     * default instead of writing it, so -1 itself can never be sent. Message.obtain takes a
     * message from the platform's recycled pool instead of allocating one.
     */
    private void SendMessage(int what, Object data, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (data != null) {
                msg.obj = data;
            }
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }


    /**
     * Delegates to the adapter, which owns the selection state shown in the grid.
     */
    private void initialSelect(Recipe model) {
        mTemperatureSetGridAdapter.initialItemSelect(model);
    }

    /**
     * Called from the step popup with the tapped row index as subItem.
     */
    private void selectSubItem(Recipe model, int subItem) {
        mTemperatureSetGridAdapter.setSelectSubItem(model, subItem);
    }

    /**
     * Reloads the full list from MeatHelper, unlike onActivityResult, which edits the adapter's
     * current list.
     */
    private void updateList() {
        ArrayList<Recipe> models = MeatHelper.getItems(context);
        mTemperatureSetGridAdapter.setList(models);
        mTemperatureSetGridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivEdit.setOnClickListener(this);
        mtvRemovePreset.setOnClickListener(this);
        mtvSetPreset.setOnClickListener(this);
        mListFootView.setOnClickListener(this);
        // Positions below getSize are recipes; any later position is taken as the trailing add
        // tile and opens the create screen. For example, with 4 recipes, position 4 launches
        // CreateMeatActivity.
        mgvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mTemperatureSetGridAdapter.getSize()) {
                    // Selection changes only in the adapter; notifyDataSetChanged redraws the grid
                    // so the highlight moves.
                    mTemperatureSetGridAdapter.setSelectItem(position);
                    mTemperatureSetGridAdapter.notifyDataSetChanged();
                } else {
                    showCreateMeatActivity();
                }
            }
        });
    }

    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
        ArrayList<Recipe> list = MeatHelper.getItems(context);
        mTemperatureSetGridAdapter = new TemperatureSetGridAdapter(context, list);
        mgvList.setAdapter(mTemperatureSetGridAdapter);

        // mSelectProbe is zero-based, so probe index 0 appears as 1 in the title, in parentheses
        // after the probe string.
        mtvDesiredTitle.setText("(" + getString(R.string.probe) + " " + (mSelectProbe + 1) + ")");

        // Preselects the recipe passed in by the caller; with no extras this is null.
        initialSelect(mSelectModel);
    }

    @Override
    protected void initView() {
        mActivityView = View.inflate(context, R.layout.activity_desired_temp, null);
        addViewToContainer(mActivityView);

        // getInt returns 0 when the probe key is missing, so a caller that omits it addresses the
        // first probe.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectProbe = extras.getInt(EXTRA_SELECT_PROBE);
            String selectModelStr = extras.getString(EXTRA_SELECT_MODEL);
            mSelectModel = JsonUtils.fromJson(selectModelStr, Recipe.class);
        }

        mivBack = (ImageView) getView(R.id.ivBack);
        mivEdit = (ImageView) getView(R.id.ivEdit);
        mtvDesiredTitle = (TextView) getView(R.id.tvDesiredTitle);
        mgvList = (GridView) getView(R.id.gvList);
        mtvRemovePreset = (TextView) getView(R.id.tvRemovePreset);
        mtvSetPreset = (TextView) getView(R.id.tvSetPreset);

        // Footer tile inflated without a parent; initListeners wires its click to open the create
        // screen, like the grid's last item.
        mListFootView = View.inflate(context, R.layout.gray_footer, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D)
            LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b;
        String strModel;
        Recipe tempModel;
        switch (requestCode) {
            // Results from both CreateMeatActivity and the AddMeatActivity rows of the add popup
            // arrive here and are read with CreateMeatActivity's key. A cancelled result or an
            // empty string leaves the list unchanged.
            case REQUEST_ADD_MEAT:
                if (resultCode == RESULT_OK) {
                    b = data.getExtras();
                    if (b != null) {
                        strModel = b.getString(CreateMeatActivity.RETURN_DATA_ADD_MODEL);
                        if (!TextUtils.isEmpty(strModel)) {
                            tempModel = JsonUtils.fromJson(strModel, Recipe.class);
                            mTemperatureSetGridAdapter.addToList(tempModel);
                        }
                    }
                }
                break;
            case REQUEST_MODIFY_MEAT:
                if (resultCode == RESULT_OK) {
                    b = data.getExtras();
                    if (b != null) {
                        // Both edit screens return here; the JSON recipe identifies which item the
                        // adapter replaces or removes.
                        int action = b.getInt(EditMeatNormalActivity.RETURN_DATA_ACTION);
                        strModel = b.getString(EditMeatNormalActivity.RETURN_DATA_MODEL);
                        if (!TextUtils.isEmpty(strModel)) {
                            tempModel = JsonUtils.fromJson(strModel, Recipe.class);
                            // anything but a save means the item was removed
                            if (action == EditMeatNormalActivity.ACTION_SAVE) {
                                mTemperatureSetGridAdapter.editItemFromList(tempModel);
                            } else {
                                mTemperatureSetGridAdapter.removeFromList(tempModel);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each action that changes the probe's preset closes the screen right after, returning the
        // user to the caller.
        if (v == mivBack) {
            finish();
        } else if (v == mivEdit) {
            // Edits whichever recipe the adapter has selected; the edit screen's result is handled
            // under REQUEST_MODIFY_MEAT.
            Recipe model = mTemperatureSetGridAdapter.getSelectItem();
            showEditMeatNormalActivity(model);
        } else if (v == mtvRemovePreset) {
            // Acts on the probe index received in the intent, not on any grid selection.
            TempMonitorManager.getInstance().getProbeManager().removePreset(mSelectProbe);
            finish();
        } else if (v == mtvSetPreset) {
            Recipe model = mTemperatureSetGridAdapter.getSelectItem();
            // Assigns the adapter's selected recipe to this probe through the shared
            // TempMonitorManager singleton.
            TempMonitorManager.getInstance().getProbeManager().setPreset(mSelectProbe, model);
            finish();
        } else if (v==mListFootView) {
            showCreateMeatActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) LogUtils.debug(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) LogUtils.debug(TAG, "onDestroy()");
    }

    @Override
    public void onResume() {
        if (D) LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    public void showCreateMeatActivity() {
        Intent intent = new Intent(context, CreateMeatActivity.class);
        startActivityForResult(intent, REQUEST_ADD_MEAT);
    }

    /**
     * Bottom sheet offering two ways to add a recipe. Both rows open AddMeatActivity with a
     * different SELECT_KEY, share REQUEST_ADD_MEAT, and then dismiss the popup.
     */
    public void showAddPopupWindow() {
        View popView = LayoutInflater.from(context).inflate(R.layout.pop_select, null, false);
        RelativeLayout rlNormal = (RelativeLayout) popView.findViewById(R.id.rlSub0);
        rlNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddMeatActivity.class);
                intent.putExtra(AddMeatActivity.EXTRA_SELECT_KEY, AddMeatActivity.SELECT_KEY_TEMP);
                startActivityForResult(intent, REQUEST_ADD_MEAT);
                mAddPopupWindow.dismiss();
            }
        });
        RelativeLayout rlSpecial = (RelativeLayout) popView.findViewById(R.id.rlSub1);
        rlSpecial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddMeatActivity.class);
                intent.putExtra(AddMeatActivity.EXTRA_SELECT_KEY, AddMeatActivity.SELECT_KEY_RANGE);
                startActivityForResult(intent, REQUEST_ADD_MEAT);
                mAddPopupWindow.dismiss();
            }
        });
        Button btnCancel = (Button) popView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddPopupWindow.dismiss();
            }
        });

        // Focusable is true, so the popup takes touch and back input while open; it slides in at
        // the bottom of the activity's root view.
        mAddPopupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mAddPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mAddPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The recipe travels as JSON under EXTRA_SELECT_MODEL, the same way this screen receives its
     * own recipe.
     */
    public void showEditMeatNormalActivity(Recipe model) {
        Intent intent = new Intent(context, EditMeatNormalActivity.class);
        String strModel = JsonUtils.toJson(model);
        intent.putExtra(EXTRA_SELECT_MODEL, strModel);
        startActivityForResult(intent, REQUEST_MODIFY_MEAT);
    }

    public void showEditMeatSpecialActivity(Recipe model) {
        Intent intent = new Intent(context, EditMeatSpecialActivity.class);
        String strModel = JsonUtils.toJson(model);
        intent.putExtra(EXTRA_SELECT_MODEL, strModel);
        startActivityForResult(intent, REQUEST_MODIFY_MEAT);
    }

    /**
     * Each child of llContain is cast to TextView, and its index is the step number. The row
     * matching model.getCurrentStep() is colored main_color and the others gray. Tapping row 2,
     * for example, calls selectSubItem(model, 2) and dismisses the popup.
     */
    public void showModifyPopupWindow(final Recipe model) {
        View popView = LayoutInflater.from(context).inflate(R.layout.pop_temp_select, null, false);
        LinearLayout llContain = (LinearLayout) popView.findViewById(R.id.llContain);
        for (int i = 0; i < llContain.getChildCount(); i++) {
            TextView textView = (TextView) llContain.getChildAt(i);
            if (model.getCurrentStep() == i) {
                textView.setTextColor(getResources().getColor(R.color.main_color));
            } else {
                textView.setTextColor(getResources().getColor(R.color.color_999999));
            }
            // Copied to a final local so the click listener captures this iteration's index.
            final int selectSubItem = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubItem(model, selectSubItem);
                    mModifyPopupWindow.dismiss();
                }
            });
        }
        mModifyPopupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mModifyPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mModifyPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }
}
