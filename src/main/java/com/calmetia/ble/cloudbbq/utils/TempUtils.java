/*
 * Turns temperatures stored in Celsius into display numbers and text in the unit chosen in
 * settings. The text builders load Settings2 on each call to read the unit flag, round the target
 * or both limits through toDisplayTemperature and append the unit symbol. Type 2 steps show a
 * lower to upper range and other steps a single target, with getTemperatureText also putting the
 * stage label from MeatHelper.tempLabels first.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;

import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;

public class TempUtils {
    /**
     * Converts with (temp - 32) / 1.8 only when the unit is Fahrenheit, e.g. 212 gives 100. A
     * Celsius value is returned unchanged.
     */
    public static float toCelsius(boolean celsius, float temp) {
        return !celsius ? (float) ((temp - 32.0f) / 1.8d) : temp;
    }

    /**
     * For Fahrenheit the value becomes 1.8 * temp + 32 before rounding, e.g. 49 gives
     * 120.2, shown as 120. Adding 0.5 and truncating rounds half up only for non-negative values,
     * so -2.7 becomes -2.
     */
    public static int toDisplayTemperature(boolean celsius, float temp) {
        if (!celsius) {
            temp = (float) ((1.8d * temp) + 32.0d);
        }
        return (int) (temp + 0.5f);
    }

    public static String getTemperatureText(Context context, Step step) {
        // Loading here can create and save the default settings if nothing is stored yet.
        Settings2 settings = MeatHelper.loadSettings(context);
        String stageString = getStageName(context, step) + " ";
        String unitString = getUnitSymbol(context, settings.isUseCelsius());
        int targetTemp = toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp());
        int lowerTemp = toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit());
        int upperTemp = toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit());
        // Example for a range step in Fahrenheit with limits 102 and 110: 215.6 rounds to 216 and
        // 230 stays 230, giving the stage label, then "216°~230" and the unit symbol.
        if (step.getType() == 2) {
            return stageString + lowerTemp + "°~" + upperTemp + unitString;
        }
        return stageString + targetTemp + unitString;
    }

    public static String getUnitSymbol(Context context, boolean celsius) {
        return context.getString(celsius ? R.string.unit_c : R.string.unit_f);
    }

    public static String getStageName(Context context, Step step) {
        return context.getString(getStageNameResId(step));
    }

    public static int getStageNameResId(Step step) {
        // The step's index must be 0 to 6, the range createStage produces, or the array lookup
        // throws.
        return MeatHelper.tempLabels[step.getIndex()];
    }

    /**
     * res is taken as a Celsius value; with Fahrenheit selected, 100 becomes 212 followed by the
     * unit symbol.
     */
    public static String formatTemperature(Context context, boolean celsius, int res) {
        return toDisplayTemperature(celsius, res) + getUnitSymbol(context, celsius);
    }

    /**
     * Builds the same number and unit text as getTemperatureText but without the stage label.
     */
    public static String getTemperatureValueText(Context context, Step step) {
        Settings2 settings = MeatHelper.loadSettings(context);
        String unitString = getUnitSymbol(context, settings.isUseCelsius());
        int targetTemp = toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp());
        int lowerTemp = toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit());
        int upperTemp = toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit());
        if (step.getType() == 2) {
            return "" + lowerTemp + "°~" + upperTemp + unitString;
        }
        return "" + targetTemp + unitString;
    }
}
