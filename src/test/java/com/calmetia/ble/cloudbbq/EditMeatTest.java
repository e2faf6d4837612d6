/*
 * Checks the meat-edit screen under Robolectric: it opens the screen with the first built-in
 * recipe passed as JSON and reads the highest-temperature field. An emptied field must leave the
 * stepper and save without effect. Stepping the value up once and saving must finish the screen
 * with the edited recipe as JSON in the result intent. Last, the empty screen must build with its
 * edit icon present.
 */
package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.dorravik.libs.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditMeatTest {

    @Test
    public void editMeatStepsAndSavesTheTargetAndEmptyScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        Recipe beef = MeatHelper.getItems(app).get(0);
        Intent intent = new Intent(app, EditMeatActivity.class)
                .putExtra(EditMeatActivity.EXTRA_SELECT_MODEL, JsonUtils.toJson(beef));
        EditMeatActivity screen = Robolectric.buildActivity(EditMeatActivity.class, intent).setup().get();
        EditText high = screen.findViewById(R.id.edtHighestTemp);
        assertEquals("120", high.getText().toString());

        // A cleared field is rejected: the stepper and save leave it as it is and the screen open.
        high.setText("");
        screen.findViewById(R.id.ivHighestIncrease).performClick();
        screen.findViewById(R.id.tvSave).performClick();
        // Still not finishing shows that save refused the empty field rather than closing the
        // screen.
        assertFalse(screen.isFinishing());
        // Restored so that the next increment starts again from 120.
        high.setText("120");

        screen.findViewById(R.id.ivHighestIncrease).performClick();
        assertEquals("121", high.getText().toString());
        screen.findViewById(R.id.tvSave).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The default of -1 makes a missing action extra fail this check instead of matching.
        assertEquals(EditMeatActivity.ACTION_SAVE, result.getIntExtra(EditMeatActivity.RETURN_DATA_ACTION, -1));
        Recipe saved = JsonUtils.fromJson(result.getStringExtra(EditMeatActivity.RETURN_DATA_MODEL), Recipe.class);
        // The field holds Fahrenheit while the stored target is Celsius: 121 °F gives (121 - 32) /
        // 1.8 = 49.44 °C, and the 0.01 tolerance absorbs float rounding.
        assertEquals((121 - 32) / 1.8f, saved.getSteps().get(0).getTargetTemp(), 0.01f);

        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class, new Intent(app, EmptyActivity.class)).setup().get();
        assertNotNull(empty.findViewById(R.id.ivEdit));
    }
}
