/*
 * Keeps one process-wide list of activities behind a lazily created singleton. Activities add and
 * remove themselves, and callers read the live list in insertion order.
 */
package com.dorravik.libs.utils;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
    private static ActivityStack activityStack;
    private ArrayList<Activity> activityStackList = new ArrayList<Activity>();

    private ActivityStack() {

    }

    public synchronized static ActivityStack getInstance() {
        if (activityStack == null) {
            activityStack = new ActivityStack();
        }
        return activityStack;
    }

    public void add(Activity activity) {
        activityStackList.add(activity);
    }

    public void remove(Activity activity) {
        activityStackList.remove(activity);
    }

    /**
     * Returns the backing list itself, so callers see later adds and removes, and any change they
     * make alters the shared list.
     */
    public ArrayList<Activity> getActivities() {
        return activityStackList;
    }

}
