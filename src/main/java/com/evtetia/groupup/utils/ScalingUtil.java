/*
 * The display density is read once, on first use, from the system resources and kept for the life
 * of the process.
 */
package com.evtetia.groupup.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels with the display's density.
 */
public class ScalingUtil {

    private static ScalingUtil instance;

    private final float density;

    private ScalingUtil() {
        density = Resources.getSystem().getDisplayMetrics().density;
    }

    public static synchronized ScalingUtil getInstance() {
        if (instance == null) {
            instance = new ScalingUtil();
        }
        return instance;
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public int getPixels(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5, and 10 dp gives 15.5, truncated to 15.
        return (int) (dp * density + 0.5f);
    }
}
