/*
 * Declares three no-argument callbacks with no result: onChangeActivity, onEnter and onLeave.
 */
package com.miui.whitenoise.interfaces;

public interface OnFragmentChange {
    void onChangeActivity();

    void onEnter();

    void onLeave();
}
