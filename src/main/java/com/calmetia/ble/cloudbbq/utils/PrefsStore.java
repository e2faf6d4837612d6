/*
 * Reads and writes four values in one private SharedPreferences file: the alarm list JSON, the
 * probe list JSON, a system settings string and the language index. Each call fetches the file by
 * name, so callers need only a Context. AlarmStore, ProbeStore and LanguageManager build on these
 * accessors.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All keys share one private preferences file.
 */
public class PrefsStore {
    /**
     * These names are part of the stored data. Renaming one makes earlier saved values
     * unreachable.
     */
    private static String PREFS_NAME = "SPConfigInfo";
    private static String KEY_SYSTEM_SETTING = "SP_KEY_SYSTEM_SETTING_INFO";
    private static String KEY_PROBE_INFO = "SP_KEY_MAIN_PROBE_INFO";
    private static String KEY_ALARM_INFO = "SP_KEY_MAIN_ALARM_INFO";
    private static String KEY_LANGUAGE = "SPLanguage";

    public static String getAlarmInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved. AlarmStore treats that, like an empty string,
        // as first use.
        return settings.getString(KEY_ALARM_INFO, null);
    }

    public static int getLanguage(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0, which LanguageManager maps to the system locale.
        return settings.getInt(KEY_LANGUAGE, 0);
    }

    public static String getProbeInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_PROBE_INFO, null);
    }

    public static String getSystemSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_SYSTEM_SETTING, null);
    }

    public static void setAlarmInfo(Context context, String alarmInfo) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_ALARM_INFO, alarmInfo);
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // read right after sees the new value, but a process kill may lose the write.
        editor.apply();
    }

    public static void setLanguage(Context context, int lang) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LANGUAGE, lang);
        editor.apply();
    }

    public static void setProbeInfo(Context context, String probeInfo) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_PROBE_INFO, probeInfo);
        editor.apply();
    }

    public static void setSystemSetting(Context context, String sysSetting) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SYSTEM_SETTING, sysSetting);
        editor.apply();
    }
}
