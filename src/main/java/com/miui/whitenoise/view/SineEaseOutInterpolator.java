/*
 * Ease-out curve sin(t·π/2), fast at the start; 0 maps to 0, 0.5 to about 0.707 and 1 to 1.
 */
package com.miui.whitenoise.view;

import android.view.animation.Interpolator;

/**
 * 正弦缓出
 */
public class SineEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(input * (Math.PI / 2));
    }
}
