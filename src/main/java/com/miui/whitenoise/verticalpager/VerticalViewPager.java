/*
 * Makes the base pager page vertically by rewriting each touch event into swapped, rescaled
 * coordinates before the base class sees it, then swapping it back so the caller's event is
 * unchanged. A page transformer cancels the base class's sideways slide and moves pages along Y
 * instead. While isCanScroll is false, touch handling is skipped.
 */
package com.miui.whitenoise.verticalpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miui.whitenoise.view.BaseViewPager;

public class VerticalViewPager extends BaseViewPager{
    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With slop set to zero here, any vertical movement after a down makes
        // onInterceptTouchEvent take the gesture.
        mTouchSlop = 0;
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Swaps X and Y so the horizontal paging logic of the base class drives vertical swipes
    private MotionEvent swapTouchEvent(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        // Each axis is scaled to the other's length, so applying the swap twice restores the
        // event: on a 1080x1920 pager, (108, 480) becomes (270, 192) and then (108, 480) again.
        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;

        event.setLocation(swappedX, swappedY);

        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!isCanScroll){
            return false;
        }
        // Read before the swap, which changes the event in place.
        //相对于刚开始down的位置
        float currentY = event.getY();
        boolean intercepted = super.onInterceptTouchEvent(swapTouchEvent(event));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = currentY;
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaY = Math.abs(currentY - mDownY);
                if (!intercepted && deltaY > mTouchSlop) {
                    intercepted = true;
                }
                break;

            default:
                break;
        }
        // The second swap undoes the first, giving the caller back its original coordinates.
        swapTouchEvent(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!isCanScroll){
            return false;
        }
        boolean handled = super.onTouchEvent(swapTouchEvent(ev));
        swapTouchEvent(ev);
        return handled;
    }

    class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setAlpha(0);
            } else if (position > 1) {
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // Offsetting X by -position times the width cancels the base pager's sideways
                // shift, and the Y offset slides the page in vertically; at position 0.5 a page
                // sits half a height below.
                view.setTranslationX(-position * view.getWidth());
                view.setTranslationY(position * view.getHeight());
            }
        }
    }
}
