/*
 * Declares one click callback receiving the clicked View and a playing flag.
 */
package com.miui.whitenoise.interfaces;

import android.view.View;

public interface PlaybackClickListener {
    void onClick(View view, boolean isPlaying);
}
