package com.dorravik.libs.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
