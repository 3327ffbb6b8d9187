/*
 * Ease-out curve f(t) = (t-1)^3 + 1, fast at the start and slow at the end; f(0)=0, f(0.5)=0.875,
 * f(1)=1.
 */
package com.miui.whitenoise.view;

import android.view.animation.Interpolator;

/**
 * 立方进，快进慢出
 */
public class CubicEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        input -=1.0f;
        return input * input * input + 1;
    }
}
