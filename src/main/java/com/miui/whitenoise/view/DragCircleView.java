/*
 * Draws a circular timer dial whose fill rotates to an angle derived from a time value, and
 * reports that time and a progress value to a listener while drawing. Callers set the background
 * with initDrawableRes, set the listener and the total or remaining milliseconds, then move a
 * state machine through setState; onDraw picks the angle and the reported value from the current
 * state. Within the first hour the angle is nonlinear, and above an hour it wraps linearly.
 * FLINGSTART and FLINGSTOP animate the angle toward the remaining time or back to zero, and
 * vibrate wobbles an idle dial.
 */
package com.miui.whitenoise.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.miui.whitenoise.util.Util;

public class DragCircleView extends View {

    private static final int DIAL_BOUNCE_ANIMATION_DURATION = 600;
    private static final int DRAGGER_ROTATION_ANIMATION_DELAY = 300;
    private static final int DRAGGER_ROTATION_ANIMATION_DURATION = 400;
    private static final int DRAGGER_ROTATION_ANIMATION_OFFSET = 15;
    private static final long ONE_HOUR_IN_MILLIS = 3600000L;
    private static final int MAX_HOUR_COUNT = 99;
    /**
     * These mark when the first hour reaches each quarter: 90° at 1 minute, 180° at 10, 270° at 30
     * and 360° at 60, each given in milliseconds and in minutes.
     */
    private static final long MILLIONSECONDS_OF_360_DEGREE = ONE_HOUR_IN_MILLIS;
    private static final long MINUTES_OF_360_DEGREE = 60L;
    private static final long MILLIONSECONDS_OF_270_DEGREE = ONE_HOUR_IN_MILLIS / 2;
    private static final long MINUTES_OF_270_DEGREE = MINUTES_OF_360_DEGREE / 2;
    private static final long MILLIONSECONDS_OF_180_DEGREE = ONE_HOUR_IN_MILLIS / 6;
    private static final long MINUTES_OF_180_DEGREE = MINUTES_OF_360_DEGREE / 6;
    private static final long MILLIONSECONDS_OF_90_DEGREE = ONE_HOUR_IN_MILLIS / 60;
    private static final long MINUTES_OF_90_DEGREE = MINUTES_OF_360_DEGREE / 60;

    private Context mContext;
    private float mDraggerRadius;
    private Paint mPaint;
    private Drawable mCircleBackground;
    private int mWidth, mHeight;
    /**
     * Angle of the fill in degrees; flings push it past 360 and the wobble takes it below 0.
     */
    private float mCurrentDegree;
    private int mCenterPointX;
    private int mCenterPointY;
    /**
     * Dragged time in milliseconds, reported in MOVE; STOP and FLINGSTOP set it to zero.
     */
    private long mTotalValue;
    /**
     * Countdown in milliseconds; it sets the angle in RUN and PAUSE and the fling targets.
     */
    private long mRemainedValue;
    private ValueChangeListener mValueChangeListener;

    private DragCircleState mDragCircleState = DragCircleState.NORMAL;

    private float mDraggerAnimationRatio = 1.0f;
    private float mDialAnimationSizeRatio = 1.0f;
    private float mLastXCoordinate;
    private float mLastYCoordinate;
    private float mRadius;
    private int mClockColorAlpha;
    private int mClockColor;
    private Paint mArcPaint;
    private Animator mVibrateAnimator;

    public DragCircleView(Context context) {
        super(context);
    }

    public DragCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setColor(Color.WHITE);
    }

    /**
     * The intrinsic size of the background becomes the size that measure and draw scale from, so
     * this must run before the view is measured and drawn.
     */
    public void initDrawableRes(Drawable circleBgId, int clockId, int draggerId) {
        mCircleBackground = circleBgId;
        mWidth = mCircleBackground.getIntrinsicWidth();
        mHeight = mCircleBackground.getIntrinsicHeight();
        invalidate();
    }

    public long getTotalValue() {
        return mTotalValue;
    }

    public void setTotalValue(long m) {
        mTotalValue = m;
    }

    public void setRemainedValue(long remainedValue) {
        mRemainedValue = remainedValue;
        invalidate();
    }

    public long getRemainedValue() {
        return mRemainedValue;
    }

    public DragCircleState getState() {
        return mDragCircleState;
    }

    /**
     * Both fling states start 500 ms decelerating animations that may switch the state again when
     * they land.
     */
    public void setState(DragCircleState state) {
        this.mDragCircleState = state;
        if (mDragCircleState == DragCircleState.STOP) {
            mCurrentDegree = 0.0f;
            mTotalValue = 0;
            // The listener must already be set, because it is called here directly.
            mValueChangeListener.onValueChanged(0, 0);
        } else if (mDragCircleState == DragCircleState.FLINGSTOP) {
            mTotalValue = 0;
            if (mCurrentDegree > 0) {
                // Above one hour the unwinding starts a full turn higher, so 30° with two hours
                // left animates from 390° to 0.
                boolean isLooped = mRemainedValue > ONE_HOUR_IN_MILLIS;
                final float fromDegree = isLooped ? mCurrentDegree + 360 : mCurrentDegree;
                ValueAnimator animator = ValueAnimator.ofFloat(fromDegree, 0);
                animator.setDuration(500);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // A state set since then, such as a new start, stops the unwinding.
                        if (animator.isRunning() && mDragCircleState == DragCircleState.FLINGSTOP) {
                            float degree = (Float) animator.getAnimatedValue();
                            mCurrentDegree = degree;
                            if (mCurrentDegree == 0.0f) {
                                mDragCircleState = DragCircleState.STOP;
                            }
                            DragCircleView.this.invalidate();
                        }
                    }
                });
                animator.start();
            } else {
                mCurrentDegree = 0.0f;
                mDragCircleState = DragCircleState.STOP;
            }
            invalidate();
        } else if (mDragCircleState == DragCircleState.FLINGSTART) {
            // The target is the angle for the remaining time, plus a turn above one hour; with 90
            // minutes left it is 180 + 360 = 540°.
            final float remainDegrees = getDegreesByTimeValue(mRemainedValue) + (mRemainedValue > ONE_HOUR_IN_MILLIS ? 360 : 0);
            // A dragged total of an hour or more starts the sweep one turn higher, so 180° becomes
            // 540°.
            mCurrentDegree = mTotalValue >= ONE_HOUR_IN_MILLIS ? mCurrentDegree + 360f : mCurrentDegree;
            ValueAnimator animator = ValueAnimator.ofFloat(mCurrentDegree, remainDegrees);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // A state set since then, such as a stop or pause, ends the turn.
                    if (mDragCircleState != DragCircleState.FLINGSTART) {
                        animation.cancel();
                        return;
                    }
                    float degree = (Float) animation.getAnimatedValue();
                    mCurrentDegree = degree;
                    // RUN is entered only when the animated value equals the target exactly.
                    if (mCurrentDegree == remainDegrees) {
                        mDragCircleState = DragCircleState.RUN;
                    }
                    DragCircleView.this.invalidate();
                }
            });
            animator.start();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        float scaleW = 1.0f;
        float scaleH = 1.0f;

        // Only a bounded spec smaller than the intrinsic size shrinks the view; UNSPECIFIED keeps
        // the full size.
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < mWidth) {
            scaleW = (float) widthSize / mWidth;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < mHeight) {
            scaleH = (float) heightSize / mHeight;
        }
        // One factor for both axes keeps the dial round: 600x600 under at-most 450x800 gives 0.75
        // and a size of 450x450.
        float scale = Math.min(scaleW, scaleH);

        // Try to give our max size, but if that is too big make sure
        // all of our content still has room to be shown.
        int w = (int) (mWidth * scale);
        int h = (int) (mHeight * scale);
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0),
                resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getRight() - getLeft();
        int h = getBottom() - getTop();

        int x = w / 2;
        int y = h / 2;

        mCenterPointX = x;
        mCenterPointY = y;
        mRadius = y - mDraggerRadius / 2;

        // STOP reports zero, RUN and PAUSE take the angle and value from the remaining time, and
        // MOVE reports the dragged total without changing the angle; the listener must be set for
        // these branches.
        if (DragCircleState.STOP == mDragCircleState) {
            mCurrentDegree = 0;
            mValueChangeListener.onValueChanged(0, 0);
        } else if (DragCircleState.RUN == mDragCircleState
                || DragCircleState.PAUSE == mDragCircleState) {
            mCurrentDegree = getDegreesByTimeValue(mRemainedValue);
            // Hours fold into minutes: 5,025,000 ms gives hour 1, minute 23 and second 45,
            // reported as 83 and 45.
            long hour = mRemainedValue / ONE_HOUR_IN_MILLIS;
            long minute = mRemainedValue % ONE_HOUR_IN_MILLIS / (60 * 1000);
            long second = (mRemainedValue % (60 * 1000)) / 1000;
            mValueChangeListener.onValueChanged(hour * 60 + minute, second);
        } else if (DragCircleState.MOVE == mDragCircleState) {
            long hour = mTotalValue / ONE_HOUR_IN_MILLIS;
            long minute = mTotalValue % ONE_HOUR_IN_MILLIS / (60 * 1000);
            long second = (mTotalValue % (60 * 1000)) / 1000;
            mValueChangeListener.onValueChanged(hour * 60 + minute, second);
        }

        // When layout gives less than the intrinsic size, everything is drawn scaled about the
        // center by the factor onMeasure used.
        boolean needsScale = w < mWidth || h < mHeight;
        if (needsScale) {
            float scale = Math.min((float) w / mWidth, (float) h / mHeight);
            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        // Progress is the angle over 3.6, so 360° is 100 and 130° is about 36.1; it is skipped
        // during the wobble.
        if (mValueChangeListener != null && mDragCircleState != DragCircleState.VIBRATE) {
            mValueChangeListener.onProgressChanged(mCurrentDegree / 3.6f);
        }

        mCircleBackground.setBounds(x - mWidth / 2, y - mHeight / 2, x + mWidth / 2, y + mHeight / 2);

        canvas.save();
        canvas.scale(mDialAnimationSizeRatio, mDialAnimationSizeRatio, x, y);
        mCircleBackground.draw(canvas);
        canvas.restore();

        // Rotate to the current degree and fill with the clock color
        canvas.save();
        // Both the angle offset of up to 15° and the alpha follow the dragger ratio: ratio 1 gives
        // 0° and 255, and ratio 0.5 gives 7.5° and 127.
        float draggerRotDegrees = mCurrentDegree - DRAGGER_ROTATION_ANIMATION_OFFSET * (1 - mDraggerAnimationRatio);
        int alpha = (int) (255 * mDraggerAnimationRatio);
        canvas.rotate(draggerRotDegrees, x, y);
        canvas.save();
        // The fill is drawn only when the stored clock alpha is 255; a matching alpha uses the
        // clock color unchanged, and any other alpha goes through Util.colorAlphaSwift.
        if (mClockColorAlpha == 255) {
            canvas.drawColor(alpha == mClockColorAlpha ? mClockColor : Util.colorAlphaSwift(alpha, mClockColor));
        }
        canvas.restore();
        if (needsScale) {
            canvas.restore();
        }
    }

    /**
     * Beyond an hour only the position within the current hour counts, linearly, so 90 minutes
     * gives 30/60 of 360, which is 180°.
     */
    private float getDegreesByTimeValue(long value) {
        if (value <= ONE_HOUR_IN_MILLIS) {
            return getNonlinearDegreesByTimeValue(value);
        } else {
            return (value % ONE_HOUR_IN_MILLIS) / (float) ONE_HOUR_IN_MILLIS * 360.0f;
        }
    }

    // Each quarter of the dial covers a different minute range: 1, 9, 20 and 30 minutes
    private float getNonlinearDegreesByTimeValue(long value) {
        float degree = 0;
        long minuteRange;
        if (value >= MILLIONSECONDS_OF_360_DEGREE) {
            degree = 360;
            value = 0;
            minuteRange = 60;
        } else if (value >= MILLIONSECONDS_OF_270_DEGREE) {
            degree = 270;
            value = value - MILLIONSECONDS_OF_270_DEGREE;
            minuteRange = 30;
        } else if (value >= MILLIONSECONDS_OF_180_DEGREE) {
            degree = 180;
            value = value - MILLIONSECONDS_OF_180_DEGREE;
            minuteRange = 20;
        } else if (value >= MILLIONSECONDS_OF_90_DEGREE) {
            degree = 90;
            value = value - MILLIONSECONDS_OF_90_DEGREE;
            minuteRange = 9;
        } else {
            minuteRange = 1;
        }
        // Adds the share of the quarter's range: 5 minutes gives 90 + 90 × 4/9 = 130° and 20
        // minutes gives 180 + 90 × 10/20 = 225°; a full hour stays at 360.
        degree += 90.0f * value / (minuteRange * 60 * 1000L);
        return degree;
    }

    public void setValueChangeListener(
            ValueChangeListener valueChangeListener) {
        this.mValueChangeListener = valueChangeListener;
    }

    /**
     * Only an idle or stopped dial wobbles; the animator is built once and restarted on later
     * calls.
     */
    public void vibrate() {
        if (mDragCircleState == DragCircleState.NORMAL
                || mDragCircleState == DragCircleState.STOP) {
            if (mVibrateAnimator == null) {
                mVibrateAnimator = createVibrateAnimator();
            }
            mVibrateAnimator.start();
        }
    }

    private Animator createVibrateAnimator() {
        // The angle swings through -3, 3, -3 and 1, then back to 0, over 800 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(0, -3f, 3f, -3f, 1f, 0);
        anim.setInterpolator(new DecelerateInterpolator(2.0f));
        anim.setDuration(800);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentDegree = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While in VIBRATE, vibrate will not restart the wobble and onDraw skips progress
                // reports.
                mDragCircleState = DragCircleState.VIBRATE;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The wobble always ends in STOP, even when it started from NORMAL; onAnimationEnd
                // also runs after a cancel.
                mDragCircleState = DragCircleState.STOP;
            }
        });
        return anim;
    }

    public enum DragCircleState {
        NORMAL,
        MOVE,
        RUN,
        PAUSE,
        STOP,
        FLINGSTOP,
        FLINGSTART,
        VIBRATE;
    }

    public interface ValueChangeListener {
        // total minutes, seconds
        void onValueChanged(long totalValue, long seconds);

        /**
         * Receives the angle over 3.6, so a full turn is 100, and fling angles above 360 give more
         * than 100.
         */
        void onProgressChanged(float progress);
    }
}
