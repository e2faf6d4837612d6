/*
 * Gives dialog fragments a shared build sequence and a progress dialog with a timeout. onAttach
 * stores the host activity as the context. onCreateDialog inflates the "fragment_dialog_base"
 * layout, runs the subclass hooks, and wraps the result in an AlertDialog. On timeout the progress
 * dialog shows a toast and closes. onDestroy closes it as well.
 */
package com.dorravik.libs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calmetia.ble.cloudbbq.R;

public abstract class MyBaseDialogFragment extends DialogFragment {
    private static final String TAG = MyBaseDialogFragment.class.getName();
    private static final boolean D = false;
    protected Context context;
    protected View mBaseView;
    protected ExpendLinearLayout containerBaseLayout;
    private float baseDispatchX = 0, baseDispatchY = 0;
    private ProgressDialog mProgressDialog = null;
    Handler mProgressTimeoutHandler = new Handler();
    /**
     * On timeout this shows a toast and closes the dialog; there is no subclass hook here.
     */
    Runnable mProgressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ToastUtils.getInstance().showResource(context,R.string.progress_bar_timeout);
            cancelProgressBar();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context set here is used by onCreateDialog and by showProgressBar.
        this.context = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layoutId = ResourceUtils.getResourceId(context, "fragment_dialog_base", "layout");
        // The builder uses the device's default dark theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // mBaseView must be inflated before initBaseView, because getView(int) searches it and
        // would throw a NullPointerException while it is null.
        mBaseView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        initBaseView(LayoutInflater.from(getActivity()));
        initView(LayoutInflater.from(getActivity()), savedInstanceState);
        initValues();
        initListeners();
        builder.setView(mBaseView);
        return builder.create();
    }

    /**
     * 初始化之前的操作
     */
    protected void initBeforeOnCreate() {
    }

    /**
     * 初始化布局View
     */
    protected abstract void initView(LayoutInflater inflater, Bundle savedInstanceState);

    /**
     * 初始化数据
     */
    protected abstract void initValues();

    /**
     * 初始化监听
     */
    protected abstract void initListeners();

    /**
     * 初始化通用的布局
     */
    protected void initBaseView(LayoutInflater inflater) {
        int containerId = ResourceUtils.getResourceId(context, "ll_base_container", "id");

        // The container must exist in "fragment_dialog_base" under this name.
        containerBaseLayout = this.getView(containerId);
    }

    /**
     * 添加View到容器中
     */
    protected void addViewToContainer(View v) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // No index is given, so the view is added after the container's existing children.
        containerBaseLayout.addView(v, params);
    }

    /**
     * 只用来获取View控件
     *
     * @param id 指定控件的Id
     * @return 返回获取的View控件
     */
    @SuppressWarnings("unchecked")
    protected <T> T getView(int id) {
        // Searches only this dialog's inflated layout, not the host activity.
        return (T) mBaseView.findViewById(id);
    }

    /**
     * 只用来获取View控件
     *
     * @param rootView 指定父控件
     * @param id       指定控件的Id
     * @return 返回获取的View控件
     */
    @SuppressWarnings("unchecked")
    protected <T> T getView(View rootView, int id) {
        return (T) rootView.findViewById(id);
    }


    /**
     * Returns true only for a touch outside a focused EditText's bounds; a touch exactly on the
     * border counts as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void showProgressBar(String progressText) {
        // Cancelling first keeps a single dialog and a single pending timeout.
        cancelProgressBar();
        mProgressDialog = ProgressDialog.show(context, null, progressText, true);
        mProgressDialog.setCancelable(false);
        // The timeout is 30000 ms, which is 30 seconds.
        mProgressTimeoutHandler.postDelayed(mProgressTimeoutTask, 30000);
    }

    public void showProgressBar(int progressTextId) {
        showProgressBar(getResources().getString(progressTextId));
    }

    public void cancelProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        // Runs even when no dialog is showing, so a stale timeout never fires.
        mProgressTimeoutHandler.removeCallbacks(mProgressTimeoutTask);
    }

    @Override
    public void onDestroy() {
        // Closes any open dialog and timeout before the fragment is torn down.
        cancelProgressBar();
        super.onDestroy();
    }
}
