/*
 * Shows the fragment_pair_sub_4 layout and nothing else. Key and touch events are always reported
 * as handled, and a connection change always returns false. The lifecycle overrides only log or
 * call the base class.
 */
package com.calmetia.ble.cloudbbq.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;

public class PairSub4Fragment extends BasicControlFragment implements View.OnClickListener {
    private final static String TAG = PairSub4Fragment.class.getSimpleName();

    public PairSub4Fragment() {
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
        // The layout is inflated without a parent and passed to addViewToContainer; no views
        // inside it are looked up.
        this.addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_4, null));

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
        // ACTION_DOWN calls showControlPanel, which is empty, so a touch has no effect beyond
        // being consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showControlPanel();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Logs before the base class tears down.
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
}
