/*
 * Declares a single no-argument callback, loaded, with no result for implementers.
 */
package com.miui.whitenoise.interfaces;

public interface OnDataLoaded {
    void loaded();
}
