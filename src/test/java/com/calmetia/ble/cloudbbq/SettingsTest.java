/*
 * Covers SettingActivity, DeviceInfoActivity, MoreActivity, the about screen and LanguageManager's
 * locale mapping. connectedMainScreen pairs and connects a StandInThermometer and clears its setup
 * writes. lastCommand then waits for new writes on COMMAND_UUID, returns the last one and clears
 * them all. In the asserts, a device settings packet is 0x23, a unit flag, the alarm interval in
 * minutes, four zeros and 0x23, and interval choice i stands for 5 × (i + 1) minutes. Wheel popups
 * are driven by dragWheel's touch events and read with centreLabel; other choices are taps
 * followed by idling the main looper.
 */
package com.calmetia.ble.cloudbbq;

import static com.calmetia.ble.cloudbbq.standin.StandInThermometer.COMMAND_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.LanguageManager;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.dorravik.libs.view.CycleWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by connectedMainScreen; tests that skip it never read it.
     */
    private StandInThermometer thermometer;

    /** The main screen connected to the stand-in, its setup done and its writes cleared. */
    private MainActivity connectedMainScreen() {
        Application app = AppHost.allowScanning();
        DeviceInfo device = new DeviceInfo();
        device.setAddress(AppHost.ADDRESS);
        device.setName("BBQ");
        MeatHelper.setPairedDevice(app, device);
        thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 advertising rounds of 500 ms (50 s of simulated time), stopping once the
        // firmware version has been saved.
        for (int i = 0; i < 100 && MeatHelper.getPairedDevice(app).getVersion() == null; i++) {
            thermometer.advertise();
            thermometer.run(Duration.ofMillis(500));
        }
        // Lets the last writes of the device setup arrive before they are cleared.
        thermometer.run(Duration.ofMillis(500));
        thermometer.clearWrites();
        return main;
    }

    /** The last packet written to the command characteristic, waiting for the app's thread. */
    private byte[] lastCommand() {
        // Waits up to 50 × 100 ms for a first write, then clears every recorded write so the next
        // call sees only newer ones. If nothing arrived, get(-1) throws and the test fails.
        List<byte[]> writes = thermometer.writesTo(COMMAND_UUID);
        for (int i = 0; i < 50 && writes.isEmpty(); i++) {
            thermometer.run(Duration.ofMillis(100));
            writes = thermometer.writesTo(COMMAND_UUID);
        }
        thermometer.clearWrites();
        return writes.get(writes.size() - 1);
    }

    private static Settings2 saved() {
        return MeatHelper.loadSettings(RuntimeEnvironment.getApplication());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs work posted to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps OK in the confirmation dialog shown last. */
    private static void confirm() {
        // The dialog's content view is the root searched for tvSure.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tvSure);
    }

    /** Drags the wheel up by about this many rows, as a finger would, and lets it settle. */
    private static void dragWheel(CycleWheelView wheel, float rows) {
        // A row is a fifth of the wheel's height; the finger starts at the horizontal middle, one
        // pixel above the bottom edge.
        float row = wheel.getHeight() / 5f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() - 1;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each covering a tenth of the distance upward.
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - row * rows * i / 10, 0));
        }
        // Held still before lifting, so the wheel settles without a fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - row * rows, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - row * rows, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The label centred on the wheel; null while it rests between two rows. */
    private static String centreLabel(CycleWheelView wheel) {
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View row = wheel.getChildAt(i);
            // A row is centred when top + bottom equals the height, i.e. its midpoint is at height
            // / 2. The integer compare is exact, so a wheel resting between rows gives null.
            if (row.getTop() + row.getBottom() == wheel.getHeight()) {
                return ((TextView) row).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void settingsScreenSendsAndSavesEachChoice() {
        MainActivity main = connectedMainScreen();
        click(main.getWindow().getDecorView(), R.id.ivTopSet);
        SettingActivity screen = (SettingActivity) AppHost.openNext();
        View root = screen.getWindow().getDecorView();
        assertEquals("V1.00", text(root, R.id.tvFirmwareVersion));
        assertEquals("1.0", text(root, R.id.tvAbout));

        click(root, R.id.ivUnit);
        // The unit tap sends unit byte 0 with the 5-minute interval;
        // deviceSettingsPacketCarriesUnitAndInterval sees byte 1 before any tap.
        assertArrayEquals(new byte[] {0x23, 0, 5, 0, 0, 0, 0, 0x23}, lastCommand());

        click(root, R.id.llAlarmInterval);
        // tvItem3 is 5 × (3 + 1) = 20 minutes, sent in the third byte.
        click(screen.mIntervalPopupWindow.getContentView(), R.id.tvItem3);
        assertArrayEquals(new byte[] {0x23, 0, 20, 0, 0, 0, 0, 0x23}, lastCommand());
        assertEquals("20 minutes", text(root, R.id.tvAlarmInterval));

        List<MediaPlayer> players = new ArrayList<>();
        // Each preview lasts 300 ms; ASSERT makes any call on a player in the wrong state fail the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        click(root, R.id.llDeviceMute);
        click(screen.mMutePopupWindow.getContentView(), R.id.tvItem2);
        // Choosing a mute type writes an empty command and creates two players, and two seconds
        // later their previews have ended.
        assertEquals(0, lastCommand().length);
        thermometer.run(Duration.ofSeconds(2));
        assertEquals(2, players.size());
        // tvItem2 saves mute level 2, labelled "Type B".
        assertEquals(2, saved().getMuteLevel());
        assertEquals("Type B", text(root, R.id.tvDeviceMute));
        // Choosing again while the preview plays starts it over; each ended player is released.
        click(root, R.id.llDeviceMute);
        click(screen.mMutePopupWindow.getContentView(), R.id.tvItem3);
        click(root, R.id.llDeviceMute);
        click(screen.mMutePopupWindow.getContentView(), R.id.tvItem1);
        thermometer.run(Duration.ofSeconds(2));
        assertEquals(4, players.size());
        for (MediaPlayer player : players) {
            // All four players end in END, so each one was released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        for (int id : new int[] {R.id.swAlarmRingtone, R.id.swAlarmVibration, R.id.swDisconnectAlarm}) {
            Switch sw = root.findViewById(id);
            // Marked pressed, as a touch would leave it, before the click toggles it.
            sw.setPressed(true);
            sw.performClick();
        }
        // One click each turns all three settings off.
        assertFalse(saved().isRingtoneOn() || saved().isVibrationOn() || saved().isDisconnectAlarmOn());

        click(root, R.id.llSupport);
        // Support starts a chooser whose EXTRA_INTENT holds the mail intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(root, R.id.llE);
        assertEquals("http://www.example.com", nextStarted().getDataString());

        click(root, R.id.llLanguage);
        click(screen.mLanguagePopupWindow.getContentView(), R.id.tvItem1);
        // tvItem1 saves language index 2, German by localeForIndex, and restarts MainActivity.
        assertEquals(2, LanguageManager.getSavedLanguage(screen));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(root, R.id.llChangeDevice);
        // Confirming clears the paired device and opens PairNewActivity.
        confirm();
        assertNull(MeatHelper.getPairedDevice(screen));
        assertEquals(PairNewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deviceInfoScreenSendsAndSavesEachChoice() {
        connectedMainScreen();
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more.getWindow().getDecorView(), R.id.rlDevice);
        DeviceInfoActivity screen = (DeviceInfoActivity) AppHost.openNext();
        View root = screen.getWindow().getDecorView();
        assertEquals("BBQ thermometer", text(root, R.id.tvName));
        assertEquals("V1.00", text(root, R.id.tvFirmwareVersion));

        click(root, R.id.ivUnit);
        assertArrayEquals(new byte[] {0x23, 0, 5, 0, 0, 0, 0, 0x23}, lastCommand());
        for (int id : new int[] {R.id.ivAlarm, R.id.ivAlarmRing, R.id.ivAlarmVib}) {
            click(root, id);
        }
        assertFalse(saved().isRingtoneOn() || saved().isVibrationOn() || saved().isDisconnectAlarmOn());

        click(root, R.id.rlAlarmInterval);
        View pop = screen.mIntervalPopupWindow.getContentView();
        CycleWheelView wheel = pop.findViewById(R.id.cwvValue);
        assertEquals("5 minutes", centreLabel(wheel));
        // A drag of 2.6 rows settles on index 2, 5 × 3 = 15 minutes; moreScreenOpensEachItem
        // likewise lands a 3.6-row drag on index 3.
        dragWheel(wheel, 2.6f);
        assertEquals(2, wheel.getSelection());
        assertEquals("15 minutes", centreLabel(wheel));
        click(pop, R.id.tvSure);
        // The wheel choice is sent only when tvSure is tapped.
        assertArrayEquals(new byte[] {0x23, 0, 15, 0, 0, 0, 0, 0x23}, lastCommand());
        assertEquals("15 minutes", text(root, R.id.tvAlarmInterval));

        click(root, R.id.ivDelete);
        confirm();
        assertNull(MeatHelper.getPairedDevice(screen));
        assertEquals(PairNewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void moreScreenOpensEachItem() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        View root = more.getWindow().getDecorView();
        // With no language saved, the label reads "Auto".
        assertEquals("Auto", text(root, R.id.tvLanguage));
        click(root, R.id.rlAlarm);
        assertEquals(AlarmListActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(root, R.id.rlFeedback);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(root, R.id.rlLanguage);
        View pop = more.mLanguagePopupWindow.getContentView();
        // Index 3 is French, as localeForIndex(3) is "fr".
        dragWheel((CycleWheelView) pop.findViewById(R.id.cwvValue), 3.6f);
        click(pop, R.id.tvSure);
        // Applying a language finishes MoreActivity and opens MainActivity in the new locale.
        assertTrue(more.isFinishing());
        Activity home = AppHost.openNext();
        assertTrue(home instanceof MainActivity);
        assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aboutShowsAppVersion() {
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more.getWindow().getDecorView(), R.id.rlAbout);
        Activity about = AppHost.openNext();
        assertEquals("V1.0", text(about.getWindow().getDecorView(), R.id.tvVersion));
        click(about.getWindow().getDecorView(), R.id.ivBack);
        assertTrue(about.isFinishing());
    }

    @Test
    public void intervalIndexMapsToMinutesAndBack() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        click(root, R.id.llAlarmInterval);
        // tvItem11 is 5 × 12 = 60 minutes and tvItem0 is 5.
        click(settings.mIntervalPopupWindow.getContentView(), R.id.tvItem11);
        assertEquals(60, saved().getAlarmInterval());
        click(root, R.id.llAlarmInterval);
        click(settings.mIntervalPopupWindow.getContentView(), R.id.tvItem0);
        assertEquals(5, saved().getAlarmInterval());

        Settings2 s = saved();
        s.setAlarmInterval(60);
        MeatHelper.saveSettings(settings, s);
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        click(info.getWindow().getDecorView(), R.id.rlAlarmInterval);
        // The reverse mapping opens the wheel for 60 minutes at index 60 / 5 − 1 = 11.
        assertEquals(11, ((CycleWheelView) info.mIntervalPopupWindow.getContentView().findViewById(R.id.cwvValue)).getSelection());
    }

    @Test
    public void deviceSettingsPacketCarriesUnitAndInterval() {
        connectedMainScreen();
        Settings2 s = saved();
        s.setAlarmInterval(60);
        MeatHelper.saveSettings(RuntimeEnvironment.getApplication(), s);
        TempMonitorManager.getInstance().sendDeviceSettings();
        // The unit flag 1 and the saved 60 minutes fill the second and third bytes.
        assertArrayEquals(new byte[] {0x23, 1, 60, 0, 0, 0, 0, 0x23}, lastCommand());
    }

    @Test
    public void localeFollowsLanguageIndex() {
        Application app = RuntimeEnvironment.getApplication();
        String[] languages = {"en", "de", "fr", "it", "es", "nl", "ja"};
        for (int i = 1; i <= 7; i++) {
            // Indexes 1 to 7 map in order to en, de, fr, it, es, nl and ja.
            assertEquals(languages[i - 1], LanguageManager.localeForIndex(app, i).getLanguage());
        }
        // Index 0 gives Locale.getDefault(); 8, past the list, gives the current configuration
        // locale.
        assertEquals(Locale.getDefault(), LanguageManager.localeForIndex(app, 0));
        assertEquals(app.getResources().getConfiguration().locale, LanguageManager.localeForIndex(app, 8));
    }

    @Test
    public void autoLanguageReturnsToTheSystemLocaleAfterAFixedOne() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        click(root, R.id.llLanguage);
        click(settings.mLanguagePopupWindow.getContentView(), R.id.tvItem1);
        assertEquals("de", AppHost.openNext().getResources().getConfiguration().getLocales().get(0).getLanguage());

        click(root, R.id.llLanguage);
        // Choosing tvItem00 after German brings the restarted main screen back to the system
        // locale.
        click(settings.mLanguagePopupWindow.getContentView(), R.id.tvItem00);
        assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0),
                AppHost.openNext().getResources().getConfiguration().getLocales().get(0));
    }
}
