/*
 * Exercises the preset (target temperature) screens, from opening them on probe 1's row to the
 * data they store and send. startMain stores a paired device before launch so the app opens on the
 * main screen; when asked, it also connects the StandInThermometer and clears the writes from its
 * setup. openPresets opens the preset grid, grid, cell and tapTemp lay out and read it, and
 * returnTo hands an editor's result back to it. Outcomes are read from MeatHelper and ProbeStore
 * storage, from 0x22 alarm packets on the command characteristic and from probe row text. In the
 * asserts, 11 built-in recipes fill positions 0 to 10 with ids 0 to 10, custom recipes come next,
 * and the tile after the last recipe opens the create screen.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.standin.StandInThermometer;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;
import com.dorravik.libs.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    /**
     * Set only when startMain is called with connect true; tests that pass false never read it.
     */
    private StandInThermometer thermometer;

    /** The main screen of a paired app; connected to the stand-in device when asked. */
    private Activity startMain(boolean connect) {
        Application app = AppHost.allowScanning();
        DeviceInfo device = new DeviceInfo();
        device.setAddress(AppHost.ADDRESS);
        device.setName("BBQ");
        // The device is stored before launch, and the screen opened next is taken as the main
        // screen.
        MeatHelper.setPairedDevice(app, device);
        if (connect) {
            thermometer = new StandInThermometer(AppHost.ADDRESS, "BBQ stand-in", "V1.00", 1).install();
        }
        AppHost.startFromLauncher();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity main = AppHost.openNext();
        if (connect) {
            // Up to 30 one-second advertising rounds, stopping once the thermometer reports a
            // connection.
            for (int i = 0; i < 30 && !thermometer.isConnected(); i++) {
                thermometer.advertise();
                thermometer.run(Duration.ofSeconds(1));
            }
            // Probe 1 gets 25°C, which the probe rows show as 25 × 1.8 + 32 = 77°F.
            thermometer.sendTemperatures(25, 30, 35, 40, 45, 50);
            // The device setup ends by reading the firmware; its alarm packets are written before.
            for (int i = 0; i < 30 && MeatHelper.getPairedDevice(app).getVersion() == null; i++) {
                thermometer.run(Duration.ofSeconds(1));
            }
            // After this clear, only writes caused by the test's own actions remain for
            // alarmPackets and writesTo.
            thermometer.clearWrites();
        }
        return main;
    }

    /** Taps the target icon of the main screen's first row (probe 1). */
    private static DesiredTempManagerActivity openPresets(Activity main) {
        // probeRows is called before the list is read; its returned text is not used here.
        AppHost.probeRows(main);
        ListView list = main.findViewById(R.id.lvList);
        list.getChildAt(0).findViewById(R.id.ch1_iv_temp).performClick();
        return (DesiredTempManagerActivity) AppHost.openNext();
    }

    private static GridView grid(Activity presets) {
        GridView grid = presets.findViewById(R.id.gvList);
        // Measuring at exactly 1080 px wide and at most 10000 px tall, then laying out, gives the
        // GridView a child for each tile, so getChildAt works for high positions such as 12. Each
        // call repeats this, so the grid reflects adapter changes.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    private static String cell(Activity presets, int position) {
        View cell = grid(presets).getChildAt(position);
        return ((TextView) cell.findViewById(R.id.tvName)).getText() + " "
                + ((TextView) cell.findViewById(R.id.tvTemp)).getText();
    }

    private static void tapTemp(Activity presets, int position) {
        grid(presets).getChildAt(position).findViewById(R.id.tvTemp).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it, as Android does. */
    private static void returnTo(Activity caller, Activity finished) {
        // Robolectric does not deliver activity results by itself. receiveResult calls the
        // caller's onActivityResult with the finished screen's start intent, result code and
        // result data; the assert first checks that the screen really closed.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The alarm packets (0x22) written since the last clear, waiting for the first one. */
    private List<byte[]> alarmPackets() {
        // Each pass rereads every write since the last clear and keeps those that start with 0x22.
        // The loop ends after the first pass that finds one, or after 30 passes of 100 ms with an
        // empty list.
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 30 && packets.isEmpty(); i++) {
            thermometer.run(Duration.ofMillis(100));
            for (byte[] write : thermometer.writesTo(StandInThermometer.COMMAND_UUID)) {
                if (write.length > 0 && write[0] == 0x22) {
                    packets.add(write);
                }
            }
        }
        return packets;
    }

    private static Recipe recipe(Application app, int id) {
        // Linear scan of the stored recipes by id; it returns null when no id matches, which the
        // deletion tests rely on.
        for (Recipe recipe : MeatHelper.getItems(app)) {
            if (recipe.getId() == id) {
                return recipe;
            }
        }
        return null;
    }

    /** Stores a custom one-step recipe under the next free id. */
    private static void addCustom(Application app, String name) {
        Recipe custom = new Recipe();
        custom.setName(name);
        // On a fresh store nextId is 11, so the first custom recipe gets id 11 and grid position
        // 11.
        custom.setId(MeatHelper.nextId(app));
        ArrayList<Step> steps = new ArrayList<>();
        steps.add(MeatHelper.createStage(4, 0));
        custom.setSteps(steps);
        MeatHelper.addItem(app, custom);
    }

    @Test
    public void choosingAMeatAndItsDonenessSetsTheProbesTarget() {
        Activity main = startMain(true);
        DesiredTempManagerActivity presets = openPresets(main);
        // The beef recipe's first step stores 49°C, shown as 49 × 1.8 + 32 = 120.2, rounded to
        // 120°F.
        assertEquals("Beef Rare 120°F", cell(presets, 0));

        // Selects the beef tile first; tapping its temperature then opens the step chooser.
        grid(presets).performItemClick(grid(presets).getChildAt(0), 0, 0);
        tapTemp(presets, 0);
        Activity steps = AppHost.openNext();
        // llType2 picks step index 2, the medium step at 140°F, which saved.getCurrentStep
        // confirms below.
        steps.findViewById(R.id.llType2).performClick();
        steps.findViewById(R.id.tvSave).performClick();
        returnTo(presets, steps);
        assertEquals("Beef Medium 140°F", cell(presets, 0));

        // Set preset applies the selected recipe to probe 1, closes the screen and sends the
        // alarm.
        presets.findViewById(R.id.tvSetPreset).performClick();
        assertTrue(presets.isFinishing());
        // The packet is marker 0x22, probe byte 1, type 1 for a single target, 140°F as a
        // little-endian pair (140, 0), two zero bytes and the marker again.
        assertArrayEquals(new byte[] {0x22, 1, 1, (byte) 140, 0, 0, 0, 0x22}, alarmPackets().get(0));
        Recipe saved = ProbeStore.findProbeAlarm(main, 0);
        assertEquals(0, saved.getId());
        assertEquals(2, saved.getCurrentStep());

        thermometer.sendTemperatures(26, 30, 35, 40, 45, 50);
        thermometer.run(Duration.ofSeconds(1));
        // The row shows the name, the new reading (26°C = 78.8, rounded to 79°F) and the 140°F
        // target.
        assertEquals("1  Beef  79°F  140°F", AppHost.probeRows(main).get(0));
    }

    @Test
    public void addingACustomPresetStoresItInCelsius() {
        Activity main = startMain(false);
        DesiredTempManagerActivity presets = openPresets(main);
        // With no custom recipe, position 11 comes right after the built-ins and opens the create
        // screen.
        grid(presets).performItemClick(grid(presets).getChildAt(11), 11, 11);
        Activity create = AppHost.openNext();
        ((EditText) create.findViewById(R.id.edtName)).setText("Ribs");
        // One tap of the increase arrow leads to the 151°F checked below.
        create.findViewById(R.id.ivHighestIncrease).performClick();
        create.findViewById(R.id.tvSave).performClick();
        returnTo(presets, create);

        assertEquals("Ribs None 151°F", cell(presets, 11));
        Recipe ribs = recipe(main.getApplication(), 11);
        assertEquals("Ribs", ribs.getName());
        assertFalse(ribs.isBuiltIn());
        // 151°F is stored in Celsius as (151 − 32) × 5 / 9 ≈ 66.11.
        assertEquals(66.11f, ribs.getSteps().get(0).getTargetTemp(), 0.01f);
    }

    @Test
    public void aClearedTemperatureFieldIsRejectedAndTheHiddenLowOneIsNotRead() {
        Application app = AppHost.allowScanning();
        Activity create = Robolectric.buildActivity(CreateMeatActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edtName)).setText("Ribs");
        EditText high = create.findViewById(R.id.edtHighestTemp);
        // With the high field empty, tapping increase does not make it valid, so save is refused
        // and the screen stays open.
        high.setText("");
        create.findViewById(R.id.ivHighestIncrease).performClick();
        create.findViewById(R.id.tvSave).performClick();
        assertFalse(create.isFinishing());
        high.setText("150");
        ((EditText) create.findViewById(R.id.edtLowestTemp)).setText("");
        create.findViewById(R.id.tvSave).performClick();
        assertTrue(create.isFinishing());

        // Each editor opens on the first stored recipe, passed as JSON. Clearing its high field
        // and tapping decrease must leave the field empty and block saving.
        for (Class<? extends Activity> editor : List.of(EditMeatNormalActivity.class, EditMeatSpecialActivity.class)) {
            Intent intent = new Intent(app, editor).putExtra(EditMeatNormalActivity.EXTRA_SELECT_MODEL,
                    JsonUtils.toJson(MeatHelper.getItems(app).get(0)));
            Activity edit = Robolectric.buildActivity(editor, intent).setup().get();
            high = edit.findViewById(R.id.edtHighestTemp);
            high.setText("");
            edit.findViewById(R.id.ivHighestDecrease).performClick();
            edit.findViewById(R.id.tvSave).performClick();
            assertEquals("", high.getText().toString());
            assertFalse(edit.isFinishing());
        }
    }

    @Test
    public void editingARangeInCelsiusReachesTheStoreWhenSet() {
        Application app = AppHost.allowScanning();
        Settings2 settings = MeatHelper.loadSettings(app);
        // Celsius is saved before launch, so the grid shows °C values.
        settings.setUseCelsius(true);
        MeatHelper.saveSettings(app, settings);
        Activity main = startMain(false);
        DesiredTempManagerActivity presets = openPresets(main);
        // Position 8 holds a range preset, so its cell shows low~high.
        assertEquals("BBQ smoke None 102°~110°C", cell(presets, 8));

        tapTemp(presets, 8);
        Activity edit = AppHost.openNext();
        assertEquals("102", ((TextView) edit.findViewById(R.id.edtLowestTemp)).getText().toString());
        // One decrease takes the low limit from 102 to 101.
        edit.findViewById(R.id.ivLowestDecrease).performClick();
        edit.findViewById(R.id.tvSave).performClick();
        returnTo(presets, edit);
        assertEquals("BBQ smoke None 101°~110°C", cell(presets, 8));
        // The store still holds 102 after the editor returns; the edit only reaches storage
        // through Set preset below.
        assertEquals(102f, recipe(app, 8).getSteps().get(0).getLowerLimit(), 0f);

        grid(presets).performItemClick(grid(presets).getChildAt(8), 8, 8);
        presets.findViewById(R.id.tvSetPreset).performClick();
        // After tile 8 is selected and Set preset is tapped, both the recipe store and probe 1's
        // alarm hold 101.
        assertEquals(101f, recipe(app, 8).getSteps().get(0).getLowerLimit(), 0f);
        assertEquals(101f, ProbeStore.findProbeAlarm(app, 0).getSteps().get(0).getLowerLimit(), 0f);
    }

    @Test
    public void removingACustomPresetDropsItFromGridAndStore() {
        Application app = AppHost.allowScanning();
        addCustom(app, "Ribs");
        Activity main = startMain(false);
        DesiredTempManagerActivity presets = openPresets(main);
        // 13 children: 11 built-ins, the Ribs recipe at position 11 and the create tile after it.
        assertEquals(13, grid(presets).getChildCount());

        tapTemp(presets, 11);
        Activity edit = AppHost.openNext();
        edit.findViewById(R.id.tvDelete).performClick();
        returnTo(presets, edit);

        assertEquals(12, grid(presets).getChildCount());
        assertNull(recipe(app, 11));
        // Only the 11 built-ins remain.
        assertEquals(11, MeatHelper.getItems(app).size());
    }

    @Test
    public void removingAPresetBeforeTheChosenOneKeepsTheChoice() {
        Application app = AppHost.allowScanning();
        // The three recipes get ids 11, 12 and 13 at positions 11, 12 and 13.
        for (String name : new String[] {"Ribs", "Brisket", "Wings"}) {
            addCustom(app, name);
        }
        Activity main = startMain(false);
        DesiredTempManagerActivity presets = openPresets(main);
        // Selects Brisket at position 12. Once Ribs at 11 is deleted, position 12 holds Wings, so
        // the check below shows that the choice follows the recipe rather than the position.
        grid(presets).performItemClick(grid(presets).getChildAt(12), 12, 12);

        tapTemp(presets, 11);
        Activity edit = AppHost.openNext();
        edit.findViewById(R.id.tvDelete).performClick();
        returnTo(presets, edit);

        presets.findViewById(R.id.tvSetPreset).performClick();
        assertEquals("Brisket", ProbeStore.findProbeAlarm(app, 0).getName());
    }

    @Test
    public void clearingTheProbesPresetSavesAndTellsTheDevice() {
        Application app = AppHost.allowScanning();
        // Recipe 5 (Pork, target 145°F) is stored as probe 1's alarm before launch.
        ProbeStore.updateProbeAlarm(app, 0, MeatHelper.getItems(app).get(5));
        Activity main = startMain(true);
        assertEquals("1  Pork  77°F  145°F", AppHost.probeRows(main).get(0));
        DesiredTempManagerActivity presets = openPresets(main);

        // Remove clears probe 1's preset and closes the screen.
        presets.findViewById(R.id.tvRemovePreset).performClick();
        assertTrue(presets.isFinishing());
        // New readings make the main screen rebuild its row.
        thermometer.sendTemperatures(26, 30, 35, 40, 45, 50);
        thermometer.run(Duration.ofSeconds(1));
        // The no-alarm command is blank in this code, so the write carries no bytes.
        assertEquals(0, thermometer.writesTo(StandInThermometer.COMMAND_UUID).get(0).length);
        assertNull(ProbeStore.findProbeAlarm(app, 0));
        // Without a preset the row has no target column.
        assertEquals("1  No preset  79°F", AppHost.probeRows(main).get(0));
    }

    @Test
    public void popupsAddARangeAndPickASubStep() {
        Activity main = startMain(false);
        DesiredTempManagerActivity presets = openPresets(main);
        presets.showAddPopupWindow();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        // The add popup's rlSub1 entry closes the popup and opens the range-adding screen.
        popup.getContentView().findViewById(R.id.rlSub1).performClick();
        assertFalse(popup.isShowing());
        Activity add = AppHost.openNext();
        ((EditText) add.findViewById(R.id.edtName)).setText("Brisket");
        ((EditText) add.findViewById(R.id.edtHighest)).setText("230");
        ((EditText) add.findViewById(R.id.edtLow)).setText("230");
        add.findViewById(R.id.ivSave).performClick();
        // An equal high and low (230 and 230) is rejected and shows tvWrong2.
        assertEquals(View.VISIBLE, add.findViewById(R.id.tvWrong2).getVisibility());
        ((EditText) add.findViewById(R.id.edtLow)).setText("212");
        add.findViewById(R.id.ivSave).performClick();
        returnTo(presets, add);
        assertEquals("Brisket None 212°~230°F", cell(presets, 11));
        // The 212°F low end is stored as 100°C; the cell lists the low end first.
        assertEquals(100f, recipe(main.getApplication(), 11).getSteps().get(0).getLowerLimit(), 0.01f);

        presets.showModifyPopupWindow(MeatHelper.getItems(main).get(1));
        popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.llContain)).getChildAt(3).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Veal Medium well 151°F", cell(presets, 1));
    }

    @Test
    public void temperaturesConvertBothWays() {
        // false means Fahrenheit is shown.
        assertEquals(100f, TempUtils.toCelsius(false, 212f), 0.001f);
        // Worked values: 49°C → 120.2 → 120°F; 63.5°C rounds up to 64; 151°F → 66.11°C → 151
        // again.
        assertEquals(100f, TempUtils.toCelsius(true, 100f), 0f);
        assertEquals(120, TempUtils.toDisplayTemperature(false, 49f));
        assertEquals(64, TempUtils.toDisplayTemperature(true, 63.5f));
        assertEquals(151, TempUtils.toDisplayTemperature(false, TempUtils.toCelsius(false, 151f)));
    }

    @Test
    public void alarmPacketsCarryTheTargetOrRangeInDeviceDegrees() {
        startMain(true);
        // 150°C is 150 × 1.8 + 32 = 302°F = 1 × 256 + 46, so the packet carries type 1 and the
        // pair 0x2E, 1, low byte first.
        TempMonitorManager.getInstance().setTempAlarm(3, 150f);
        // 110°C = 230°F and 102°C = 215.6°F, sent as 216. They appear in the packet high first,
        // type 2, in the order of the arguments.
        TempMonitorManager.getInstance().setTempRangeAlarm(4, 110f, 102f);
        List<byte[]> writes = alarmPackets();
        assertArrayEquals(new byte[] {0x22, 3, 1, 0x2E, 1, 0, 0, 0x22}, writes.get(0));
        assertArrayEquals(new byte[] {0x22, 4, 2, (byte) 230, 0, (byte) 216, 0, 0x22}, writes.get(1));
    }

    @Test
    public void storedRecipesUpdateTheChosenStepAndNumberNewOnes() {
        Application app = AppHost.allowScanning();
        // The built-ins use ids 0 to 10, so the next free id is 11.
        assertEquals(11, MeatHelper.nextId(app));
        Recipe beef = MeatHelper.getItems(app).get(0);
        beef.setCurrentStep(3);
        beef.getSteps().get(3).setTargetTemp(70f);
        // updateItem keeps the new step temperature, but the current step reads back as 0, not the
        // 3 set on the argument.
        MeatHelper.updateItem(app, beef);
        Recipe stored = recipe(app, 0);
        assertEquals(70f, stored.getSteps().get(3).getTargetTemp(), 0f);
        assertEquals(49f, stored.getSteps().get(0).getTargetTemp(), 0f);
        assertEquals(0, stored.getCurrentStep());

        beef.setId(11);
        MeatHelper.addItem(app, beef);
        // Adding the same recipe under id 11 raises nextId to 12.
        assertEquals(12, MeatHelper.nextId(app));
    }
}
