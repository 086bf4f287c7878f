/*
 * Converts dp to pixels and reads the screen size in pixels, all from the display metrics of the
 * given context's resources.
 */
package com.dalnevan.base.util;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtil {

    /**
     * dp to whole pixels for the context's display density.
     */
    public static int dp(Context context, float dp) {
        // Example: 24 dp at density 2.75 is 66.0 px; 10 dp gives 27.5, which rounds to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
