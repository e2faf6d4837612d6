/*
 * Shows the fragment_pair_sub_1 layout and keeps its ivDevice image. When MyAnimatorListener is
 * registered on mAnimatorSet, the end of each animation moves that image to its other level and
 * starts the set again. The remaining callbacks are empty or return fixed values.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;

public class PairSub1Fragment extends BasicControlFragment implements View.OnClickListener {
	private final static String TAG = PairSub1Fragment.class.getSimpleName();
	/**
	 * Number of image levels the listener cycles through, 0 and 1.
	 */
	private final int MAX_ALLOW_SIZE = 2;
	private int mCurrentPage = 0;
	private ImageView mivDevice;
	/**
	 * Must be set before onAnimationEnd runs, because that callback starts this set again.
	 */
	private AnimatorSet mAnimatorSet;

	public PairSub1Fragment() {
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
		this.addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_1, null));
		mivDevice = (ImageView) this.getView(R.id.ivDevice);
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

	}

	class MyAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Wraps at MAX_ALLOW_SIZE. From level 0 the increment gives 1; from 1 it gives 2,
			// which resets to 0.
			mCurrentPage++;
			if (mCurrentPage >= MAX_ALLOW_SIZE) {
				mCurrentPage = 0;
			}
			mivDevice.setImageLevel(mCurrentPage);
			// Starting the set from its own end callback makes it repeat, with the image advanced
			// on each pass.
			mAnimatorSet.start();
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}
}
