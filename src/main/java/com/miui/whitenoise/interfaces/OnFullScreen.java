/*
 * Declares one callback that receives the new fullscreen flag as a boolean.
 */
package com.miui.whitenoise.interfaces;

public interface OnFullScreen {
    void fullScreenChange(boolean fullscreen);
}
