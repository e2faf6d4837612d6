/*
 * Robolectric checks of the alarm history screen: alarms are written through AlarmStore, the
 * screen is opened from the main screen's alarm icon or started directly, and rows must come
 * newest first. The titles asserted below show type 0 reading as a timer alarm, 1 as a temperature
 * alarm and 2 as a device connection alarm, with probe index i shown as Probe i + 1.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.AlarmStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryTest {

    /**
     * Only type, probe and time vary; temperature 70 and alarm state 3 are the same for every
     * record.
     */
    private static Record record(int channel, int probe, long time) {
        Record r = new Record();
        r.setAlarmType(channel);
        r.setProbeIndex(probe);
        r.setProbeTemp(70);
        r.setAlarmState(3);
        r.setTime(new Date(time));
        return r;
    }

    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstAndDeleteAllLeavesTheEmptyView() {
        AppHost.allowScanning();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started while the main screen was set up, so the next started activity
        // is the one the alarm icon opens.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        long now = System.currentTimeMillis();
        AlarmStore.addAlarm(main, record(1, 1, now - 120_000));
        AlarmStore.addAlarm(main, record(0, 4, now));
        AlarmStore.addAlarm(main, record(2, 0, now - 60_000));

        main.findViewById(R.id.ivTopAlarm).performClick();
        Activity history = AppHost.openNext();
        ListView list = history.findViewById(R.id.lvList);
        // The list is measured and laid out by hand so that getChildAt returns its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Newest first: now is record(0, 4), now minus 60 s is record(2, 0), now minus 120 s is
        // record(1, 1).
        assertEquals("Probe 5 - Timer ended", title(list, 0));
        assertEquals("Device - Connection", title(list, 1));
        assertTrue(title(list, 2).startsWith("Probe 2 - Temp."));
        assertEquals(View.GONE, history.findViewById(R.id.rlNoAlarms).getVisibility());

        history.findViewById(R.id.ivDelete).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.rlNoAlarms).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, AlarmStore.getAlarms(main).size());
    }

    @Test
    public void aLongHistoryWithAlarmsOfTheSameSecondStillOpensNewestFirst() {
        // The store keeps whole seconds, so alarms of one packet share their time.
        long newest = System.currentTimeMillis() / 1000 * 1000;
        RecordList history = new RecordList();
        history.setRecords(new ArrayList<>());
        Random random = new Random(1);
        // Seed 1 repeats the same times each run: 0 to 19 whole seconds before newest, so some of
        // these may equal newest too.
        for (int i = 0; i < 300; i++) {
            history.getRecords().add(record(1, 0, newest - random.nextInt(20) * 1000L));
        }
        history.getRecords().add(record(0, 2, newest));
        AlarmStore.saveAlarmList(AppHost.allowScanning(), history);

        Activity screen = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        Record first = (Record) ((ListView) screen.findViewById(R.id.lvList)).getAdapter().getItem(0);
        // Only the time is compared, since a type 1 record can tie with the type 0 one at newest.
        assertEquals(newest, first.getTime().getTime());
    }
}
