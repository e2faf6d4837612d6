/*
 * Shows the fragment_pair_sub_2 layout and animates its ivScanning image. initView starts a
 * TIMER_UPDATE_IMAGE loop on mHandler. Each message advances the image level from 0 through 4 and
 * posts the next message 500 ms later. onDestroy removes the pending message, which ends the loop.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;

public class PairSub2Fragment extends BasicControlFragment implements View.OnClickListener {
	private final static String TAG = PairSub2Fragment.class.getSimpleName();
	/**
	 * Number of image levels: mCurrentPage cycles from 0 to 4.
	 */
	private final int MAX_ALLOW_SIZE = 5;
	private int mCurrentPage = 0;
	private ImageView mivScanning;

	private final static int TIMER_UPDATE_IMAGE = 2;

	public PairSub2Fragment() {
	}

	@Override
	public void onFragmentSelected(boolean visible) {
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TIMER_UPDATE_IMAGE:
					LogUtils.debug(TAG, "Handle TIMER_UPDATE_IMAGE message, mCurrentPage: "
							+ mCurrentPage);
					// Clearing queued copies before posting again keeps one message pending, so
					// the level still changes every 500 ms.
					mHandler.removeMessages(TIMER_UPDATE_IMAGE);
					mHandler.sendEmptyMessageDelayed(TIMER_UPDATE_IMAGE, 500);
					// The count starts at 0, so the first message shows level 1. At 4 the
					// increment gives 5, which wraps to 0.
					mCurrentPage++;
					if (mCurrentPage >= MAX_ALLOW_SIZE) {
						mCurrentPage = 0;
					}
					mivScanning.setImageLevel(mCurrentPage);
					break;
			}
		}
	};

	/**
	 * Sends at once. A value of -1 for arg1 or arg2, or null for obj, leaves that field as
	 * Message.obtain returned it.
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
	}

	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		this.addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_2, null));
		mivScanning = (ImageView) this.getView(R.id.ivScanning);

		// Removing first means running initView again cannot start a second loop.
		mHandler.removeMessages(TIMER_UPDATE_IMAGE);
		mHandler.sendEmptyMessageDelayed(TIMER_UPDATE_IMAGE, 500);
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
		// Without this removal the queued message would keep posting itself and setting levels on
		// mivScanning after destruction.
		mHandler.removeMessages(TIMER_UPDATE_IMAGE);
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

	}
}
