/*
 * Draws a ring of evenly spaced tick marks as one path and paints it either with a sweep gradient
 * (running) or a flat translucent shade (paused). Size, padding and count must be set before the
 * first draw, because draw builds the tick path once from them and reuses it. The translucent
 * shade is the segment colour with its alpha replaced by the segment alpha. It fills the paused
 * paint and the faded stops of the gradient, and setRotation turns that gradient so its brightest
 * end follows a given angle.
 */
package com.miui.whitenoise.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

import com.miui.whitenoise.R;

/**
 * 绘制一圈刻度盘
 */
public class SegmentDialDrawable extends Drawable {
    private static final int DEFAULT_SEGMENT_COUNT = 150;
    private static final int DEFAULT_SEGMENT_COLOR = Color.WHITE;
    private static final int DEFAULT_SEGMENT_ALPHA = 51; //20%
    private static final float DEFAULT_SEGMENT_DEGREE = 360.0f;
    private static final int DEFAULT_DRAWABLE_PADDING = 0;

    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSE = 1;

    private int mSegmentColor = DEFAULT_SEGMENT_COLOR;
    private int mSegmentAlpha = DEFAULT_SEGMENT_ALPHA;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private int mDrawablePadding = DEFAULT_DRAWABLE_PADDING;

    protected int mSegmentLength;
    protected int mSegmentWidth;
    /**
     * Angle between neighbouring ticks in degrees; the progress subclass divides by it to turn an
     * angle into a tick count.
     */
    protected float mDegreePerSegment;
    private int mSegmentsCount = DEFAULT_SEGMENT_COUNT;

    private Paint mPaint = new Paint();
    private Paint mPausePaint = new Paint();
    private Paint mRunningPaint = new Paint();

    private SweepGradient mSweepGradient;

    /**
     * Built lazily on the first draw and never rebuilt, so later changes to count, size or padding
     * do not move these ticks.
     */
    protected Path mPath;
    private Matrix mPathMatrix = new Matrix();
    private Matrix mGradientMatrix = new Matrix();
    protected Path mArcPath;

    private int mState = STATE_RUNNING;

    /**
     * 新建刻度盘
     *
     * @param length 刻度盘刻度长度，参数类型：dimen当量
     * @param width  刻度盘刻度宽度，参数类型：dimen当量
     */
    public SegmentDialDrawable(float length, float width) {
        mSegmentLength = Math.round(length);
        mSegmentWidth = Math.round(width);

        mPaint.setAntiAlias(true);
        // Paused ticks use the faded shade, white at alpha 51 by default; the running paint gets
        // its shader only once initSweepGradient runs.
        mPausePaint.setColor(getGradientFromColor());
        mRunningPaint.setAntiAlias(true);
        mPausePaint.setAntiAlias(true);

        mArcPath = new Path();
        // With the default count of 150 this is 2.4 degrees. setSegmentsCount recomputes it.
        mDegreePerSegment = DEFAULT_SEGMENT_DEGREE / mSegmentsCount;
    }

    /**
     * 新建刻度盘
     *
     * @param context Context
     */
    public SegmentDialDrawable(Context context) {
        this(context.getResources().getDimension(R.dimen.segments_dial_length_stopwatch), context.getResources()
                .getDimension(R.dimen.segments_dial_width));
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPath == null) {
            mPath = new Path();
            addRect(mPath, mSegmentsCount);
        }

        canvas.save();
        drawDial(canvas);

        canvas.restore();
    }

    /**
     * Each pass rotates everything already in the path by one step around the centre, then adds a
     * fresh rectangle centred on the top edge, pushed down by the padding. The newest tick
     * therefore sits at 12 o'clock and earlier ones fan out clockwise one step apart. A fractional
     * count rounds up: 37.5 runs the loop 38 times.
     */
    protected void addRect(Path path, float count) {
        for (int i = 0; i < count; i++) {
            mPathMatrix.setRotate(mDegreePerSegment, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
            path.transform(mPathMatrix);
            path.addRect((mIntrinsicWidth - mSegmentWidth) / 2, mDrawablePadding, (mIntrinsicWidth + mSegmentWidth)
                    / 2, mSegmentLength + mDrawablePadding, Path.Direction.CCW);
        }

        path.close();
    }

    protected void drawDial(Canvas canvas) {
        // Any other state value draws nothing.
        switch (mState) {
            case STATE_RUNNING:
                canvas.drawPath(mPath, mRunningPaint);
                break;
            case STATE_PAUSE:
                canvas.drawPath(mPath, mPausePaint);
                break;
            default: break;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha, dither and colour filter change only the running paint, so a paused ring ignores
        // them.
        mRunningPaint.setAlpha(alpha);
    }

    @Override
    public void setDither(boolean dither) {
        mRunningPaint.setDither(dither);
    }

    @Override
    public int getAlpha() {
        return mRunningPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mRunningPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * 获取刻度盘颜色
     *
     * @return 刻度盘颜色
     */
    public int getSegmentColor() {
        return mSegmentColor;
    }

    /**
     * 设置刻度盘颜色
     *
     * @param segmentColor 刻度盘颜色
     */
    public void setSegmentColor(int segmentColor) {
        mSegmentColor = segmentColor;
        // The paused shade and the gradient both derive from the colour, so both are rebuilt.
        mPausePaint.setColor(getGradientFromColor());
        initSweepGradient();
    }

    /**
     * 设置刻度盘渐变颜色透明度
     *
     * @param segmentAlpha 刻度盘颜色透明度，取值范围：0～255
     */
    public void setSegmentAlpha(int segmentAlpha) {
        mSegmentAlpha = segmentAlpha;
        mPausePaint.setColor(getGradientFromColor());
        initSweepGradient();
    }

    /**
     * 设置刻度盘刻度总个数
     *
     * @param segmentsCount 刻度总数
     */
    public void setSegmentsCount(int segmentsCount) {
        mSegmentsCount = segmentsCount;
        // For example, 60 ticks give 6 degrees each. A count of zero yields an infinite step
        // through float division rather than an exception.
        mDegreePerSegment = DEFAULT_SEGMENT_DEGREE / mSegmentsCount;
    }

    public int getDrawablePadding() {
        return mDrawablePadding;
    }

    /**
     * 设置每个刻度距绘制区域上边缘的距离
     *
     * @param drawablePadding 距离
     */
    public void setDrawablePadding(float drawablePadding) {
        mDrawablePadding = Math.round(drawablePadding);
    }

    /**
     * 设置刻度盘的尺寸
     *
     * @param width  绘制区域的宽度
     * @param height 绘制区域的高度
     */
    public void setIntrinsicSize(float width, float height) {
        mIntrinsicWidth = Math.round(width);
        mIntrinsicHeight = Math.round(height);
        initSweepGradient();
    }

    public void initSweepGradient() {
        int gradientColor = getGradientFromColor();
        // With null positions the four colours sit evenly at 0, 1/3, 2/3 and 1 of the turn, so the
        // first two thirds stay faded and the last third ramps to the full segment colour. The
        // centre uses integer halves, so a width of 301 gives 150.
        mSweepGradient = new SweepGradient(mIntrinsicWidth / 2, mIntrinsicHeight / 2, new int[] {gradientColor,
                gradientColor, gradientColor, mSegmentColor }, null);
        mRunningPaint.setShader(mSweepGradient);
    }

    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    public void setRotation(float degree) {
        // SweepGradient starts at 3 o'clock and runs clockwise. Subtracting 90 moves its seam to
        // 12 o'clock plus degree, so the fully coloured end trails right up to that angle. The
        // gradient must already exist, which setIntrinsicSize, setSegmentColor, setSegmentAlpha or
        // initSweepGradient ensure.
        mGradientMatrix.setRotate(degree - 90, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
        mSweepGradient.setLocalMatrix(mGradientMatrix);
    }

    public void setState(int state) {
        mState = state;
    }

    protected int getGradientFromColor() {
        // Keeps the RGB of the segment colour and swaps in the segment alpha, so white with alpha
        // 51 gives 0x33FFFFFF.
        return Color.argb(mSegmentAlpha, Color.red(mSegmentColor), Color.green(mSegmentColor),
                Color.blue(mSegmentColor));
    }
}
