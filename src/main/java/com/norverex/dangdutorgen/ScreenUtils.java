/*
 * Static helpers that read screen size from a Context's resources.
 */
package com.norverex.dangdutorgen;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** true from a smallest width of 600dp */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device is classed the same way
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** the screen's width in pixels */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
