/*
 * Gates both touch interception and touch handling on isCanScroll from BaseViewPager; when it is
 * false neither runs, so the page can't be swiped and the children get the touches.
 */
package com.miui.whitenoise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home screen's pager of the recommend and self-define tabs. It stays put while scrolling is
 * switched off (setCanScroll).
 */
public class OuterViewPager extends BaseViewPager {

    public OuterViewPager(Context context) {
        super(context);
    }

    public OuterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so super never sees the event while scrolling is off.
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
