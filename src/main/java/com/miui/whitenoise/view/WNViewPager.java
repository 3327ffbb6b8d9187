package com.miui.whitenoise.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The support library's ViewPager under the project's name.
 */
public class WNViewPager extends ViewPager {

    public WNViewPager(Context context) {
        super(context);
    }

    public WNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
