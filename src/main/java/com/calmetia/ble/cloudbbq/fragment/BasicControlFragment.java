/*
 * Declares the callbacks that every subclass must implement on top of MyBaseFragment: selection,
 * key and touch events, connection-state changes and data changes.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorravik.libs.utils.MyBaseFragment;

public abstract class BasicControlFragment extends MyBaseFragment {
	abstract public void onFragmentSelected(boolean visible);

	abstract public boolean onKeyDown(int keyCode, KeyEvent event);

	abstract public boolean onTouchEvent(MotionEvent event);

	abstract public boolean onConnectionStateChange();

	abstract public void onDataChange();

}
