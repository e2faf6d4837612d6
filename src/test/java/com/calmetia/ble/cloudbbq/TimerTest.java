/*
 * Checks the per-probe timer. It covers opening the timer screen from a probe row's clock icon,
 * setting a length and label, and the label's 160-character limit. It also covers resetting the
 * work time only after confirming, removing the timer, and ProbeManager running a timer out into
 * the alarm screen once. Each test starts the main screen with all probes unplugged and reaches
 * probes through TempMonitorManager's ProbeManager.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.ProbeManager;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.dorravik.libs.utils.ActivityStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private MainActivity main;

    @Before
    public void openMainScreen() {
        // Activities kept by the shared ActivityStack from earlier tests are dropped first.
        ActivityStack.getInstance().getActivities().clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppHost.allowScanning();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activities started during startup are cleared, so openNext finds only the screens a
        // test opens.
        shadowOf(main.getApplication()).clearNextStartedActivities();
    }

    /** Taps the clock icon of a row of the main list (all probes unplugged: row n is probe n + 1). */
    private Activity openTimer(int row) {
        // probeRows measures and lays out the list, which creates the row views getChildAt needs;
        // the texts it returns are not used here.
        AppHost.probeRows(main);
        ((ListView) main.findViewById(R.id.lvList)).getChildAt(row).findViewById(R.id.ch1_iv_clock).performClick();
        return AppHost.openNext();
    }

    private static void seconds(int s) {
        // Advances the main looper's clock by s seconds and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void clockIconSetsATimerThatRunsOutIntoTheTimerAlarm() {
        Activity timer = openTimer(1);
        // Row 1 opens the timer of probe 2, whose title is shown in brackets.
        assertEquals("(Probe 2)", ((TextView) timer.findViewById(R.id.tvTitle)).getText().toString());
        ((NumberPicker) timer.findViewById(R.id.npSecond)).setValue(3);
        ((EditText) timer.findViewById(R.id.edtTime)).setText("Turn the ribs");
        timer.findViewById(R.id.tvSet).performClick();
        assertTrue(timer.isFinishing());

        Probe probe = TempMonitorManager.getInstance().getProbeManager().findProbe(1);
        // The seconds picker set to 3 gives a length of 3, so five simulated seconds pass its end.
        assertEquals(3, probe.getTimerLength());
        seconds(5);
        assertTrue(probe.isTimerAlarmed());
        Activity alarm = AppHost.openNext();
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.llTimer).getVisibility());
        assertEquals("Probe 2", ((TextView) alarm.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Turn the ribs", ((TextView) alarm.findViewById(R.id.tvToast)).getText().toString());
    }

    @Test
    public void timerScreenLimitsTheLabelRemovesAndResetsAfterConfirming() {
        ProbeManager probes = TempMonitorManager.getInstance().getProbeManager();
        Probe probe = probes.findProbe(0);
        // Probe 1 starts with a timer of 600 labelled "old" and a work time of 90, which is shown
        // as hours, minutes and seconds: 00:01:30.
        probes.setTimer(0, 600, "old");
        probe.setWorkTime(90);
        Activity timer = openTimer(0);
        assertEquals("00:01:30", ((TextView) timer.findViewById(R.id.tvStartTime)).getText().toString());

        // Typing a 161st character is undone.
        EditText label = timer.findViewById(R.id.edtTime);
        // 160 'a' characters fill the label; inserting one more at the end leaves the length at
        // 160.
        label.setText(new String(new char[160]).replace('\0', 'a'));
        label.setSelection(160);
        label.getText().insert(160, "b");
        assertEquals(160, label.getText().length());
        assertEquals("160/160", ((TextView) timer.findViewById(R.id.tvCounts)).getText().toString());
        // Pasting several characters keeps the first ones that fit, wherever the cursor is.
        label.setText("a".repeat(158));
        // 158 characters plus the 4 pasted would make 162, so only "b" and "c" stay, inserted at
        // 100, and the cursor ends after them at 102.
        label.setSelection(100);
        label.getText().insert(100, "bcde");
        assertEquals("a".repeat(100) + "bc" + "a".repeat(58), label.getText().toString());
        assertEquals(102, label.getSelectionStart());
        assertEquals("160/160", ((TextView) timer.findViewById(R.id.tvCounts)).getText().toString());

        // The work time is reset only after the user confirms.
        timer.findViewById(R.id.ivReset).performClick();
        // Cancelling the confirm dialog leaves the work time at 90; the sure button sets both it
        // and the shown time to zero.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertEquals(90, probe.getWorkTime());
        timer.findViewById(R.id.ivReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        assertEquals(0, probe.getWorkTime());
        assertEquals("00:00:00", ((TextView) timer.findViewById(R.id.tvStartTime)).getText().toString());

        // Remove clears both the length and the label.
        timer.findViewById(R.id.tvRemove).performClick();
        assertEquals(0, probe.getTimerLength());
        assertEquals("", probe.getTimerLabel());
    }

    @Test
    public void aTimerRunsOutOnceAfterItsLength() {
        ProbeManager probes = TempMonitorManager.getInstance().getProbeManager();
        Probe probe = probes.findProbe(3);
        // With a length of 2, the first two checks leave the timer running and the third runs it
        // out, starting the warning screen.
        probes.setTimer(3, 2, "lid");
        probes.checkProbes();
        probes.checkProbes();
        assertFalse(probe.isTimerAlarmed());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        probes.checkProbes();
        assertTrue(probe.isTimerAlarmed());
        assertEquals(WarningDialogActivity.class.getName(),
                shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A later check starts no second screen, and the alarm list holds one record.
        probes.checkProbes();
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(1, probes.getAlarmList().getRecords().size());
    }
}
