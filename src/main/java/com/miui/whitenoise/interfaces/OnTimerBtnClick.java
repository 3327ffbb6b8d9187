/*
 * Declares one callback, onTimerClick, that receives a boolean canStart flag.
 */
package com.miui.whitenoise.interfaces;

public interface OnTimerBtnClick {
    void onTimerClick(boolean canStart);
}
