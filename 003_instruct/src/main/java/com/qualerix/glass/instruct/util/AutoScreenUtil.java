package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen adaptation by width: after adaptWidth(res, designWidth) one pt is widthPixels /
 * designWidth px, so sizes given in pt of the design scale with the screen.
 */
public class AutoScreenUtil {

    public static void adaptWidth(Resources resources, int designWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // TypedValue turns pt into px as pt * xdpi / 72
        metrics.xdpi = metrics.widthPixels * 72f / designWidth;
    }

    public static int pt2Px(int pt, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt,
                context.getResources().getDisplayMetrics()));
    }
}
