/*
 * Sets up the app process: on API 24 and above it wraps the base context in the saved language,
 * then at startup initializes the shared GATT, temperature-monitor, background-scan and language
 * singletons, creates the storage folders and, when isNeedLog is set, starts a file log. The
 * remaining methods work on the list held by ActivityStack. They find the warning screen, return
 * the newest activity, or finish every activity except the root before relaunching a screen. A new
 * warning is appended to the probe manager's alarm list and saved through AlarmStore before the
 * warning screen is reopened.
 */
package com.calmetia.ble.cloudbbq;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import com.dorravik.libs.utils.ActivityStack;
import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.WriteLog;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;
import com.calmetia.ble.cloudbbq.storage.StoragePaths;
import com.calmetia.ble.cloudbbq.utils.AlarmStore;
import com.calmetia.ble.cloudbbq.utils.LanguageManager;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {

    WriteLog mWriteLog;
    private boolean isNeedLog = false;
    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Builds a context whose resources use the saved language index, mapped to a Locale by
     * LanguageManager. Both the single locale and a one-entry LocaleList are set, so lookups that
     * read either field resolve to that language.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResources(Context context) {
        int currentLanguage = LanguageManager.getSavedLanguage(context);
        Resources res = context.getResources();
        Locale locale = LanguageManager.localeForIndex(context, currentLanguage);
        Configuration config = res.getConfiguration();

        config.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);

        config.setLocales(localeList);
        return context.createConfigurationContext(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so LanguageManager is initialized here with the
        // base context before getSavedLanguage reads from it.
        LanguageManager.init(base);
        // LocaleList and setLocales need API 24; older versions keep the unmodified base context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(updateResources(base));
        } else
            super.attachBaseContext(base);
    }

    /**
     * 清除警告页面中指定的警告数据
     *
     * @param id   : 需要清除的警告id
     */
    public void clearWarningInfo(int id) {
        // Only the first WarningDialogActivity found in the stack is used; if none is open the
        // call does nothing.
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        WarningDialogActivity warningDialogActivity = null;
        for (Activity a : activityList) {
            if (a instanceof WarningDialogActivity) {
                warningDialogActivity = (WarningDialogActivity) a;
                break;
            }
        }

        if (warningDialogActivity != null) {
            warningDialogActivity.clearAlarmInfo(id);
        }
    }

    public Activity getCurrentActivity() {
        List<Activity> list = ActivityStack.getInstance().getActivities();
        // The last entry of the ActivityStack list is taken as the current activity; an empty list
        // gives null.
        if (list.size() > 0) {
            return list.get(list.size()-1);
        }
        return null;
    }

    /**
     * mkdirs also creates missing parent folders, and folders that already exist are skipped, so
     * calling this again is harmless.
     */
    public void initialCacheFile() {
        Log.i(TAG, "initialCacheFile");
        File file = new File(StoragePaths.baseDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(StoragePaths.imageDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(StoragePaths.fileDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(StoragePaths.logDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public boolean isCurrentInLoginActivity() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These singletons are initialized here so that later getInstance calls, such as those in
        // PairActivity, find them ready.
        GlobalGatt.init(this);
        TempMonitorManager.init(this);
        BackgroundScanAutoConnected.init(this);
        LanguageManager.init(this);
        initialCacheFile();

        if (isNeedLog) {
            //write log
            mWriteLog = new WriteLog(this);
            // Locale.US keeps the digits of the time-based log file name in ASCII whatever the
            // device language is.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            mWriteLog.setFileName(sdf.format(new Date()));
            mWriteLog.startLog();
        }
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        if (isNeedLog) {
            Log.d(TAG, "stop log()");
            // mWriteLog is only created when isNeedLog is set, and the same flag guards this use.
            mWriteLog.stopLog();
            mWriteLog.close();
            Log.d(TAG, "stop log end()");
        }
    }

    /**
     * 关闭所有Activity，显示主页面
     */
    public void startHomeActivity() {
        // Index 0 is treated as the root. Every other activity is finished in the loop, and the
        // root is finished afterwards. With an empty stack nothing is finished and MainActivity is
        // not started.
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        Activity rootActivity = null;
        for (int i = 0; i < activityList.size(); i++) {
            Activity temp = activityList.get(i);
            if (i == 0) {
                rootActivity = temp;
            } else {
                temp.finish();
            }
        }

        if (rootActivity != null) {
            rootActivity.finish();
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Finishes every activity except index 0 and starts nothing, so the root activity stays on
     * screen.
     */
    public void startLoginActivity() {
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        for (int i = 0; i < activityList.size(); i++) {
            Activity tempActivity = activityList.get(i);
            if (i != 0) {
                tempActivity.finish();
            }
        }
    }

    /**
     * Same sequence as startHomeActivity, but the relaunched screen is PairNewActivity.
     */
    public void startPairActivity() {
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        Activity rootActivity = null;
        for (int i = 0; i < activityList.size(); i++) {
            Activity temp = activityList.get(i);
            if (i == 0) {
                rootActivity = temp;
            } else {
                temp.finish();
            }
        }

        if (rootActivity != null) {
            rootActivity.finish();
            Intent intent = new Intent(this, PairNewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 显示警告数据
     *
     * @param warningInfo --- 警告消息
     *                   如果当前已有警告Activity，先关闭它，再把警告加入列表并重新打开警告Activity
     */
    public void startWarningDialogActivity(Record warningInfo) {

        Intent intent = new Intent(this, WarningDialogActivity.class);
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        WarningDialogActivity warningDialogActivity = null;
        for (Activity a : activityList) {
            if (a instanceof WarningDialogActivity) {
                warningDialogActivity = (WarningDialogActivity) a;
                break;
            }
        }
        RecordList warningInfoList = TempMonitorManager.getInstance().getProbeManager().getAlarmList();
        // Any open warning screen is finished so that a fresh one is started below with the
        // updated list.
        if (warningDialogActivity != null) {

            warningDialogActivity.finish();

        }

        // When the probe manager has no list yet, a new one with an empty ArrayList is made so the
        // add below cannot fail on a null list.
        if(warningInfoList == null){
            warningInfoList = new RecordList();
            warningInfoList.setRecords(new ArrayList<Record>());
        }
        warningInfoList.getRecords().add(warningInfo);


        Bundle bundle = new Bundle();
        // The list is written back so that a list created above becomes the probe manager's list;
        // the record is also saved through AlarmStore.
        TempMonitorManager.getInstance().getProbeManager().setAlarmList(warningInfoList);
        AlarmStore.addAlarm(this,warningInfo);

        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * After the new language is applied, startHomeActivity finishes all open screens and starts
     * MainActivity again, so the new screen is created under the new language.
     */
    public void switchLang(int newLang) {
        LanguageManager.applyLanguage(this, newLang);
        startHomeActivity();
    }
}
