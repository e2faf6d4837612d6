/*
 * Connects the app to a StandInThermometer and checks how its packets reach the main screen's
 * probe rows and the probe list held by TempMonitorManager. connectedMain saves the device and
 * opens a connected main screen. Each test then sends packets and runs the thermometer briefly
 * before reading AppHost.probeRows or probes(). The tests cover the display unit, the ordering of
 * unplugged probes, alarm settings turned into presets, and an unplugged notice.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private static final int OFF = StandInThermometer.UNPLUGGED;

    private StandInThermometer thermometer;

    private Activity connectedMain() {
        AppHost.allowScanning();
        AppHost.saveDevice("BBQ stand-in");
        thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        return AppHost.openConnectedMain(thermometer);
    }

    private List<Probe> probes() {
        return TempMonitorManager.getInstance().getProbeManager().getProbes();
    }

    @Test
    public void temperaturesShowInChosenUnitWithUnpluggedLast() {
        Application app = AppHost.allowScanning();
        Settings2 settings = MeatHelper.loadSettings(app);
        settings.setUseCelsius(true);
        // Saved before connecting so that the main screen shows Celsius from the start.
        MeatHelper.saveSettings(app, settings);
        Activity main = connectedMain();

        thermometer.sendTemperatures(OFF, 25, OFF, 60, OFF, 101);
        thermometer.run(Duration.ofMillis(500));

        // Plugged probes 2, 4 and 6 come first with their readings, and the unplugged ones follow
        // in number order without a temperature.
        assertEquals(Arrays.asList("2  No preset  25°C", "4  No preset  60°C", "6  No preset  101°C",
                "1  No preset", "3  No preset", "5  No preset"), AppHost.probeRows(main));
    }

    @Test
    public void deviceAlarmSettingsBecomePresets() {
        Activity main = connectedMain();
        int none = 0xFFF;
        // probe 1 a target of 140 °F, probe 3 a range of 100 to 200 °F, the others none
        thermometer.sendAllAlarmSettings(new int[] {140, none, 200, none, none, none},
                new int[] {none, none, 100, none, none, none});
        thermometer.run(Duration.ofMillis(300));

        // A target alone shows one temperature, while a range shows the high value and then the
        // low one.
        assertEquals("1  Custom  140°F", AppHost.probeRows(main).get(0));
        assertEquals("3  Custom  200°F  100°F", AppHost.probeRows(main).get(2));
        // Probe 2 was sent no alarm, so it has no recipe.
        assertNull(probes().get(1).getCook().getRecipe());

        thermometer.sendAlarmSetting(2, 1, 212, 0); // probe 2: a target of 212 °F
        thermometer.sendAlarmSetting(1, 0, 0, 0); // probe 1: none
        thermometer.run(Duration.ofMillis(300));

        assertEquals("2  Custom  212°F", AppHost.probeRows(main).get(1));
        // The row shows 212 °F, and the stored target is its Celsius value: (212 - 32) / 1.8 =
        // 100.
        assertEquals(100f, probes().get(1).getCook().getRecipe().getSteps().get(0).getTargetTemp(), 0.01f);
        // Sending none for probe 1 clears the custom preset it had before.
        assertNull(probes().get(0).getCook().getRecipe());
    }

    @Test
    public void unpluggedNoticeInvalidatesThatProbe() {
        connectedMain();
        thermometer.sendTemperatures(20, 30, 40, OFF, OFF, OFF);
        thermometer.run(Duration.ofMillis(500));

        // The notice names probe 2, which is list index 1, so only that entry turns invalid while
        // its neighbours keep their readings.
        thermometer.sendProbeUnplugged(2);
        thermometer.run(Duration.ofMillis(300));

        assertTrue(probes().get(0).isProbeTempValid());
        assertFalse(probes().get(1).isProbeTempValid());
        assertTrue(probes().get(2).isProbeTempValid());
    }
}
