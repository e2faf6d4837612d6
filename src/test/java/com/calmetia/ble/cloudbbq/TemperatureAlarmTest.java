/*
 * Drives the probe alarms end to end. Each test sets a recipe or step on a probe through the
 * shared ProbeManager and feeds temperature packets as the device would. It then opens whatever
 * screen the app started and checks the alarm screen, its sound and vibration, snoozing and the
 * stored alarm history. Setup clears leftovers from earlier tests and starts the main screen
 * before the ProbeManager is taken from TempMonitorManager's instance.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.AlarmStore;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeManager;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;
import com.dorravik.libs.utils.ActivityStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemperatureAlarmTest {

    /**
     * Every MediaPlayer the app creates, in order of creation; the tests expect players.get(0) to
     * be the one the alarm plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity main;
    private ProbeManager probes;

    @Before
    public void openMainScreen() {
        // The shared ActivityStack instance outlives a single test, so activities left by an
        // earlier test are dropped first.
        ActivityStack.getInstance().getActivities().clear();
        // Robolectric's MediaPlayer plays only media it has info for; giving every source empty
        // info lets the alarm sound start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppHost.allowScanning();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activities the main screen started while opening, so the first
        // AppHost.openNext in a test sees only what the test caused.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        probes = TempMonitorManager.getInstance().getProbeManager();
    }

    /** One temperature packet as TempMonitorManager hands it on: probe 1 at this value, the rest unplugged. */
    private void firstProbeAt(int celsius) {
        // Each reading is two bytes, low byte first: 50 gives 50, 0 and 300 gives 44, 1. Each pair
        // -10, -1 is the two bytes of 0xFFF6, StandInThermometer's UNPLUGGED value.
        byte[] packet = {(byte) celsius, (byte) (celsius >> 8), -10, -1, -10, -1, -10, -1, -10, -1, -10, -1};
        probes.onProbeDataReceived(packet);
        // Runs the work the packet posted on the main thread, so started screens and alarm state
        // are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Vibrator vibrator() {
        return (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static Step step(int type, float target, float upper, float lower) {
        Step step = new Step();
        step.setType(type);
        step.setTargetTemp(target);
        step.setUpperLimit(upper);
        step.setLowerLimit(lower);
        return step;
    }

    @Test
    public void probeReachingItsTargetRingsOnceAndOkSnoozesIt() {
        Recipe beef = MeatHelper.loadSettings(main).getRecipes().get(0);
        probes.findProbe(0).getCook().setRecipe(beef);
        // The first beef recipe's target lies above 48 and at most 50: 48 starts no screen, while
        // 50 opens the alarm.
        firstProbeAt(48);
        assertNull(AppHost.openNext());

        firstProbeAt(50);
        Activity alarm = AppHost.openNext();
        assertEquals("Probe 1", text(alarm, R.id.tvTitle));
        assertEquals("Beef", text(alarm, R.id.tvMeat));
        assertEquals("Rare", text(alarm, R.id.tvRare));
        assertEquals(TempUtils.formatTemperature(main, false, 50), text(alarm, R.id.tvContent));
        assertEquals("Target temperature reached", text(alarm, R.id.tvToast));
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // While the alarm is still open, a further rise starts no second alarm screen.
        firstProbeAt(51);
        assertNull(AppHost.openNext());

        alarm.findViewById(R.id.tvOk).performClick();
        assertTrue(alarm.isFinishing());
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // OK stops sound and vibration, closes the screen and snoozes the probe; dropping to 45
        // and rising to 52 then rings nothing, and the store holds only the first alarm.
        assertTrue(probes.findProbe(0).isSnoozed());
        firstProbeAt(45);
        firstProbeAt(52);
        assertNull(AppHost.openNext());
        assertEquals(1, AlarmStore.getAlarms(main).size());
    }

    @Test
    public void soundAndVibrationFollowTheSettingsAndMoreOpensTheHistory() {
        Settings2 settings = MeatHelper.loadSettings(main);
        settings.setRingtoneOn(false);
        MeatHelper.saveSettings(main, settings);
        Recipe beef = settings.getRecipes().get(0);
        probes.findProbe(0).getCook().setRecipe(beef);
        firstProbeAt(60);
        Activity alarm = AppHost.openNext();
        assertFalse(players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());

        alarm.findViewById(R.id.rlMore).performClick();
        assertEquals(AlarmListActivity.class, AppHost.openNext().getClass());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void alarmStateOfAStep() {
        Probe probe = probes.findProbe(0);
        Recipe recipe = new Recipe();
        recipe.setSteps(new ArrayList<>());
        recipe.getSteps().add(step(2, 0, 80, 52));
        recipe.getSteps().add(step(1, 60, 0, 0));
        probe.getCook().setRecipe(recipe);
        // For the range step from 52 to 80, a reading of 60 gives state 0, reaching 80 gives 1 and
        // reaching 52 gives 2, so each limit itself counts as outside the range.
        probe.setProbeTemp(60);
        assertEquals(0, probe.getAlarmState());
        probe.setProbeTemp(80);
        assertEquals(1, probe.getAlarmState());
        probe.setProbeTemp(52);
        assertEquals(2, probe.getAlarmState());

        // Switching to the target step rates the same 52 reading as 0; at the target of 60 it is
        // 3, and 0xFFF6 gives 0.
        recipe.setCurrentStep(1);
        assertEquals(0, probe.getAlarmState());
        probe.setProbeTemp(60);
        assertEquals(3, probe.getAlarmState());
        probe.setProbeTemp(0xFFF6);
        assertEquals(0, probe.getAlarmState());
    }

    @Test
    public void leavingTheRangeRingsOncePerEpisode() {
        Recipe smoke = new Recipe();
        smoke.setSteps(new ArrayList<>());
        smoke.getSteps().add(step(2, 0, 80, 52));
        probes.findProbe(0).getCook().setRecipe(smoke);
        // 50 is below the low limit of 52 on the only step.
        firstProbeAt(50);
        Activity low = AppHost.openNext();
        assertEquals("Temperature below the low limit", text(low, R.id.tvToast));

        // Back in range the open alarm closes; leaving again is a new episode.
        firstProbeAt(60);
        assertTrue(low.isFinishing());
        firstProbeAt(85);
        assertEquals("Temperature above the high limit", text(AppHost.openNext(), R.id.tvToast));
        // Both episodes, low and high, are stored.
        assertEquals(2, AlarmStore.getAlarms(main).size());
    }

    @Test
    public void snoozeEndsWhenTheAlarmIntervalHasPassed() {
        Settings2 settings = MeatHelper.loadSettings(main);
        // With an interval of 10, a snooze begun 9 minutes 30 seconds ago still holds and one
        // begun exactly 10 minutes ago ends, so the interval counts in minutes and ends once it is
        // reached.
        settings.setAlarmInterval(10);
        MeatHelper.saveSettings(main, settings);
        probes.findProbe(0).getCook().setRecipe(settings.getRecipes().get(0));
        firstProbeAt(50);
        AppHost.openNext().findViewById(R.id.tvOk).performClick();
        Probe probe = probes.findProbe(0);

        probe.setSnoozeStart(new Date(System.currentTimeMillis() - 9 * 60_000 - 30_000));
        // Snoozed state is read only after checkProbes has run over the probes.
        probes.checkProbes();
        assertTrue(probe.isSnoozed());
        firstProbeAt(50);
        assertNull(AppHost.openNext());

        probe.setSnoozeStart(new Date(System.currentTimeMillis() - 10 * 60_000));
        probes.checkProbes();
        assertFalse(probe.isSnoozed());
        firstProbeAt(50);
        assertEquals(WarningDialogActivity.class, AppHost.openNext().getClass());
    }
}
