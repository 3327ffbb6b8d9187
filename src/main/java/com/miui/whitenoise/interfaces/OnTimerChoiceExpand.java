/*
 * Declares one callback, onExpand, that receives a boolean expand flag.
 */
package com.miui.whitenoise.interfaces;

public interface OnTimerChoiceExpand {
    void onExpand(boolean expand);
}
