/*
 * Drives the pairing flow under Robolectric with a StandInThermometer installed at
 * AppHost.ADDRESS. Each test reaches the pairing screen through pairingScreen, which launches the
 * app, advances two seconds of simulated time and takes the next started activity. The tests check
 * three things: advertising leads to a saved device and the main screen, the Bluetooth-off banner
 * follows adapter state broadcasts, and leaving takes two back presses.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Both fields are set by pairingScreen, and bluetoothState and the advertising loop read them,
     * so pairingScreen must run first in each test.
     */
    private Application app;
    private StandInThermometer thermometer;

    private Activity pairingScreen() {
        app = AppHost.allowScanning();
        thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        AppHost.startFromLauncher();
        thermometer.run(Duration.ofSeconds(2));
        return AppHost.openNext();
    }

    @Test
    public void pairingSavesAdvertisedDeviceAndOpensMainScreen() {
        Activity pairing = pairingScreen();
        // Runs up to 20 one-second advertising rounds and stops as soon as any activity has been
        // started; peeking leaves the started intent queued.
        for (int s = 0; s < 20 && shadowOf(app).peekNextStartedActivity() == null; s++) {
            thermometer.advertise();
            thermometer.run(Duration.ofSeconds(1));
        }

        assertEquals(MainActivity.class, AppHost.openNext().getClass());
        assertTrue(pairing.isFinishing());
        DeviceInfo saved = MeatHelper.getPairedDevice(app);
        assertEquals(AppHost.ADDRESS, saved.getAddress());
        // The stored name is the one given to the StandInThermometer constructor and advertised by
        // it.
        assertEquals("BBQ stand-in", saved.getName());
    }

    @Test
    public void bluetoothOffShowsBannerThatAsksToEnable() {
        Activity pairing = pairingScreen();
        View banner = pairing.findViewById(R.id.llBleOpenPair);
        assertEquals(View.GONE, banner.getVisibility());

        // The adapter is switched off before the broadcast, so any state the screen reads from it
        // agrees with STATE_OFF.
        shadowOf(StandInThermometer.adapter()).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner asks Android to turn Bluetooth on with an ACTION_REQUEST_ENABLE intent
        // started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(pairing).getNextStartedActivityForResult().intent.getAction());

        shadowOf(StandInThermometer.adapter()).setEnabled(true);
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void backTwiceExits() {
        Activity pairing = pairingScreen();
        // The first press only shows the main_exit toast and keeps the screen open; the second
        // press finishes it.
        pairing.onBackPressed();
        assertFalse(pairing.isFinishing());
        assertEquals(pairing.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
        pairing.onBackPressed();
        assertTrue(pairing.isFinishing());
    }

    private void bluetoothState(int state) {
        // Runs 100 ms after the broadcast, so the screen's receiver has handled it before the
        // caller asserts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        thermometer.run(Duration.ofMillis(100));
    }
}
