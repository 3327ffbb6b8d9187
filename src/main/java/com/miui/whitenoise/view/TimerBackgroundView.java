/*
 * A banner view whose item image can animate between a full-size position and a smaller, lowered
 * one. onCreateItemView inflates each item and records its image view and the vertical travel
 * limits. hideFullScreenAnimation shrinks the recorded image and moves it down, and
 * showFullScreenAnimation reverses that. Both animations last 300 ms with a sine ease-out and do
 * nothing until an item view has been created.
 */
package com.miui.whitenoise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.miui.whitenoise.R;
import com.miui.whitenoise.TimerBackgroundItem;
import com.miui.whitenoise.banner.BaseIndicatorBanner;

public class TimerBackgroundView extends BaseIndicatorBanner<TimerBackgroundItem, TimerBackgroundView> {
    private SineEaseOutInterpolator mSineEaseOutInterpolator = new SineEaseOutInterpolator();

    /**
     * Scale of the image in the shrunk state, 78% of full size.
     */
    public static final float SMALL_SCALE = 0.78f;
    public static final float BIG_SCALE = 1.0f;

    private float mTranslationYMin;
    private float mTranslationYMax;

    private ImageView mBannerImageView;

    public TimerBackgroundView(Context context) {
        this(context, null, 0);
    }

    public TimerBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View onCreateItemView(int position) {
        View view = View.inflate(mContext, R.layout.main_content_banner_item, null);
        // This field is overwritten on every call, so the animations act only on the image of the
        // most recently created item.
        mBannerImageView = (ImageView) view.findViewById(R.id.banner_iv);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        //缩小背景后,上下的间距
        mTranslationYMin = 0;
        // Downward offset of the shrunk image in pixels, read from a dimension resource; 0 is the
        // full-size position.
        mTranslationYMax = getResources().getDimension(R.dimen.background_translation_y);
        return view;
    }

    private ShutDownListener mShutDownListener;

    public interface ShutDownListener {
        void onShutDown(int index);
    }

    public void setShutDownListener(ShutDownListener shutDownListener) {
        mShutDownListener = shutDownListener;
    }

    public void hideFullScreenAnimation() {
        if (null != mBannerImageView) {
            // The start values are set before animating, so the animation always runs from the
            // full-size state, whatever an interrupted earlier animation left behind.
            mBannerImageView.setScaleX(BIG_SCALE);
            mBannerImageView.setScaleY(BIG_SCALE);
            mBannerImageView.setTranslationY(mTranslationYMin);
            mBannerImageView.animate().scaleX(SMALL_SCALE).scaleY(SMALL_SCALE).translationY(mTranslationYMax).setDuration(300).setInterpolator(mSineEaseOutInterpolator).start();
        }
    }

    public void showFullScreenAnimation() {
        if (null != mBannerImageView) {
            // Mirror of the hide animation: it starts at scale 0.78 and the maximum offset, then
            // returns to scale 1 at offset 0.
            mBannerImageView.setScaleX(SMALL_SCALE);
            mBannerImageView.setScaleY(SMALL_SCALE);
            mBannerImageView.setTranslationY(mTranslationYMax);
            mBannerImageView.animate().scaleX(BIG_SCALE).scaleY(BIG_SCALE).translationY(mTranslationYMin).setDuration(300).setInterpolator(mSineEaseOutInterpolator).start();
        }
    }
}
