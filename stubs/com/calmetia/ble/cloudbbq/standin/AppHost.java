package com.calmetia.ble.cloudbbq.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.MainActivity;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host side of the start command: Robolectric stands in for Android, and this starts the app
 * from its launcher, with the stand-in thermometer advertising and sending the temperatures of
 * -Dprobes (six values in degrees Celsius, 0xFFF6 or "unplugged" for none), opens each screen the
 * app starts, lets -Dseconds of simulated time pass on the main screen, prints its probe rows and
 * writes target/main-screen.png. Tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone tall enough for the six probe rows
public class AppHost {

    public static final String ADDRESS = "02:00:00:00:BB:01";

    /** Grants the scan permissions and switches location on, as a user would on first start. */
    public static Application allowScanning() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return app;
    }

    /** Saves the stand-in's address and name as the paired device, as pairing does. */
    public static void saveDevice(String name) {
        DeviceInfo device = new DeviceInfo();
        device.setAddress(ADDRESS);
        device.setName(name);
        MeatHelper.setPairedDevice(RuntimeEnvironment.getApplication(), device);
    }

    /**
     * With a saved device: starts from the launcher, opens the main screen and advertises until
     * the app has connected to the thermometer and set it up.
     */
    public static Activity openConnectedMain(StandInThermometer thermometer) {
        startFromLauncher();
        thermometer.run(Duration.ofSeconds(2));
        Activity main = openNext();
        for (int s = 0; s < 30 && !TempMonitorManager.getInstance().isConnected(); s++) {
            thermometer.advertise();
            thermometer.run(Duration.ofSeconds(1));
        }
        thermometer.run(Duration.ofSeconds(1));
        return main;
    }

    /** Starts the activity that the launcher starts. */
    public static Activity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(activityClass(launch), launch).setup().get();
    }

    /** Opens the next activity the app started, as Android would; null if none. */
    public static Activity openNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    /** The texts each row of the main screen's probe list shows, in list order. */
    public static List<String> probeRows(Activity main) {
        List<String> rows = new ArrayList<>();
        ListView list = main.findViewById(R.id.lvList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static int[] parseProbes(String text) {
        String[] parts = text.split(",");
        int[] temps = new int[6];
        for (int i = 0; i < 6; i++) {
            String part = i < parts.length ? parts[i].trim() : "unplugged";
            temps[i] = part.equalsIgnoreCase("unplugged") || part.equalsIgnoreCase("0xFFF6")
                    ? StandInThermometer.UNPLUGGED : Integer.parseInt(part);
        }
        return temps;
    }

    @Test
    public void start() throws Exception {
        int[] temps = parseProbes(System.getProperty("probes", "25,60,unplugged,unplugged,unplugged,unplugged"));
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
        allowScanning();
        // Robolectric's media player plays only media it is told of: the alarm sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        StandInThermometer thermometer = new StandInThermometer(ADDRESS, "BBQ stand-in", "V1.00", 1).install();

        Activity screen = startFromLauncher();
        System.out.println("started " + screen.getClass().getSimpleName());
        while (!(screen instanceof MainActivity)) {
            thermometer.run(Duration.ofSeconds(1));
            thermometer.advertise();
            Activity next = openNext();
            if (next != null) {
                screen = next;
                System.out.println("opened " + screen.getClass().getSimpleName());
            }
        }
        for (int s = 0; s < seconds; s++) {
            if (thermometer.isConnected()) {
                thermometer.sendTemperatures(temps);
            } else {
                thermometer.advertise();
            }
            thermometer.run(Duration.ofSeconds(1));
        }
        System.out.println("main screen after " + seconds + " s, connected: " + thermometer.isConnected());
        // The picture comes first: probeRows lays the list out anew for its rows.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
        for (String row : probeRows(screen)) {
            System.out.println("  " + row);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
