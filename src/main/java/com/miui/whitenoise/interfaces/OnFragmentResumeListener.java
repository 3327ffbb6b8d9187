/*
 * Declares one no-argument callback, clear, with no result for implementers.
 */
package com.miui.whitenoise.interfaces;

public interface OnFragmentResumeListener {
    void clear();
}
