/*
 * One recognized plate, holding its box, text and score, with a conversion of the box to pixels.
 */
package com.qualerix.glass.lpr_sdk.bean;

import android.graphics.Rect;
import android.graphics.RectF;

public class LPRDO {
    public RectF position;
    public String licensePlate;
    public float score;

    /**
     * Scales each edge by the image size: width 1280 and left 0.25 give rect.left 320.
     */
    public Rect toRect(int width, int height) {
        Rect rect = new Rect();
        rect.left = Math.round(width * position.left);
        rect.top = Math.round(height * position.top);
        rect.right = Math.round(width * position.right);
        rect.bottom = Math.round(height * position.bottom);
        return rect;
    }
}
