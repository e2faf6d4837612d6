/*
 * Inflates the fragment_pair_sub_1 layout through addViewToContainer and does nothing else. Every
 * other callback is empty or returns a fixed value.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;

public class EmptyFragment extends BasicControlFragment implements View.OnClickListener {
	private final static String TAG = EmptyFragment.class.getSimpleName();

	public EmptyFragment() {
	}

	@Override
	public void onFragmentSelected(boolean visible) {
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void initValues() {
	}

	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		// View.inflate with a null root returns the layout unattached, so addViewToContainer
		// decides where it goes.
		this.addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_1, null));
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
		// Always true, so every key event is reported as handled.
		return true;
	}

	private void showControlPanel() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN reaches showControlPanel, whose body is empty. Every touch is still
		// reported as handled.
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

		// Always false for any connection change.
		return false;
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDataChange() {

	}
}
