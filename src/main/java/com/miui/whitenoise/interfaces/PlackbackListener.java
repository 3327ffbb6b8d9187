/*
 * Declares one callback receiving the current playing state as a boolean.
 */
package com.miui.whitenoise.interfaces;

public interface PlackbackListener {
    void onPlayStateChange(boolean isPlaying);
}
