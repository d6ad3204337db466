package com.sollario.feedapp.utils;

import android.content.Context;
import android.util.TypedValue;

public class Utils {
    /** Density-independent pixels to pixels on this screen. */
    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp on a screen of density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
