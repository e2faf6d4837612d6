/*
 * Abstract base activity that registers itself in ActivityStack in onCreate, unregisters in
 * onDestroy, and gives subclasses a hook before super.onCreate. It holds at most one
 * non-cancelable progress dialog whose 30-second timeout shows a toast and closes it. It also
 * watches touches so that a short tap outside the focused EditText hides the soft keyboard. Back
 * always finishes the activity.
 */
package com.dorravik.libs.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calmetia.ble.cloudbbq.R;

public abstract class MyBaseNoBaseActivity extends FragmentActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Registration comes first and initBeforeOnCreate follows, so both happen before the
        // framework part of onCreate runs.
        ActivityStack.getInstance().add(this);
        initBeforeOnCreate();
        super.onCreate(savedInstanceState);
    }

    protected abstract void initView();

    protected abstract void initListeners();

    protected abstract void initValues();

    @Override
    protected void onDestroy() {
        // Unregistering first keeps the stack free of destroyed activities; the dialog and its
        // timeout are then closed before super.onDestroy.
        ActivityStack.getInstance().remove(this);
        cancelProgressBar();
        super.onDestroy();
    }

    /**
     * init something before onCreate()
     */

    protected void initBeforeOnCreate() {


    }

    public void showProgressBar(int resId) {
        showProgressBar(this.getResources().getString(resId));
    }

    /********** START ProgressBarRelated **********/
    private ProgressDialog mProgressDialog = null;
    private final static boolean D = false;
    private final static String TAG = MyBaseNoBaseActivity.class.getName();
    Handler mProgressTimeoutHandler = new Handler();
    Runnable mProgressTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // On timeout the user is told through the shared toast, and then the dialog closes.
            ToastUtils.getInstance().showResource(context, R.string.progress_bar_timeout);
            cancelProgressBar();
        }

    };

    public void showProgressBar(String msg) {
        // Same replace-then-show rule as the fragment: a second call closes the first dialog and
        // restarts the 30-second timeout, but here there is no attached check.
        cancelProgressBar();
        mProgressDialog = ProgressDialog.show(context, null, msg, true);
        mProgressDialog.setCancelable(false);
        mProgressTimeoutHandler.postDelayed(mProgressTimeoutTask, 30 * 1000);
    }

    public void cancelProgressBar() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
        // The timeout is removed even without a dialog, so an earlier post cannot fire after a new
        // show.
        mProgressTimeoutHandler.removeCallbacks(mProgressTimeoutTask);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getView(int resourceID) {
        // Unchecked cast to the caller's type; a mismatch fails with ClassCastException where the
        // result is assigned.
        return (T) findViewById(resourceID);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getView(View v, int resourceID) {
        return (T) v.findViewById(resourceID);
    }




    /**
     * 点击空白区域 自动隐藏软键盘
     */
    private float baseDispatchX = 0;
    private float baseDispatchY = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // DOWN stores the start point. UP or CANCEL within the tap threshold may hide the keyboard
        // and then goes through super. Every other event, and any UP or CANCEL that moved too far,
        // falls through to the window dispatch below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                baseDispatchX = event.getX();
                baseDispatchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float upX = event.getX();
                float upY = event.getY();
                // Movement must stay under 10dp on both axes, converted to pixels by
                // DensityUtils.dpToPx; a drag past it on either axis is not treated as a tap.
                if (Math.abs(baseDispatchX - upX) < DensityUtils.dpToPx(context, 10) && Math.abs(baseDispatchY - upY) < DensityUtils.dpToPx(context, 10)) {
                    View view = getCurrentFocus();
                    if (isShouldHideInput(view, event)) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // view is non-null here, because isShouldHideInput returns true only
                            // for an EditText.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    // A tap still reaches the touched view through normal dispatch after the
                    // keyboard hides.
                    return super.dispatchTouchEvent(event);
                }
        }
        // Same order as the Activity default: window views first, then onTouchEvent if none
        // consumed the event, but without the onUserInteraction call that super makes on DOWN.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // True when the point is strictly outside the EditText's window rectangle; points on
            // an edge count as outside.
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.i("jdoe", "base press =======");
        // Back logs a line and finishes this activity instead of taking the default back handling.
        MyBaseNoBaseActivity.this.finish();
    }

}
