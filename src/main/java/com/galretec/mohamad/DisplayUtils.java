/*
 * Reads screen size from the context's resources.
 */
package com.galretec.mohamad;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True when the screen's smallest width is 600dp or more. */
    public static boolean isWideScreen(Context context) {
        // smallestScreenWidthDp does not change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // widthPixels follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
