/*
 * Keeps the alarm records as one JSON-encoded RecordList in the shared preferences file through
 * PrefsStore. Every operation decodes the whole list, changes it and writes it all back, so
 * nothing is cached between calls.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;

import java.util.ArrayList;

public class AlarmStore {
    public static RecordList loadAlarmList(Context context) {
        RecordList alarmList = null;
        String alarmJson = PrefsStore.getAlarmInfo(context);
        // An absent or empty stored string seeds an empty list and saves it at once, so every
        // later load decodes JSON instead.
        if (TextUtils.isEmpty(alarmJson)) {
            alarmList = new RecordList();
            ArrayList<Record> records = new ArrayList<>();
            alarmList.setRecords(records);
            saveAlarmList(context, alarmList);
        } else {
            alarmList = JsonUtils.fromJson(alarmJson, RecordList.class);
        }

        return alarmList;
    }

    /**
     * The list comes from a fresh decode, so changes made to it stay unsaved until the list is
     * passed back through saveAlarmList.
     */
    public static ArrayList<Record> getAlarms(Context context) {
        RecordList alarmList = loadAlarmList(context);
        return alarmList.getRecords();
    }

    public static void resetAlarms(Context context) {
        RecordList alarmList = loadAlarmList(context);
        for(Record rec : alarmList.getRecords()) {
            rec.setAlarmed(true);
        }
        saveAlarmList(context, alarmList);
    }

    public static void saveAlarmList(Context context, RecordList alarmList) {
        String json = JsonUtils.toJson(alarmList);
        saveAlarmJson(context, json);
    }

    public static void saveAlarmJson(Context context, String json) {
        PrefsStore.setAlarmInfo(context, json);
    }

    /**
     * Appends without checking for an equal record, so adding the same alarm twice stores it
     * twice.
     */
    public static void addAlarm(Context context, Record rec){
        RecordList alarmList = loadAlarmList(context);
        alarmList.getRecords().add(rec);
        saveAlarmList(context, alarmList);
    }
}
