/*
 * Gives activities a shared startup sequence, a helper to hide the keyboard on taps, a progress
 * dialog with a timeout, and a saved-language setup. onCreate registers the activity in
 * ActivityStack, sets the shared "activity_base" layout, then runs the subclass hooks in a fixed
 * order. onDestroy removes the activity from ActivityStack again. dispatchTouchEvent compares each
 * touch's down and up points to spot a tap, and then asks isShouldHideInput whether to close the
 * keyboard. showProgressBar and cancelProgressBar share one dialog field and one pending timeout
 * task. attachBaseContext and onCreate both read the saved language index from LanguageManager.
 */
package com.dorravik.libs.utils;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calmetia.ble.cloudbbq.utils.LanguageManager;

import java.util.Locale;

public abstract class MyBaseActivity extends FragmentActivity {
    private static final String TAG = MyBaseActivity.class.getName();
    private static final boolean D = false;
    /**
     * Set to this at the very start of onCreate, so helpers that read it work only from onCreate
     * onward.
     */
    protected MyBaseActivity context;
    protected ExpendLinearLayout containerBaseLayout;
    protected LinearLayout parentBaseLayout;
    /**
     * Pointer position saved on ACTION_DOWN, so that ACTION_UP or ACTION_CANCEL can measure how
     * far the finger moved.
     */
    private float baseDispatchX = 0, baseDispatchY = 0;
    /**
     * Stays false while the init hooks run, and turns true only after initListeners returns.
     */
    public boolean isInitialized = false;
    private ProgressDialog mProgressDialog = null;
    Handler mProgressTimeoutHandler = new Handler();
    /**
     * On timeout this closes the dialog first, then calls the subclass hook.
     */
    Runnable mProgressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            cancelProgressBar();
            onProgressTimeoutFired();
        }
    };

    /**
     * 初始化之前的操作
     */
    protected void initBeforeOnCreate() {
    }

    /**
     * 初始化布局View
     */
    protected abstract void initView();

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
    protected void initBaseView() {
        // Ids are looked up by name at runtime, so "activity_base" must define views with these
        // ids.
        int parentId = ResourceUtils.getResourceId(context, "ll_base_parent", "id");
        int containerId = ResourceUtils.getResourceId(context, "ll_base_container", "id");

        parentBaseLayout = this.getView(parentId);
        containerBaseLayout = this.getView(containerId);
    }

    /**
     * 添加View到容器中
     */
    protected void addViewToContainer(View v) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the added view before any children the container already has.
        containerBaseLayout.addView(v, 0, params);
    }

    /**
     * 只用来获取View控件
     *
     * @param id 指定控件的Id
     * @return 返回获取的View控件
     */
    @SuppressWarnings("unchecked")
    protected <T> T getView(int id) {
        return (T) findViewById(id);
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



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        isInitialized = false;
        ActivityStack.getInstance().add(this);
        // Runs before super.onCreate and before any content view exists, so it must not look up
        // views.
        initBeforeOnCreate();
        super.onCreate(savedInstanceState);
        // Must come before initBaseView, because getView searches the content view set here.
        setContentView(ResourceUtils.getResourceId(context, "activity_base", "layout"));
        initBaseView();
        initView();
        initValues();
        initListeners();
        isInitialized = true;

        // The saved language is applied only after all init hooks have finished.
        int languageIndex = LanguageManager.getSavedLanguage(context);
        LanguageManager.applyLanguage(context, languageIndex);
    }

    @Override
    public void onBackPressed() {
        Log.i("jdoe", "base press =======");
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            baseDispatchX = ev.getX();
            baseDispatchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            float upx = ev.getX();
            float upy = ev.getY();
            float dispx = baseDispatchX - upx;
            float dispy = baseDispatchY - upy;
            // A gesture counts as a tap only if it moved less than 10 dp on both axes. At a
            // density of 2 that is 20 px, so a move of 15 px by 5 px counts and 25 px does not.
            if (Math.abs(dispx) < DensityUtils.dpToPx(context, 10) && Math.abs(dispy) < DensityUtils.dpToPx(context, 10)) {
                View v = getCurrentFocus();
                if (isShouldHideInput(v, ev)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v
                                .getWindowToken(), 0);
                    }
                }
                // The tap path returns here and skips the window dispatch below.
                return super.dispatchTouchEvent(ev);
            }
        }

        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        // Reached when no view in the window consumed the event, so the activity's own
        // onTouchEvent gets it.
        return onTouchEvent(ev);
    }

    /**
     * Empty by default. It is called on timeout, after the dialog has already closed.
     */
    public void onProgressTimeoutFired() {

    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its window bounds. For a
     * field at (100,200) sized 300×50, a tap at (50,220) gives true and one at (150,220) gives
     * false.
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
            // The comparisons are strict, so a touch exactly on the field's border counts as
            // outside.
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

    @Override
    protected void onDestroy() {
        // Undoes the add done in onCreate, and closes a progress dialog still showing.
        ActivityStack.getInstance().remove(this);
        // This also removes any pending timeout, so it cannot fire after destruction.
        cancelProgressBar();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = newBase;
        // On Android N and later, the context is rebuilt with the saved locale; on older versions
        // newBase passes through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = updateResources(newBase);
        }
        super.attachBaseContext(context);
    }

    public void showProgressBar(String progressText) {
        // Cancelling first keeps at most one dialog and one pending timeout.
        cancelProgressBar();
        mProgressDialog = ProgressDialog.show(context, null, progressText, true);
        mProgressDialog.setCancelable(false);
        // The timeout is 10000 ms, which is 10 seconds.
        mProgressTimeoutHandler.postDelayed(mProgressTimeoutTask, 10000);
    }

    public void showProgressBar(int progressTextId) {
        showProgressBar(getResources().getString(progressTextId));
    }

    public void cancelProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        // This sits outside the if, so the timeout is cleared even when the dialog has already
        // closed.
        mProgressTimeoutHandler.removeCallbacks(mProgressTimeoutTask);

    }

    public void closeOtherLoadingDialog() {

    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResources(Context context) {
        int languageIndex = LanguageManager.getSavedLanguage(context);
        Resources resources = context.getResources();
        Locale locale = LanguageManager.localeForIndex(context, languageIndex);

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Setting a one-entry locale list keeps the list in step with the single locale set above.
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

}
