/*
 * Draws the tick ring in its flat paused shade and overlays a run of solid-coloured ticks that
 * starts at 12 o'clock and extends clockwise to show progress.
 */
package com.miui.whitenoise.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 绘制进度刻度盘
 */
public class SegmentDialProgressDrawable extends SegmentDialDrawable {

    /**
     * Number of ticks in the progress arc; it may be fractional, and addRect rounds it up.
     */
    private float mArcCount;
    private Paint mArcPaint;

    /**
     * 新建进度刻度盘
     * @param context Context
     */
    public SegmentDialProgressDrawable(Context context) {
        super(context);
        init();
    }

    /**
     * 新建进度刻度盘
     * @param length 刻度盘刻度长度，参数类型：dimen当量
     * @param width 刻度盘刻度宽度，参数类型：dimen当量
     */
    public SegmentDialProgressDrawable(float length, float width) {
        super(length, width);
        init();
    }

    public void init() {
        // Starts the base ring in the flat faded paint, so progress shows only through the solid
        // arc drawn over it.
        setState(STATE_PAUSE);
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(getSegmentColor());
    }

    /**
     * 设置刻度盘的尺寸
     * @param width 绘制区域的宽度
     * @param height 绘制区域的高度
     */
    public void setIntrinsicSize(float width, float height) {
        super.setIntrinsicSize(width, height);
    }

    public void setDrawablePadding(float drawablePadding) {
        super.setDrawablePadding(drawablePadding);
    }

    /**
     * 设置当前进度刻度盘绘制的角度
     * @param degree 刻度盘绘制角度
     */
    public void setProgressDegree(float degree) {
        // With 150 ticks of 2.4 degrees each, 90 degrees gives 37.5, which is drawn as 38 ticks.
        mArcCount = degree / mDegreePerSegment;
        invalidateSelf();
    }

    /**
     * 计算进度刻度盘从起始到现在需要绘制的角度值
     * @param progress 当前刻度条进度
     * @return 刻度盘绘制角度
     */
    public float calculateProgressDegree(float progress) {
        // Maps progress 0 to 100 onto a full turn, so 50 gives 180 degrees.
        return 3.6F * progress;
    }

    public void setSegmentColor(int segmentColor) {
        super.setSegmentColor(segmentColor);
        mArcPaint.setColor(segmentColor);
    }

    protected void drawDial(Canvas canvas) {
        super.drawDial(canvas);

        mArcPaint.setXfermode(null);
        // The arc path is cleared and rebuilt every frame so it follows the latest mArcCount. It
        // uses the same step as the base ring, so its ticks land exactly on base ticks.
        mArcPath.reset();
        addRect(mArcPath, mArcCount);
        canvas.drawPath(mArcPath, mArcPaint);
    }
}
