/*
 * Declares one no-argument callback, onComplete, with no result for implementers.
 */
package com.miui.whitenoise.interfaces;

public interface OnTimerComplete {
    void onComplete();
}
