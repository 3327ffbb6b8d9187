/*
 * Declares one no-argument callback whose boolean result goes back to the caller.
 */
package com.miui.whitenoise.interfaces;

public interface OnBackListener {
    boolean onHandleBack();
}
