/*
 * Adds no behavior. The only constructor is the two-argument one that layout inflation calls, so
 * code that creates it directly must pass an AttributeSet.
 */
package com.miui.whitenoise.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid with header and footer views of the served in.srain.cube library, under the project's
 * name.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
