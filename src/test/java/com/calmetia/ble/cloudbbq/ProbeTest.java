/*
 * Walks through the single-probe screen opened for probe index 1. One test covers, in order, the
 * work-time counter and its confirmed reset, recolouring through the hexagon dialog, setting a
 * timer on EditTimeActivity, and opening the preset screen for the same probe. The
 * ActivityController is kept so the screen can be paused and resumed around the timer screen.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.view.HexagonsLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {

    @Test
    public void probeScreenCountsResetsRecoloursAndOpensTimerAndPresets() {
        Application app = RuntimeEnvironment.getApplication();
        // Index 1 is the second probe, hence the title "Probe 2".
        Intent intent = new Intent(app, ProbeActivity.class).putExtra(ProbeActivity.EXTRA_SELECT_PROBE, 1);
        ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class, intent).setup();
        ProbeActivity screen = controller.get();
        TextView workTime = screen.findViewById(R.id.tvStartTime);
        assertEquals("Probe 2", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());

        // Plugged-in probes count work time on each one-second tick; a confirmed reset starts over.
        TempMonitorManager.getInstance().getProbeManager().onProbeDataReceived(new byte[12]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three one-second ticks give 00:00:03.
        assertEquals("00:00:03", workTime.getText().toString());
        screen.findViewById(R.id.ivReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the reset is confirmed, one tick shows 00:00:01, so the count started over from
        // zero.
        assertEquals("00:00:01", workTime.getText().toString());

        // The fourth hexagon (row 0, column 2) is colour 3: saved and shown at once.
        screen.findViewById(R.id.rlProbeColor).performClick();
        HexagonsLayout hexagons = ShadowDialog.getLatestDialog().findViewById(R.id.hexagons_layout);
        hexagons.getChild(0, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        // Probe index 1 now stores colour 3, and the icon is redrawn from pro4.
        assertEquals(3, ProbeStore.loadProbeList(app).getCooks().get(1).getColorIndex());
        ImageView icon = screen.findViewById(R.id.ivProbeColor);
        assertEquals(R.mipmap.pro4, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A timer set on the timer screen shows when the user comes back.
        screen.findViewById(R.id.rlTimeSet).performClick();
        // The screen is paused before the timer screen is used, so resume below runs its resume
        // path, after which the new timer shows.
        controller.pause();
        EditTimeActivity timer = (EditTimeActivity) AppHost.openNext();
        ((NumberPicker) timer.findViewById(R.id.npMinute)).setValue(1);
        ((NumberPicker) timer.findViewById(R.id.npSecond)).setValue(30);
        // 1 minute and 30 seconds is shown as 00:01:30.
        timer.findViewById(R.id.tvSet).performClick();
        controller.resume();
        assertEquals("00:01:30", ((TextView) screen.findViewById(R.id.tvTimeSet)).getText().toString());

        screen.findViewById(R.id.rlTemp).performClick();
        DesiredTempManagerActivity presets = (DesiredTempManagerActivity) AppHost.openNext();
        // The preset screen gets the same probe index, 1.
        assertEquals(1, presets.getIntent().getIntExtra(DesiredTempManagerActivity.EXTRA_SELECT_PROBE, -1));
    }
}
