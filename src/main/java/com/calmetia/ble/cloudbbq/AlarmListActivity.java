/*
 * Lists stored alarm records newest first, or an empty-state panel when there are none. initValues
 * loads the records from AlarmStore, sorts them, wraps them in an AlarmInfoListAdapter and
 * switches visibility between the list and the panel. The delete button overwrites the stored
 * alarm JSON and reruns initValues, so the same load-sort-display path refreshes the screen.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.adapter.AlarmInfoListAdapter;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.utils.AlarmStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmListActivity extends MyBaseActivity implements View.OnClickListener {
	private final static String TAG = AlarmListActivity.class.getName();
	private final static boolean D = true;
	public static final int REQUEST_ENABLE_BT = 1;

	private final static int TIMER_FIRE = 2;

	private final static int LIMIT_SECOND = 3;

	private ImageView mivBack;
	private ImageView mivDelete;
	private ListView mlvList;
	private RelativeLayout mrlNoAlarms;

	private AlarmInfoListAdapter mAlarmInfoListAdapter;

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
	 * Sorts in place in descending time order. When lhs is earlier, the comparator returns 1 and
	 * places lhs after rhs, so a record at 11:00 comes before one at 10:00. Equal times return 0
	 * and keep their relative order, because Collections.sort is stable.
	 */
	private void sortByTimeRepoList(List<Record> repoList) {
		Collections.sort(repoList, new Comparator<Record>() {
			@Override public int compare(Record lhs, Record rhs) {
				if (lhs.getTime().before(rhs.getTime())) {
					return 1;
				} else {
					return lhs.getTime().equals(rhs.getTime()) ? 0 : -1;
				}
			}
		});
	}

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
		mivDelete.setOnClickListener(this);
	}

	/**
	 * Views from initView must already be bound. Visibility is decided from the adapter's count,
	 * not the raw list. AlarmStore.resetAlarms is called only after the list has been read and
	 * handed to the adapter.
	 */
	@Override
	protected void initValues() {
		if (D) LogUtils.debug(TAG, "initValues");
		ArrayList<Record> alarms = AlarmStore.getAlarms(context);
		sortByTimeRepoList(alarms);
		mAlarmInfoListAdapter = new AlarmInfoListAdapter(context, alarms);
		mlvList.setAdapter(mAlarmInfoListAdapter);

		if (mAlarmInfoListAdapter.getCount() > 0) {
			mlvList.setVisibility(View.VISIBLE);
			mrlNoAlarms.setVisibility(View.GONE);
		} else {
			mlvList.setVisibility(View.GONE);
			mrlNoAlarms.setVisibility(View.VISIBLE);
		}

		AlarmStore.resetAlarms(context);
	}

	@Override
	protected void initView() {
		View container = View.inflate(context, R.layout.activity_alarm, null);
		addViewToContainer(container);

		mivBack = (ImageView) getView(R.id.ivBack);
		mivDelete = (ImageView) getView(R.id.ivDelete);
		mlvList = (ListView) getView(R.id.lvList);
		mrlNoAlarms = (RelativeLayout) getView(R.id.rlNoAlarms);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View control) {
		if (control == mivBack) {
			finish();
		} else if (control == mivDelete) {
			// Writes an empty string as the stored alarm JSON, then reloads through initValues so
			// the list or empty panel reflects whatever AlarmStore now returns. A new adapter
			// replaces the old one on each reload.
			AlarmStore.saveAlarmJson(context, "");
			initValues();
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
