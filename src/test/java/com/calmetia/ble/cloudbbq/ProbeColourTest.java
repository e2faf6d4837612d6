/*
 * Checks the probe colour choice reached from a probe number on the main screen. The hexagon
 * dialog opens with the probe's current colour filled, and picking another cell moves the fill.
 * Confirming saves the colour index in ProbeStore and redraws the number's background. probeNumber
 * finds the ch1_set view of a list row after calling AppHost.probeRows.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.calmetia.ble.cloudbbq.standin.AppHost;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.view.HexagonsLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProbeColourTest {

    private static View probeNumber(MainActivity main, int row) {
        AppHost.probeRows(main);
        return ((ListView) main.findViewById(R.id.lvList)).getChildAt(row).findViewById(R.id.ch1_set);
    }

    @Test
    public void probeNumberOpensHexagonsAndTheChoiceIsSavedAndShown() {
        AppHost.allowScanning();
        // The main screen is built directly, with no device connected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // All probes are unplugged, so row 2 is probe 3, whose colour is the third cell (2, 1).
        probeNumber(main, 2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        HexagonsLayout hexagons = dialog.findViewById(R.id.hexagons_layout);
        assertTrue(hexagons.getChild(2, 1).isSolid());

        // Only one hexagon is solid at a time: picking (2, 2) empties (2, 1).
        hexagons.getChild(2, 2).performClick();
        assertTrue(hexagons.getChild(2, 2).isSolid());
        assertFalse(hexagons.getChild(2, 1).isSolid());
        dialog.findViewById(R.id.tvSure).performClick();

        assertFalse(dialog.isShowing());
        // Cell (2, 2) saves colour index 4 for probe 3 (cooks index 2), and the number is redrawn
        // with main_c5.
        assertEquals(4, ProbeStore.loadProbeList(main).getCooks().get(2).getColorIndex());
        assertEquals(R.drawable.main_c5, shadowOf(probeNumber(main, 2).getBackground()).getCreatedFromResId());
    }
}
