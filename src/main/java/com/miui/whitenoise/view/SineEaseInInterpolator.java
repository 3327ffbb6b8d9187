/*
 * Ease-in curve 1 - cos(t·π/2), slow at the start; it maps 0 to 0 and 1 to 1.
 */
package com.miui.whitenoise.view;

import android.view.animation.Interpolator;

/**
 * 正弦缓入
 */
public class SineEaseInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) -Math.cos(input * (Math.PI / 2)) + 1;
    }
}
