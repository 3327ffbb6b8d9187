/*
 * Replaces Robolectric's toast shadow so that makeText given null text makes an empty-text toast,
 * leaving any other text unchanged.
 */
package com.miui.whitenoise;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android makes a toast with no text yet, as ToastUtils does, and sets the text afterwards;
 * Robolectric's own shadow fails on that, so this one lets it through.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Only null is replaced; everything else is left to ShadowToast.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
