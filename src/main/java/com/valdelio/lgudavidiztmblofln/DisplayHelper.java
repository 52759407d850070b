/*
 * Reads display settings: whether the adaptive_columns boolean resource is on, and the screen's
 * shorter pixel side, e.g. 1080 for a 1080×1920 display held either way.
 */
package com.valdelio.lgudavidiztmblofln;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayHelper {
    static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's shorter side in pixels, so the reference does not change with orientation.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
