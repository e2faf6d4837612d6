/*
 * Robolectric checks of how the app connects to its paired thermometer, driven by a
 * StandInThermometer that thermometer() installs and saves as the paired device. They cover the
 * setup written after reconnecting, the retry of an unanswered connect, the disconnect alarm,
 * Bluetooth switching off and the connection icon. The app works partly on its own threads, so the
 * checks mix idling the main looper with polling through waitFor; scans and connect attempts are
 * read from Robolectric shadows of the adapter and remote device.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private StandInThermometer thermometer(int deviceType) {
        AppHost.allowScanning();
        AppHost.saveDevice("BBQ stand-in");
        return new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", deviceType).install();
    }

    @Test
    public void savedDeviceIsReconnectedAndSetUp() {
        Application app = AppHost.allowScanning();
        // Probe index 1 gets the first recipe's step 2 alarm, which shows up below as probe byte 2
        // with 140, that is 60 °C in °F (60 × 9 / 5 + 32).
        Recipe beef = MeatHelper.loadSettings(app).getRecipes().get(0);
        beef.setCurrentStep(2); // 60 °C
        ProbeStore.updateProbeAlarm(app, 1, beef);
        StandInThermometer thermometer = thermometer(1);

        AppHost.openConnectedMain(thermometer);

        List<byte[]> packets = new ArrayList<>();
        for (byte[] write : thermometer.writesTo(StandInThermometer.COMMAND_UUID)) {
            // Empty writes are skipped so only command packets are counted.
            if (write.length > 0) {
                packets.add(write);
            }
        }
        // unit (1 for the default unit), alarm interval 5 min; then probe 2's target in °F (type 1)
        assertArrayEquals(new byte[] {0x23, 1, 5, 0, 0, 0, 0, 0x23}, packets.get(0));
        assertArrayEquals(new byte[] {0x22, 2, 1, (byte) 140, 0, 0, 0, 0x22}, packets.get(1));
        // No other packet may follow these two.
        assertEquals(2, packets.size());
        // The version the thermometer reports is stored with the paired device.
        assertEquals("V1.00", MeatHelper.getPairedDevice(app).getVersion());
    }

    @Test
    public void unansweredConnectIsRetriedAfterTenSeconds() {
        StandInThermometer thermometer = thermometer(1);
        AppHost.startFromLauncher();
        // The scan starts on an app thread, hence the polling after the main looper has run two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.openNext();
        waitFor(() -> !scanCallbacks().isEmpty());
        thermometer.advertise(); // the connect is never answered
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> gattCount() == 1);
        // Nine seconds after the connect no new scan has started; two more make eleven, past the
        // ten seconds, and scanning resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(scanCallbacks().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !scanCallbacks().isEmpty());
        thermometer.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // A second connect attempt, which this time is answered.
        waitFor(() -> gattCount() == 2);
        thermometer.run(Duration.ofSeconds(1));
        assertEquals(2, gattCount());
        assertTrue(TempMonitorManager.getInstance().isConnected());
    }

    @Test
    public void lostConnectionOpensDisconnectAlarm() {
        StandInThermometer thermometer = thermometer(1);
        AppHost.openConnectedMain(thermometer);

        // Without a MediaInfo for its data source, Robolectric's ShadowMediaPlayer fails when the
        // app prepares the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the alarm sound
        thermometer.dropConnection();
        thermometer.run(Duration.ofMillis(500));

        Activity warning = AppHost.openNext();
        assertEquals(WarningDialogActivity.class, warning.getClass());
        assertEquals(View.VISIBLE, warning.findViewById(R.id.llDisconnect).getVisibility());
        assertEquals(warning.getString(R.string.phone_disconnected),
                ((TextView) warning.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void bluetoothSwitchedOffClosesTheConnection() {
        StandInThermometer thermometer = thermometer(1);
        AppHost.openConnectedMain(thermometer);

        // The broadcast the system sends when Bluetooth turns off; idling the looper delivers it
        // to the app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TempMonitorManager.getInstance().isConnected());
    }

    @Test
    public void connectionIconDisconnectsAndReconnects() {
        StandInThermometer thermometer = thermometer(1);
        Activity main = AppHost.openConnectedMain(thermometer);
        View battery = main.findViewById(R.id.rlBatteryInfo);
        assertEquals(View.VISIBLE, battery.getVisibility());

        // The same icon toggles: this click disconnects and hides the battery panel, the next one
        // scans again.
        main.findViewById(R.id.ivBtState).performClick();
        assertEquals(View.GONE, battery.getVisibility());
        assertFalse(TempMonitorManager.getInstance().isConnected());

        main.findViewById(R.id.ivBtState).performClick();
        // Advertising only after a scan callback is registered, so the scan can see it.
        waitFor(() -> !scanCallbacks().isEmpty());
        thermometer.advertise();
        thermometer.run(Duration.ofSeconds(1));
        assertTrue(TempMonitorManager.getInstance().isConnected());
        assertEquals(View.VISIBLE, battery.getVisibility());
    }

    private int gattCount() {
        // Each connect attempt adds a BluetoothGatt to the shadow device, and the earlier attempt
        // stays in the count, so the retry check expects two.
        return shadowOf(StandInThermometer.adapter().getRemoteDevice(AppHost.ADDRESS)).getBluetoothGatts().size();
    }

    private Set<?> scanCallbacks() {
        return shadowOf(StandInThermometer.adapter()).getLeScanCallbacks();
    }

    /** Waits for the app's own threads. */
    private void waitFor(BooleanSupplier condition) {
        // At most 400 tries 5 ms apart, about two seconds; on timeout it returns quietly and the
        // next assertion fails instead.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
