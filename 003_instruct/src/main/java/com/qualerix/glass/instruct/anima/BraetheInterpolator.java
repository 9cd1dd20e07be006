package com.qualerix.glass.instruct.anima;

import android.animation.TimeInterpolator;

/**
 * Breathing curve: rises from 0 to 1 and falls back to 0 once a cycle.
 */
public class BraetheInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(Math.PI * input);
    }
}
