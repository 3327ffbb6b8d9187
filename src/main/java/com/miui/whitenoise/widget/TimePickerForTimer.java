/*
 * Lays out three Wheel views side by side, for 24 hours and 60 minutes and 60 seconds, starting at
 * 0:05:00. Each wheel keeps its value in 0 to count minus 1 and wraps around. Any change, whether
 * from a drag or a setter, calls onWheelChanged, which reports all three values to the listener.
 */
package com.miui.whitenoise.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Hours, minutes and seconds on three wheels. A wheel shows the chosen value in the middle with
 * its neighbours above and below, and a vertical drag turns it.
 */
public class TimePickerForTimer extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePickerForTimer view, int hourOfDay, int minute, int second);
    }

    private final Wheel mHour;
    private final Wheel mMinute;
    private final Wheel mSecond;
    private OnTimeChangedListener mListener;

    public TimePickerForTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mHour = addWheel(24, 0);
        mMinute = addWheel(60, 5);
        mSecond = addWheel(60, 0);
    }

    private Wheel addWheel(int count, int value) {
        Wheel wheel = new Wheel(getContext(), count, value);
        // Zero width with weight 1 splits the row into equal thirds.
        addView(wheel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return wheel;
    }

    /**
     * How many values each wheel shows at once, the chosen one in the middle.
     */
    public void setSelectorIndicesCount(int count) {
        for (Wheel wheel : new Wheel[]{mHour, mMinute, mSecond}) {
            // The chosen value sits in row count / 2, so an even count puts it just below the
            // middle, e.g. row 2 of 4.
            wheel.mShown = count;
            wheel.invalidate();
        }
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    public void setCurrentHour(int hour) {
        mHour.setValue(hour);
    }

    public void setCurrentMinute(int minute) {
        mMinute.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        mSecond.setValue(second);
    }

    private void onWheelChanged() {
        if (mListener != null) {
            // Reads all three wheels, so the listener always gets the whole time, e.g. 1, 30, 0
            // after the minute wheel moves to 30.
            mListener.onTimeChanged(this, mHour.mValue, mMinute.mValue, mSecond.mValue);
        }
    }

    private class Wheel extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mCount;
        private int mValue;
        private int mShown = 3;
        private float mDownY;
        private int mDownValue;

        Wheel(Context context, int count, int value) {
            super(context);
            mCount = count;
            mValue = value;
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
        }

        void setValue(int value) {
            // Wraps into 0 to count minus 1, negatives included: on a 60 wheel, 62 gives 2 and -1
            // gives 59.
            int wrapped = ((value % mCount) + mCount) % mCount;
            // An unchanged value neither redraws nor notifies, so repeated moves within one row
            // stay quiet and the setters report only real changes.
            if (wrapped != mValue) {
                mValue = wrapped;
                invalidate();
                onWheelChanged();
            }
        }

        private float rowHeight() {
            // Rows share the height evenly, e.g. 300 px with 3 shown gives 100 px each.
            return (float) getHeight() / mShown;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float row = rowHeight();
            for (int i = 0; i < mShown; i++) {
                // Rows above the middle show earlier values: with 3 shown, offsets run -1, 0 and
                // 1.
                int offset = i - mShown / 2;
                mPaint.setColor(offset == 0 ? Color.WHITE : 0x80FFFFFF);
                // Wraps like setValue, so at 0 the row above shows 59 on a 60 wheel.
                String text = String.format(Locale.US, "%02d", ((mValue + offset) % mCount + mCount) % mCount);
                // Centers the text vertically in row i: ascent is negative, so half of row minus
                // ascent minus descent puts the baseline where the glyph box is centered.
                canvas.drawText(text, getWidth() / 2f, row * i + (row - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = event.getY();
                    // Remembers where the drag began; every later move is measured from here, not
                    // from the last event.
                    mDownValue = mValue;
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Dragging up by one row height adds 1, down subtracts 1: with 100 px rows, a
                    // 250 px upward drag from 5 gives 5 + round(2.5) = 8.
                    setValue(mDownValue + Math.round((mDownY - event.getY()) / rowHeight()));
                    return true;
                default:
                    // Cancel and other actions go to View, so the value stays where the last move
                    // left it.
                    return super.onTouchEvent(event);
            }
        }
    }
}
