package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.fragment.GraphFragment;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Sample;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.view.GraphViewNew;
import com.calmetia.ble.cloudbbq.view.TemperatureChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest {

    private static final int NONE = StandInThermometer.UNPLUGGED;

    private StandInThermometer thermometer;

    /** Gives the probe at this index the built-in preset with this id, as saved before the start. */
    private static void preset(Application app, int probe, int recipeId) {
        for (Recipe recipe : MeatHelper.loadSettings(app).getRecipes()) {
            if (recipe.getId() == recipeId) {
                ProbeStore.updateProbeAlarm(app, probe, recipe);
            }
        }
    }

    /** Starts the app with a saved device; the stand-in connects and sends each packet. */
    private Activity mainScreen(Application app, int[]... packets) {
        DeviceInfo device = new DeviceInfo();
        device.setAddress(AppHost.ADDRESS);
        device.setName("BBQ");
        MeatHelper.setPairedDevice(app, device);
        thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        AppHost.startFromLauncher();
        thermometer.run(Duration.ofSeconds(2));
        Activity main = AppHost.openNext();
        for (int s = 0; s < 30 && !thermometer.isConnected(); s++) {
            thermometer.advertise();
            thermometer.run(Duration.ofSeconds(1));
        }
        for (int[] packet : packets) {
            send(packet);
        }
        return main;
    }

    private void send(int... celsius) {
        thermometer.sendTemperatures(celsius);
        thermometer.run(Duration.ofSeconds(1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap image(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Pixels of this colour, more than half covered, in the columns x0 to x1 and rows y0 to y1. */
    private static int count(Bitmap bitmap, int color, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int p = bitmap.getPixel(x, y);
                n += Color.alpha(p) > 128 && (p & 0xFFFFFF) == (color & 0xFFFFFF) ? 1 : 0;
            }
        }
        return n;
    }

    private static int count(Bitmap bitmap, int color) {
        return count(bitmap, color, 0, bitmap.getWidth(), 0, bitmap.getHeight());
    }

    /** The row from y0 to y1 holding the most pixels of this colour. */
    private static int row(Bitmap bitmap, int color, int y0, int y1) {
        int best = y0;
        for (int y = y0; y < y1; y++) {
            if (count(bitmap, color, 0, bitmap.getWidth(), y, y + 1) > count(bitmap, color, 0, bitmap.getWidth(), best, best + 1)) {
                best = y;
            }
        }
        return best;
    }

    /** The last column before x1 holding a pixel of this colour. */
    private static int lastColumn(Bitmap bitmap, int color, int x1) {
        int x = x1 - 1;
        while (x >= 0 && count(bitmap, color, x, x + 1, 0, bitmap.getHeight()) == 0) {
            x--;
        }
        return x;
    }

    @Test
    public void trendIconOpensSingleProbeGraphOfItsSamples() {
        Application app = AppHost.allowScanning();
        preset(app, 0, 9); // hot smoke: 52 to 80 °C
        Activity main = mainScreen(app, new int[] {55, 30, NONE, NONE, NONE, NONE},
                new int[] {60, 30, NONE, NONE, NONE, NONE}, new int[] {65, 30, NONE, NONE, NONE, NONE});

        ImageView trend = ((ListView) main.findViewById(R.id.lvList)).getChildAt(0).findViewById(R.id.ch1_iv_trend);
        assertEquals(R.mipmap.main_trend_select, shadowOf(trend.getDrawable()).getCreatedFromResId());
        trend.performClick();
        Activity graph = AppHost.openNext();

        assertEquals(GraphSingleActivity.class, graph.getClass());
        assertEquals("Hot smoke", text(graph, R.id.tvMeatState0));
        assertEquals("149°F", text(graph, R.id.tvTemp));
        assertEquals("176°F", text(graph, R.id.tvChFlagHigh));
        assertEquals("126°F", text(graph, R.id.tvChFlagLow));
        Bitmap drawn = image(graph.findViewById(R.id.ivGraph));
        assertTrue(count(drawn, app.getColor(R.color.graph_color_limit_high)) > 100);
        assertTrue(count(drawn, app.getColor(R.color.graph_color_limit_low)) > 100);
        // The curve between the limits is blue.
        assertTrue(count(drawn, Color.BLUE) > 5);

        send(70, 30, NONE, NONE, NONE, NONE);
        assertEquals("158°F", text(graph, R.id.tvTemp));
    }

    @Test
    public void pagerShowsEachProbeAndSelectorsSwitchIt() {
        Application app = AppHost.allowScanning();
        Settings2 settings = MeatHelper.loadSettings(app);
        settings.setUseCelsius(true);
        MeatHelper.saveSettings(app, settings);
        preset(app, 1, 0); // beef: 49 °C
        Activity main = mainScreen(app, new int[] {25, 30, NONE, NONE, NONE, NONE},
                new int[] {26, 40, NONE, NONE, NONE, NONE});

        Activity graph = Robolectric.buildActivity(GraphActivity.class, new Intent(main, GraphActivity.class)).setup().get();
        graph.findViewById(R.id.tvSelect1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ViewPager) graph.findViewById(R.id.vpGraph)).getCurrentItem());
        assertEquals("40°", text(graph, R.id.tvTemp));
        assertEquals("Beef", text(graph, R.id.tvMeatState0));
        assertEquals("49°", text(graph, R.id.tvChFlagHigh));
        assertEquals(R.mipmap.gra_c2, shadowOf(graph.findViewById(R.id.tvSelect1).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.gra_c0, shadowOf(graph.findViewById(R.id.tvSelect0).getBackground()).getCreatedFromResId());
        for (Fragment page : ((GraphActivity) graph).getSupportFragmentManager().getFragments()) {
            Bitmap drawn = image(page.getView().findViewById(R.id.ivGraph));
            int probe = page.getArguments().getInt(GraphFragment.EXTRA_ID);
            // The red curve starts at the y axis for the two probes that sent samples.
            assertEquals(probe + " curve", probe < 2, count(drawn, Color.RED, 60, 100, 0, drawn.getHeight()) > 0);
        }

        send(26, 45, NONE, NONE, NONE, NONE);
        assertEquals("45°", text(graph, R.id.tvTemp));
    }

    @Test
    public void graphsScaleToLimitsAndSampleTimeInTheChosenUnit() {
        // 770 x 450 gives the axes' origin at (70, 400), 200 px a time tick, 100 px a degree tick.
        List<Sample> samples = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int s = 50; s >= 0; s--) { // 60 °C every 30 s over the last 25 minutes
            Sample sample = new Sample();
            sample.setTime(new Date(now - s * 30000L));
            sample.setTemperature(60);
            samples.add(sample);
        }
        Application app = AppHost.allowScanning();
        int high = app.getColor(R.color.graph_color_limit_high);
        int low = app.getColor(R.color.graph_color_limit_low);

        // Range 52 to 80 °C: the high limit tops the axis at tick 3 (y 100), the low one sits in
        // proportion, each in the display unit (true is the app's flag for Celsius).
        Bitmap celsius = new GraphViewNew(app).render(true, samples, 52, 80, 770, 450, 2, true);
        assertEquals(100, row(celsius, high, 0, 450), 2);
        assertEquals(400 - 300 * 52 / 80, row(celsius, low, 0, 450), 2);
        Bitmap fahrenheit = new GraphViewNew(app).render(false, samples, 52, 80, 770, 450, 2, true);
        assertEquals(100, row(fahrenheit, high, 0, 450), 2);
        assertEquals(400 - 300 * 126 / 176, row(fahrenheit, low, 0, 450), 2);
        // 25 minutes of samples choose the 30-minute axis: the curve ends at 2.5 time ticks.
        assertEquals(70 + 500, lastColumn(celsius, Color.BLUE, 770), 3);

        Bitmap chart = new TemperatureChart().render(false, samples, 52, 80, 770, 450, 2, true);
        assertEquals(100, row(chart, Color.BLACK, 50, 150), 2);
        assertEquals(400 - 300 * 126 / 176, row(chart, Color.BLACK, 150, 390), 2);
        assertEquals(70 + 500, lastColumn(chart, Color.RED, 700), 3);
    }

    /** The time labels' strip, below the axis at y 400 of a 770 x 450 graph. */
    private static int[] timeLabels(Bitmap bitmap) {
        int[] pixels = new int[770 * 45];
        bitmap.getPixels(pixels, 0, 770, 0, 405, 770, 45);
        return pixels;
    }

    @Test
    public void graphsPastADayKeepTheirTimeStepAndScroll() throws InterruptedException {
        // A sample every 40 s from just under 24 hours ago, as a long cook's probe list grows.
        List<Sample> samples = new ArrayList<>();
        long first = System.currentTimeMillis() - 24 * 3600000L + 5000;
        for (int s = 0; s < 2160; s++) {
            Sample sample = new Sample();
            sample.setTime(new Date(first + s * 40000L));
            sample.setTemperature(60);
            samples.add(sample);
        }
        GraphViewNew single = new GraphViewNew(AppHost.allowScanning());
        TemperatureChart pager = new TemperatureChart();
        // Under 24 hours the labels are 8 hours apart.
        int[] singleDay = timeLabels(single.render(true, samples.subList(0, 1440), 0, 0, 770, 450, 0, false));
        int[] pagerDay = timeLabels(pager.render(true, samples.subList(0, 1440), 0, 0, 770, 450, 0, false));

        Thread.sleep(Math.max(0, first + 24 * 3600000L + 200 - System.currentTimeMillis()));
        // Past 24 hours the same first sample gives the same labels, and scrolling begins.
        assertArrayEquals(singleDay, timeLabels(single.render(true, samples.subList(0, 1441), 0, 0, 770, 450, 0, false)));
        assertArrayEquals(pagerDay, timeLabels(pager.render(true, samples.subList(0, 1441), 0, 0, 770, 450, 0, false)));
        // Later samples move the window on, and each render stays within the list.
        for (int n : new int[] {1442, 1873}) {
            assertTrue(count(single.render(true, samples.subList(0, n), 0, 0, 770, 450, 0, false), Color.RED) > 0);
            assertTrue(count(pager.render(true, samples.subList(0, n), 0, 0, 770, 450, 0, false), Color.RED) > 0);
        }
    }
}
