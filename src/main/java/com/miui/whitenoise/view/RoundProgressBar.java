/*
 * Draws a faint full circle as the track and a white arc over it as the progress, both as 4 dp
 * strokes inset by half the stroke width so the ring stays inside the view. setMax and setProgress
 * store their value and ask for a redraw; neither clamps it.
 */
package com.miui.whitenoise.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as a download goes on.
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mMax = 100;
    private int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centered on its path, so the bounds are pulled in by half its width to keep
        // it from being cut at the edges.
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(0x40FFFFFF);
        canvas.drawOval(mBounds, mPaint);
        mPaint.setColor(Color.WHITE);
        // -90 degrees starts at twelve o'clock, and the sweep goes clockwise, e.g. progress 25 of
        // max 100 sweeps 90 degrees; mMax is expected above 0.
        canvas.drawArc(mBounds, -90, 360f * mProgress / mMax, false, mPaint);
    }
}
