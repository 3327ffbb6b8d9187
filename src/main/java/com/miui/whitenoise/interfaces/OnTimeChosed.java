/*
 * Declares one callback, onChosen, that receives a chosen number of minutes.
 */
package com.miui.whitenoise.interfaces;

public interface OnTimeChosed {
    void onChosen(int minute);
}
