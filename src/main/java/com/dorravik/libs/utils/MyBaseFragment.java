/*
 * Abstract base for support-library fragments hosted by a MyBaseActivity. onCreateView inflates a
 * layout found by name, stores it in mBaseView, then runs initBaseView, initView, initValues and
 * initListeners in that order, so subclasses can place content in the shared container. The class
 * also owns at most one blocking progress dialog, which a Handler closes after 30 seconds and
 * onDestroy closes again. It adds typed view lookup and a hit test for whether a touch falls
 * outside a focused EditText.
 */
package com.dorravik.libs.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public abstract class MyBaseFragment extends Fragment {
    protected MyBaseActivity context;
    protected MyBaseFragment fragment = this;
    protected View mBaseView;
    protected ExpendLinearLayout containerBaseLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MyBaseActivity; context is later
        // used for resource lookups and the dialog.
        context = (MyBaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is resolved by name at run time and inflated with no parent; mBaseView
        // must be set here because every init step below finds views inside it.
        mBaseView = inflater.inflate(ResourceUtils.getResourceId(context, "activity_base", "layout"), null);
        initBaseView(inflater);
        // Runs after initBaseView so containerBaseLayout is already set when subclasses call
        // addViewToContainer.
        initView(inflater, savedInstanceState);
        initValues();
        initListeners();
        return mBaseView;
    }

    /**
     * init BaseActivity Layout View
     */

    protected void initBaseView(LayoutInflater inflater) {
        // Depends on mBaseView being inflated; the container id is resolved by name in the same
        // way as the layout.
        containerBaseLayout = (ExpendLinearLayout) getView(ResourceUtils.getResourceId(context, "ll_base_container", "id"));
    }

    public void showProgressBar(int resId) {
        showProgressBar(this.getResources().getString(resId));
    }

    /********** START ProgressBarRelated **********/
    private ProgressDialog mProgressDialog = null;
    private final static boolean D = false;
    private final static String TAG = MyBaseFragment.class.getName();
    Handler mProgressTimeoutHandler = new Handler();
    /**
     * Timeout task, posted on the Handler of the thread that created the fragment; it only closes
     * the dialog.
     */
    Runnable mProgressTimeoutTask = new Runnable() {

        @Override
        public void run() {
            cancelProgressBar();
        }

    };

    public void showProgressBar(String msg) {
        // Cancelling first keeps at most one dialog and one pending timeout; a second call
        // replaces the first dialog and restarts the 30-second clock.
        cancelProgressBar();
        // With no attached activity there is nothing to show over, so the method stops after the
        // cancel.
        if (getActivity() == null) {
            return;
        }
        mProgressDialog = ProgressDialog.show(context, null, msg, true);
        mProgressDialog.setCancelable(false);
        // 30 * 1000 ms: if nobody cancels sooner, the dialog closes itself after 30 seconds.
        mProgressTimeoutHandler.postDelayed(mProgressTimeoutTask, 30 * 1000);
    }

    public void cancelProgressBar() {
        // The field is cleared only while the dialog is still showing; a dialog closed some other
        // way stays referenced until the next show replaces it.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
        // The timeout is removed even when there is no dialog, so a stale task cannot fire after a
        // later show.
        mProgressTimeoutHandler.removeCallbacks(mProgressTimeoutTask);
    }

    @Override
    public void onDestroy() {
        // Closing before super.onDestroy ensures neither the dialog nor its queued timeout
        // outlives the fragment.
        cancelProgressBar();
        super.onDestroy();
    }

    /**
     * 关闭其他Dialog
     */

    public void closeOtherLoadingDialog() {

    }

    protected abstract void initView(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract void initListeners();

    protected abstract void initValues();

    /**
     * used to init something before onCreate
     */

    protected void initBeforeOnCreate() {
    }

    /**
     * Add view to the base container layout (ll_base_container)
     */
    protected void addViewToContainer(View childView) {
        // The child fills the container in both directions; containerBaseLayout must already be
        // set by initBaseView, or this throws NullPointerException.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        containerBaseLayout.addView(childView, lp);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getView(int resourceID) {
        // Unchecked cast to whatever type the caller assigns, so a wrong type fails with
        // ClassCastException at the call site; it works only after onCreateView has set mBaseView.
        return (T) mBaseView.findViewById(resourceID);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getView(View v, int resourceID) {
        return (T) v.findViewById(resourceID);
    }


    private float baseDispatchX = 0;
    private float baseDispatchY = 0;

    /**
     * True only when v is an EditText and the point lies strictly outside its window rectangle.
     * For example, an EditText at (100,200) sized 300x50 spans x 100..400 and y 200..250, so
     * (50,220) gives true and (150,220) gives false. Edge points count as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
