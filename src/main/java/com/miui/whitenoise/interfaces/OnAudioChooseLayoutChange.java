package com.miui.whitenoise.interfaces;

/**
 * Implementations receive true when the layout expands, false when it collapses.
 */
public interface OnAudioChooseLayoutChange {
    // notifies when the audio choose layout changes to expand or collapse.
    void onLayoutChange(boolean expand);
}
