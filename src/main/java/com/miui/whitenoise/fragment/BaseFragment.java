/*
 * Tracks in mEnter whether this tab is current: onEnter sets it and onLeave clears it, so a
 * subclass that overrides either must call super to keep the flag right.
 */
package com.miui.whitenoise.fragment;

import android.app.Fragment;

import com.miui.whitenoise.interfaces.OnFragmentChange;

/**
 * A home tab. mEnter tells whether it is the tab on screen.
 */
public abstract class BaseFragment extends Fragment implements OnFragmentChange {

    protected boolean mEnter;

    @Override
    public void onEnter() {
        mEnter = true;
    }

    @Override
    public void onLeave() {
        mEnter = false;
    }
}
