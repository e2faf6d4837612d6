/*
 * Checks where the launcher leads after the splash: to the pairing screen when no device is saved,
 * and to the main screen when one is. screenAfterSplash lets 2 s of main-looper time pass before
 * reading which activity was started next.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Class<?> screenAfterSplash() {
        AppHost.allowScanning();
        AppHost.startFromLauncher();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return AppHost.openNext().getClass();
    }

    @Test
    public void launcherOpensPairingWithoutSavedDevice() {
        assertEquals(PairNewActivity.class, screenAfterSplash());
    }

    @Test
    public void launcherOpensMainScreenWithSavedDevice() {
        DeviceInfo device = new DeviceInfo();
        device.setAddress(AppHost.ADDRESS);
        device.setName("BBQ");
        // The device is saved before the launch so that the splash screen finds it.
        MeatHelper.setPairedDevice(AppHost.allowScanning(), device);
        assertEquals(MainActivity.class, screenAfterSplash());
    }
}
