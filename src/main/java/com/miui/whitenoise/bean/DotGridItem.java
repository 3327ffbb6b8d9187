/*
 * Checkable grid cell that shows one ElementDetails as an icon, a localized title, a round
 * background and a download progress ring. initView must run first: it binds the element, loads
 * the icon, picks the title language, resets the background and tint, records the first audio URL,
 * and shows or hides the ring. setChecked then switches alpha, background and tint between two
 * looks, using the element's gradient colors when checked. Progress runs from 0 to 100, and the
 * ring is visible only strictly between those ends.
 */
package com.miui.whitenoise.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.whitenoise.R;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.media.PicUtils;
import com.miui.whitenoise.view.RoundProgressBar;

public class DotGridItem extends RelativeLayout implements Checkable {
    /**
     * This is the scale of the progress ring, and reaching it means the download is done; setIcon
     * stores this value once an icon decodes.
     */
    public static final int PROGRESS_MAX = 100;

    /**
     * Holds the URL of the element's first audio entry; it stays null until initView finds at
     * least one entry.
     */
    private String url;

    private CheckedTextView title;
    private ImageView imageView;
    private View imageViewBg;
    private RoundProgressBar mProgress;

    public DotGridItem(Context context) {
        this(context, null);
    }

    public DotGridItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotGridItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is inflated into this view itself, so the findViewById lookups below search
        // its own children.
        LayoutInflater.from(context).inflate(R.layout.layout_define_grid_item, this);

        imageViewBg = findViewById(R.id.define_scene_image_bg);

        imageView = findViewById(R.id.define_scene_image);

        title = findViewById(R.id.define_scene_title);

        mProgress = findViewById(R.id.define_progress);
        mProgress.setMax(PROGRESS_MAX);
    }

    public String getUrl() {
        return url;
    }

    private static final float ALPHA_CHECKED = 1f;
    private static final float ALPHA_DEFAULT = 0.5f;
    private static final int DEFAULT_TINT_COLOR = 0xFF8E948E;
    private static final int HIGHLIGHT_TINT_COLOR = 0xFFFFFFFF;

    @Override
    public void setChecked(boolean checked) {
        // This stored state is what isChecked and toggle read; the title view only mirrors it for
        // its own checked drawing.
        mChecked = checked;
        title.setChecked(checked);

        if (checked) {
            setAlpha(ALPHA_CHECKED);
            // Before initView there is no element, so checking keeps the current background and
            // changes only alpha and tint.
            if (elementDetails != null) {
                imageViewBg.setBackground(getGradientDrawable(elementDetails.getGradientColor()));
            }
        } else {
            setAlpha(ALPHA_DEFAULT);
            imageViewBg.setBackground(getDefaultBG());
        }

        Util.setTintColor(imageView, checked ? HIGHLIGHT_TINT_COLOR : DEFAULT_TINT_COLOR);
    }

    public void updateProgress(int progress) {
        // The ring is made visible before the value is set, so callers need no separate
        // startProgress call.
        startProgress();
        mProgress.setProgress(progress);
    }

    public void startProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void endProgress() {
        mProgress.setVisibility(View.GONE);
    }

    private boolean mChecked;

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    private ElementDetails elementDetails;

    public void initView(ElementDetails scene) {
        elementDetails = scene;
        setIcon(elementDetails);

        if (Util.isZh()) {
            title.setText(elementDetails.getTitle());
        } else {
            title.setText(elementDetails.getEngTitle());
        }

        imageViewBg.setBackground(getDefaultBG());

        Util.setTintColor(imageView, DEFAULT_TINT_COLOR);

        try {
            // A null or empty list throws here and is swallowed, leaving url at whatever value it
            // held before, which matters when a cell is bound again.
            url = elementDetails.getAudioUrls().get(0).getUrl();
        } catch (Exception e) {
            //ignore
        }

        final int downloadProgress = elementDetails.getDownloadProgress();
        // For example, 0 hides the ring because nothing has started, 40 shows it at 40, and 100
        // hides it because the download is finished.
        if (needShowProgress(downloadProgress)) {
            updateProgress(downloadProgress);
        } else {
            endProgress();
        }
    }

    public boolean needShowProgress(int progress) {
        return progress > 0 && progress < PROGRESS_MAX;
    }

    public void setIcon(ElementDetails scene) {
        Bitmap bitmap = PicUtils.decodeIcon(scene);
        // If no bitmap decodes, the image and the element's progress stay as they were.
        if (bitmap == null) {
            return;
        }

        // A decoded icon counts as a finished download, so progress becomes 100; initView reads
        // progress after calling this and then hides the ring.
        scene.setDownloadProgress(PROGRESS_MAX);
        imageView.setImageBitmap(bitmap);
    }

    public static GradientDrawable getGradientDrawable(final int[] gradient) {
        // The colors run from top-right to bottom-left, and the oval shape fills the view bounds
        // as a circle or an ellipse.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, gradient);
        drawable.setShape(GradientDrawable.OVAL);

        return drawable;
    }

    private static final int[] DEFAULT_COLORS = new int[]{0x0F373737, 0x0F373737};

    private GradientDrawable getDefaultBG() {
        // A new drawable is built on each call, so no two cells share one GradientDrawable
        // instance.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, DEFAULT_COLORS);
        drawable.setShape(GradientDrawable.OVAL);

        return drawable;
    }

}
