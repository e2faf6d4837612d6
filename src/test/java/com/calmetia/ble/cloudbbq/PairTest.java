/*
 * Walks the step-by-step pairing screen with a StandInThermometer, from the first page to a saved
 * device. Each stage is read from whichever fragment sits in the container. The start button
 * brings the scanning page with a 60 s countdown, and advertising until connected brings the third
 * page with a 20 s countdown. The device's ready indication then saves the address and opens the
 * main screen.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.fragment.PairSub1Fragment;
import com.calmetia.ble.cloudbbq.fragment.PairSub2Fragment;
import com.calmetia.ble.cloudbbq.fragment.PairSub3Fragment;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairTest {

    private static Fragment page(PairActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void stepByStepPairingScansFindsAndSavesTheThermometer() {
        Application app = AppHost.allowScanning();
        StandInThermometer thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        PairActivity screen = Robolectric.buildActivity(PairActivity.class, new Intent(app, PairActivity.class)).setup().get();
        TextView count = screen.findViewById(R.id.tvPairCount);
        assertTrue(page(screen) instanceof PairSub1Fragment);

        // Start: the scanning page with the 60 s countdown; its image steps a level each 500 ms.
        screen.findViewById(R.id.rlPairBottom).performClick();
        // Idling commits the fragment swap before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(screen) instanceof PairSub2Fragment);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The regex accepts any number of seconds left, so only the countdown's form and its 60 s
        // total are checked.
        assertTrue(count.getText().toString(), count.getText().toString().matches("\\(\\d+/60\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ImageView scanning = page(screen).getView().findViewById(R.id.ivScanning);
        // At one level per 500 ms, 1000 ms gives level 2; 1500 ms later, 2500 ms in all, the level
        // reads 0 again.
        assertEquals(2, scanning.getDrawable().getLevel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, scanning.getDrawable().getLevel());

        // Found: the connected thermometer brings the next page with a 20 s countdown.
        for (int i = 0; i < 10 && !(page(screen) instanceof PairSub3Fragment); i++) {
            thermometer.advertise();
            thermometer.run(Duration.ofSeconds(1));
        }
        assertTrue(page(screen) instanceof PairSub3Fragment);
        assertTrue(count.getText().toString().matches("\\(\\d+/20\\)"));

        // Done: the device's ready indication saves it and opens the main screen.
        thermometer.sendReady();
        thermometer.run(Duration.ofMillis(200));
        // A finishing pairing screen and a stored address show that the device was saved before
        // the main screen opened.
        assertTrue(screen.isFinishing());
        assertEquals(AppHost.ADDRESS, MeatHelper.getPairedDevice(app).getAddress());
        assertEquals(MainActivity.class, AppHost.openNext().getClass());
    }
}
