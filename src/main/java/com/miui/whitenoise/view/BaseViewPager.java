/*
 * A ViewPager that keeps exceptions thrown by the superclass from escaping its touch handling and
 * its child drawing order. The touch overrides catch IllegalArgumentException, print it and report
 * the event as not handled. The drawing-order override swallows any exception and falls back to
 * index 0.
 */
package com.miui.whitenoise.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 基础的viewpager，屏蔽异常
 */

public class BaseViewPager extends ViewPager {

    protected float mDownY;
    protected float mDownX;
    protected int mTouchSlop;

    protected boolean isCanScroll = true;

    public BaseViewPager(Context context) {
        this(context, null);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled touch slop in pixels for this display's density, read once when the view is
        // built.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanScroll(boolean canScroll) {
        isCanScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On IllegalArgumentException this returns false, so the pager neither consumes the event
        // nor intercepts it and touch handling goes on.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Any exception here yields 0, so the first child is drawn for the position that failed.
        try {
            return super.getChildDrawingOrder(childCount, i);
        } catch (Exception e) {
        }
        return 0;
    }
}
