/*
 * Holds the in-memory state of the six probes and turns device readings, timer ticks and user
 * actions into alarm dialogs. The constructor rebuilds one Probe for each Cook saved by
 * ProbeStore. onProbeDataReceived and checkProbes then run repeatedly and raise temperature and
 * timer alarms through the application. The setters change presets, colours and timers, and
 * presets and colours are also persisted through ProbeStore. Preset changes made by the user are
 * sent to TempMonitorManager on a new thread. Probes are looked up both by list position and by
 * cook probe id, which agree for the seeded cooks.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.app.Application;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.MyApplication;
import com.calmetia.ble.cloudbbq.WarningDialogActivity;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.CookList;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Step;

import java.util.ArrayList;
import java.util.Date;

public class ProbeManager {
    private static final String TAG = "ProbeManager";

    /**
     * Starts as an empty list. Only setAlarmList replaces it, and removeAlarm and clearAlarms edit
     * whichever list is current.
     */
    private RecordList alarmList;
    private ArrayList<Probe> probes;

    private Application app;

    public ProbeManager(Application app) {
        this.app = app;
        probes = new ArrayList<>();
        alarmList = new RecordList();
        alarmList.setRecords(new ArrayList<>());

        CookList savedCooks = ProbeStore.loadProbeList(app);
        for (int i=0; i<savedCooks.getCooks().size(); i++) {
            Cook cook = savedCooks.getCooks().get(i);
            Probe p = new Probe();
            p.setCook(cook);
            p.setTimerElapsed(0);
            p.setTimerLength(0);
            // Timers start at zero, and the temperature starts at 0xFFF6, the value
            // onProbeDisconnected also stores, until the first packet arrives.
            p.setProbeTemp(0xFFF6);

            probes.add(p);
        }
    }

    private void checkSnoozeTimeout(Probe p) {
        Date snoozeStart = p.getSnoozeStart();
        boolean snoozed = p.isSnoozed();

        if (snoozeStart!=null && snoozed) {
            long diffms = new Date().getTime() - snoozeStart.getTime();
            // Integer division floors, so 119,999 ms gives 1 minute. The snooze ends once whole
            // minutes reach the alarm interval.
            long diffMin = diffms / 1000 / 60;
            LogUtils.debug(TAG, "checkUpdateSleepTime, diffms: " + diffms + ", diffMin: " + diffMin);
            if (diffMin >= MeatHelper.loadSettings(app).getAlarmInterval()) {
                // Clearing alarmRaised as well as snoozed lets the next data packet raise the
                // alarm again if the alarm state is still non-zero.
                p.setSnoozed(false);
                p.setAlarmRaised(false);
            }
        }
    }

    /**
     * id is the 0-based probe position from onProbeDataReceived. The record is handed to the
     * application's startWarningDialogActivity.
     */
    private void showTempAlarm(int id, int curTemp, int alarmState) {
        Record r = new Record();
        r.setProbeIndex(id);
        r.setTime(new Date());
        r.setAlarmType(WarningDialogActivity.TYPE_MEAT_ALARM);
        r.setProbeTemp(curTemp);
        r.setAlarmState(alarmState);

        ((MyApplication)app).startWarningDialogActivity(r);
    }

    /**
     * findProbe must find id here. checkProbes passes the probe's own id, so it does.
     */
    private void showTimerAlarm(int id) {
        Record r = new Record();
        r.setProbeIndex(id);
        r.setTime(new Date());
        r.setAlarmType(WarningDialogActivity.TYPE_TIME_ALARM);
        r.setLabel(findProbe(id).getTimerLabel());

        ((MyApplication)app).startWarningDialogActivity(r);
    }

    /**
     * Builds a new list of the records whose probe index differs from id and swaps it in, so every
     * record for that probe is removed at once.
     */
    public void removeAlarm(int id) {
        ArrayList<Record> kept = new ArrayList<>();
        if (alarmList == null) return;
        for (Record r: alarmList.getRecords()) {
            if (r.getProbeIndex() != id) {
                kept.add(r);
            }
        }

        alarmList.setRecords(kept);
    }

    public void clearAlarms() {
        if (alarmList!=null) {
            alarmList.getRecords().clear();
        }
    }

    public void resetProbes() {
        for (Probe p : probes) {
            p.setSnoozeStart(null);
            p.setSnoozed(false);
            p.setAlarmRaised(false);
            // 65526 equals 0xFFF6, the value the constructor sets.
            p.setProbeTemp(65526);
        }
    }

    public RecordList getAlarmList() {
        return alarmList;
    }

    /**
     * Linear search by the cook's probe id, not by list position. Returns null when no probe has
     * that id.
     */
    public Probe findProbe(int id) {
        for (Probe p: probes) {
            if (p.getCook().getProbeId() == id) {
                return p;
            }
        }
        return null;
    }

    public ArrayList<Probe> getProbes() {
        return probes;
    }

    /**
     * Meant to be called repeatedly. Each call advances every probe's timer through tick and then
     * ends any snooze that has lasted the alarm interval.
     */
    public void checkProbes() {
        for (Probe p: probes) {
            // Runs on every call for every probe: a probe whose timer is due is marked as alarmed
            // and raises a timer alarm.
            p.tick();

            if (p.isTimerDue()) {
                p.setTimerAlarmed(true);
                showTimerAlarm(p.getCook().getProbeId());
            }

            checkSnoozeTimeout(p);
        }
    }

    /**
     * Clears the in-memory preset first, then the saved one. It then sends the new range to the
     * device from a new thread, so this method returns without waiting for it.
     */
    public void removePreset(final int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setAlarmRaised(false);
            p.setSnoozeStart(null);
            p.setSnoozed(false);
            p.getCook().setRecipe(null);
        }

        ProbeStore.updateProbeAlarm(app, id, null);

        new Thread(new Runnable(){
            @Override
            public void run() {
                TempMonitorManager.getInstance().updateTempRangeSetById(id);
            }
        }).start();
    }

    public void removeTimer(final int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setTimerLength(0);
            p.setTimerElapsed(0);
            p.setTimerAlarmed(false);
            p.setTimerLabel("");
        }
    }

    public void setAlarmList(RecordList alarmList) {
        this.alarmList = alarmList;
    }

    public void snoozeProbe(int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setSnoozeStart(new Date());
            p.setSnoozed(true);
        }
    }

    public void setProbeColor(final int id, int colorIndex) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setAlarmRaised(false);
            // The colour index picks the icons in ProbeStore, so it must be 0 to 5.
            p.getCook().setColorIndex(colorIndex);
        }

        // The saved colour changes even when no in-memory probe has this id.
        ProbeStore.updateProbeColor(app, id, colorIndex);
    }

    public void setPreset(final int id, Recipe alarm) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setAlarmRaised(false);
            p.setSnoozeStart(null);
            p.setSnoozed(false);
            p.getCook().setRecipe(alarm);
        }

        ProbeStore.updateProbeAlarm(app, id, alarm);
        MeatHelper.updateItem(app, alarm);

        new Thread(new Runnable(){
            @Override
            public void run() {
                TempMonitorManager.getInstance().updateTempRangeSetById(id);
            }
        }).start();
    }

    public void setTempModelByDevice(final int id, int tmax, int tmin) {
        LogUtils.debug(TAG, "setTempModelByDevice, select: " + id + ", tempHigh: " + tmax + ", tempLow: " + tmin);

        Probe p = findProbe(id);
        // Both limits equal to 0xffffff clear the preset in memory and in storage. Unlike
        // removePreset, nothing is sent to the device.
        if (tmax == 0xffffff && tmin == 0xffffff) {
            if (p != null) {
                p.setAlarmRaised(false);
                p.setSnoozeStart(null);
                p.setSnoozed(false);
                p.getCook().setRecipe(null);
            }
            ProbeStore.updateProbeAlarm(app, id, null);
            return;
        }

        // Reuses the saved recipe if there is one. Otherwise it builds a new single-step recipe
        // with a fresh id from MeatHelper.
        Recipe alarm = ProbeStore.findProbeAlarm(app, id);
        if (alarm == null) {
            alarm = new Recipe();
            alarm.setBuiltIn(false);
            alarm.setName("");
            ArrayList<Step> steps = new ArrayList<>();
            Step step = new Step();
            step.setType(6);
            steps.add(step);
            alarm.setSteps(steps);
            alarm.setId(MeatHelper.nextId(app));
        }

        // Only the step at the recipe's current step index changes. If tmin alone equals 0xffffff,
        // the step becomes type 1 with one target. Otherwise it becomes type 2 with upper and
        // lower limits. Each value is converted through TempUtils.toCelsius.
        Step step = alarm.getSteps().get(alarm.getCurrentStep());
        if (tmin == 0xffffff) {
            step.setType(1);
            step.setTargetTemp(TempUtils.toCelsius(false, tmax));
        } else {
            step.setType(2);
            step.setUpperLimit(TempUtils.toCelsius(false, tmax));
            step.setLowerLimit(TempUtils.toCelsius(false, tmin));
        }

        if (p != null) {
            p.setAlarmRaised(false);
            p.setSnoozeStart(null);
            p.setSnoozed(false);
            p.getCook().setRecipe(alarm);
        }
        ProbeStore.updateProbeAlarm(app, id, alarm);
    }

    /**
     * A new timer restarts the elapsed time at 0 and clears the alarmed flag, so it can fire
     * again.
     */
    public void setTimer(int id, int seconds, String label) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setTimerLength(seconds);
            p.setTimerElapsed(0);
            p.setTimerAlarmed(false);
            p.setTimerLabel(label);
        }
    }

    public void onProbeDataReceived(byte[] packet) {
        for (int i = 0; i < 6; i++) {
            // Two bytes per probe, low byte first: bytes 0x34, 0x12 give 0x1234 = 4660. packet
            // needs at least 12 bytes and probes at least 6 entries.
            int temperature = ((packet[i*2] & 0xff) | ((packet[i*2+1] & 0xff)<<8)) & 0xffff;
            // probes.get(i) is taken by position, in the order in which the saved cooks were
            // loaded.
            probes.get(i).setProbeTemp(temperature);
            probes.get(i).addSample(temperature);

            // An invalid reading drops the warning and ends the snooze.
            if (!probes.get(i).isProbeTempValid()) {
                ((MyApplication) app).clearWarningInfo(i);
                probes.get(i).setAlarmRaised(false);
                probes.get(i).setSnoozeStart(null);
                probes.get(i).setSnoozed(false);
            }

            int alarmState = probes.get(i).getAlarmState();
            // Raises the alarm once per episode. alarmRaised is set here and cleared again when the
            // alarm state returns to 0.
            if (!probes.get(i).isAlarmRaised() && !probes.get(i).isSnoozed() && alarmState != 0) {
                probes.get(i).setAlarmRaised(true);

                // Alarm re-enable is sent only if a snooze had started, and the id sent is
                // 1-based.
                if (probes.get(i).getSnoozeStart() != null) {
                    final int index = i;
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            TempMonitorManager.getInstance().sendEnableAlarm(index+1);
                        }
                    }).start();
                }

                probes.get(i).setSnoozeStart(null);
                // The temperature alarm record carries the 0-based position i, while
                // sendEnableAlarm above gets i+1.
                showTempAlarm(i, probes.get(i).getProbeTemp(), alarmState);
            } else if (probes.get(i).isAlarmRaised() && alarmState == 0) {
                ((MyApplication) app).clearWarningInfo(i);
                probes.get(i).setAlarmRaised(false);
            }

            LogUtils.debug(TAG, "i: " + i + ", temp: " + temperature);
        }
    }


    /**
     * The device's notice that a probe was unplugged; id is its 1-based position. The probe then
     * reads as invalid, its warning is dropped and its snooze ends.
     */
    public void onProbeDisconnected(int id) {
        // id 1 maps to list index 0. An id of 0, or one above the list size, throws
        // IndexOutOfBoundsException.
        Probe p = probes.get(id - 1);
        p.setProbeTemp(0xFFF6);
        ((MyApplication) app).clearWarningInfo(id - 1);
        p.setAlarmRaised(false);
        p.setSnoozeStart(null);
        p.setSnoozed(false);
    }
}
