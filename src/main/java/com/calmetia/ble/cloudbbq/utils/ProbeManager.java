package com.calmetia.ble.cloudbbq.utils;

import android.app.Application;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.MyApplication;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.CookList;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Step;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one Probe per stored cook, in stored order. onProbeDataReceived indexes these by list
 * position 0 to 5.
 */
public class ProbeManager {
    private static final String TAG = "b";

    private RecordList alarmList;
    private ArrayList<Probe> probes;

    private Application app;

    public ProbeManager(Application app) {
        this.app = app;
        probes = new ArrayList<>();
        alarmList = new RecordList();
        alarmList.setRecords(new ArrayList<>());

        CookList saveProbeList = ProbeStore.loadProbeList(app);
        for (int i=0; i<saveProbeList.getCooks().size(); i++) {
            Cook cook = saveProbeList.getCooks().get(i);
            Probe p = new Probe();
            p.setCook(cook);
            p.setSampleCount(0);
            p.setDisplayTemp(0);
            // 0xFFF6 is 65526, the same value resetProbes assigns.
            p.setProbeTemp(0xFFF6);

            probes.add(p);
        }
    }

    private void checkSleepTimeout(Probe p) {
        Date lu = p.getLastUpdate();
        boolean ready = p.isReady();

        if (lu!=null && ready) {
            Date d = new Date();
            long diffms = d.getTime() - lu.getTime();
            // Integer division floors, so 119,999 ms gives 1 minute. The probe sleeps once whole
            // minutes reach the sleep setting.
            long diffMin = diffms / 1000 / 60;
            LogUtils.debug(TAG, "checkUpdateSleepTime, diffms: " + diffms + ", diffMin: " + diffMin);
            if (diffMin >= MeatHelper.loadSettings(app).getSelectedId()) {
                p.setReady(false);
                p.setConnected(false);
            }
        }
    }

    private void showTempAlarm(int id, int curTemp, int alarm) {
        Record r = new Record();
        r.setTemperature(id);
        r.setTime(new Date());
        r.setChannel(1);
        r.setTargetTemp(curTemp);
        r.setAlarmTemp(alarm);

        ((MyApplication)app).startWarningDialogActivity(r);
    }

    private void showStatusAlarm(int id) {
        Record r = new Record();
        r.setTemperature(id);
        r.setTime(new Date());
        r.setChannel(0);
        // Requires a probe with this id, because a missing one throws on getName.
        r.setLabel(findProbe(id).getName());

        ((MyApplication)app).startWarningDialogActivity(r);
    }

    public void removeAlarm(int id) {
        ArrayList<Record> toRemove = new ArrayList<>();
        if (alarmList == null) return;
        for (Record r: alarmList.getRecords()) {
            // Keeps every record whose id differs from the given one and replaces the list with
            // them.
            if (r.getTemperature() != id) {
                toRemove.add(r);
            }
        }

        alarmList.setRecords(toRemove);
    }

    public void clearAlarms() {
        if (alarmList!=null) {
            alarmList.getRecords().clear();
        }
    }

    public void resetProbes() {
        for (Probe p : probes) {
            p.setLastUpdate(null);
            p.setReady(false);
            p.setConnected(false);
            p.setProbeTemp(65526);
        }
    }

    public RecordList getAlarmList() {
        return alarmList;
    }

    public Probe findProbe(int id) {
        for (Probe p: probes) {
            // Probes are matched by their cook's step index, not by list position. Returns null
            // when none matches.
            if (p.getCook().getStepIndex() == id) {
                return p;
            }
        }
        return null;
    }

    public ArrayList<Probe> getProbes() {
        return probes;
    }

    public void checkProbes() {
        for (Probe p: probes) {
            // Runs on every call for every probe: a probe in range is paused and raises a status
            // alarm each time.
            p.tick();

            if (p.isInRange()) {
                p.setPaused(true);
                showStatusAlarm(p.getCook().getStepIndex());
            }

            checkSleepTimeout(p);
        }
    }

    public void clearProbe(final int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setConnected(false);
            p.setLastUpdate(null);
            p.setReady(false);
            p.getCook().setRecipe(null);
        }

        // The stored recipe is cleared even when no probe in memory has this id.
        ProbeStore.updateProbeAlarm(app, id, null);

        new Thread(new Runnable(){
            @Override
            public void run() {
                TempMonitorManager.getInstance().updateTempRangeSetById(id);
            }
        }).start();
    }

    public void resetProbe(final int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setDisplayTemp(0);
            p.setSampleCount(0);
            p.setPaused(false);
            p.setName("");
        }
    }

    public void setAlarmList(RecordList alarmList) {
        this.alarmList = alarmList;
    }

    public void startProbeTimer(int id) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setLastUpdate(new Date());
            p.setReady(true);
        }
    }

    public void setProbeTarget(final int id, int assigned) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setConnected(false);
            // Progress doubles as the icon index in ProbeStore, so assigned must be 0 to 5 for
            // icon lookups.
            p.getCook().setProgress(assigned);
        }

        ProbeStore.updateProbeTemp(app, id, assigned);
    }

    public void setProbeModel(final int id, Recipe alarm) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setConnected(false);
            p.setLastUpdate(null);
            p.setReady(false);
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
        // Both values at 0xffffff clear the alarm. If only tmin is 0xffffff, a single target is
        // set (mode 1). Otherwise a range is set (mode 2).
        if (tmax == 0xffffff && tmin == 0xffffff) {
            if (p != null) {
                p.setConnected(false);
                p.setLastUpdate(null);
                p.setReady(false);
                p.getCook().setRecipe(null);
            }
            ProbeStore.updateProbeAlarm(app, id, null);
            return;
        }

        Recipe alarm = ProbeStore.findProbeAlarm(app, id);
        // With no stored recipe, a disabled one is built with a single step of type 6 and a fresh
        // id.
        if (alarm == null) {
            alarm = new Recipe();
            alarm.setEnabled(false);
            alarm.setName("");
            ArrayList<Step> steps = new ArrayList<>();
            Step step = new Step();
            step.setType(6);
            steps.add(step);
            alarm.setSteps(steps);
            alarm.setId(MeatHelper.nextId(app));
        }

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
            p.setConnected(false);
            p.setLastUpdate(null);
            p.setReady(false);
            p.getCook().setRecipe(alarm);
        }
        ProbeStore.updateProbeAlarm(app, id, alarm);
    }

    public void setProbeStatus(int id, int offsetTemp, String name) {
        Probe p = findProbe(id);
        if (p != null) {
            p.setDisplayTemp(offsetTemp);
            p.setSampleCount(0);
            p.setPaused(false);
            p.setName(name);
        }
    }

    public void onProbeDataReceived(byte[] pVal) {
        for (int i = 0; i < 6; i++) {
            // Two bytes per probe, low byte first: bytes 0x34, 0x12 give 0x1234 = 4660. pVal needs
            // at least 12 bytes and probes at least 6 entries.
            int temperature = ((pVal[i*2] & 0xff) | ((int)(pVal[i*2+1] & 0xff)<<8)) & 0xffff;
            probes.get(i).setProbeTemp(temperature);
            probes.get(i).addSample(temperature);

            // An invalid reading drops the warning and stops the timer.
            if (!probes.get(i).isProbeTempValid()) {
                ((MyApplication) app).clearWarningInfo(i);
                probes.get(i).setConnected(false);
                probes.get(i).setLastUpdate(null);
                probes.get(i).setReady(false);
            }

            int tempAlarm = probes.get(i).getAlarmState();
            // Raises the alarm once per episode. Connected is set here and cleared again when the
            // alarm state returns to 0.
            if (!probes.get(i).isConnected() && !probes.get(i).isReady() && tempAlarm != 0) {
                probes.get(i).setConnected(true);

                // Alarm re-enable is sent only if the timer was running, and the id sent is
                // 1-based.
                if (probes.get(i).getLastUpdate() != null) {
                    final int index = i;
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            TempMonitorManager.getInstance().sendEnableAlarm(index+1);
                        }
                    }).start();
                }

                probes.get(i).setLastUpdate(null);
                // The dialog gets the list position i as id, not the cook's step index.
                showTempAlarm(i, probes.get(i).getProbeTemp(), tempAlarm);
            } else if (probes.get(i).isConnected() && tempAlarm == 0) {
                ((MyApplication) app).clearWarningInfo(i);
                probes.get(i).setConnected(false);
            }

            LogUtils.debug(TAG, "i: " + i + ", temp: " + temperature);
        }
    }


    /**
     * The device's notice that a probe was unplugged; id is its 1-based position. The probe then
     * reads as invalid, its warning is dropped and its timer stops.
     */
    public void onProbeDisconnected(int id) {
        Probe p = probes.get(id - 1);
        p.setProbeTemp(0xFFF6);
        ((MyApplication) app).clearWarningInfo(id - 1);
        p.setConnected(false);
        p.setLastUpdate(null);
        p.setReady(false);
    }
}
