/*
 * A checkable grid cell that shows one ElementDetails scene as an icon over a round background, a
 * title in the device language and a download progress ring. initView binds a scene, caches its
 * first audio URL and shows the ring only while progress lies strictly between 0 and 100.
 * setChecked then switches the cell between full and reduced opacity. It also swaps the background
 * between the scene's gradient and the default gray oval, and uses the gradient only when the
 * bound scene can play.
 */
package com.miui.whitenoise.view;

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

import java.util.List;

public class GridItem extends RelativeLayout implements Checkable {

    private static final float ALPHA_CHECKED = 1f;
    /**
     * Unchecked cells are drawn at 80% opacity, so checked cells stand out.
     */
    private static final float ALPHA_DEFAULT = 0.8f;
    public static final int PROGRESS_MAX = 100;

    private RoundProgressBar mProgress;
    private View imageViewBg;
    private ImageView imageView;
    private CheckedTextView title;

    private boolean mChecked;
    private String url;

    //智能场景数据
    private ElementDetails elementDetails;
    /**
     * Both stops are the same gray, so the default background is a solid oval.
     */
    private final static int[] DEFAULT_COLORS = new int[]{0xFF373737, 0xFF373737};

    public GridItem(Context context) {
        this(context, null);
    }

    public GridItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_define_grid_item, this);
        imageViewBg = findViewById(R.id.define_scene_image_bg);
        imageView = (ImageView) findViewById(R.id.define_scene_image);
        title = (CheckedTextView) findViewById(R.id.define_scene_title);
        mProgress = (RoundProgressBar) findViewById(R.id.define_progress);
        // Progress values given to the ring are percentages against this maximum of 100.
        mProgress.setMax(PROGRESS_MAX);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        title.setChecked(checked);
        if (checked) {
            setAlpha(ALPHA_CHECKED);
            // Until initView binds a scene, elementDetails is null, and a checked cell still gets
            // the default background.
            if(elementDetails != null && elementDetails.canPlay()){
                imageViewBg.setBackground(getGradientDrawable(elementDetails.getGradientColor()));
            } else {
                imageViewBg.setBackground(getDefaultBG());
            }
        } else {
            setAlpha(ALPHA_DEFAULT);
            imageViewBg.setBackground(getDefaultBG());
        }

    }

    //更新下载进度条
    public void updateProgress(int nPro){
        // Makes the ring visible first, so each progress update also shows the ring again after
        // endProgress has hidden it.
        startProgress();
        
        mProgress.setProgress(nPro);
    } 

    //开始下载进度条
    public void startProgress(){
        mProgress.setVisibility(VISIBLE);
    }

    //结束下载进度条
    public void endProgress(){
        mProgress.setVisibility(GONE);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * 初始化自定义智能场景item
     *
     * @param scene
     */
    public void initView(ElementDetails scene) {
        elementDetails = scene;

        // setIcon must run before the progress check below. When an icon decodes it sets the
        // scene's progress to 100, which that check then treats as finished and uses to hide the
        // ring.
        setIcon(elementDetails);
        if(Util.isZh()){
            title.setText(elementDetails.getTitle());
        }else{
            title.setText(elementDetails.getEngTitle());
        }
        imageViewBg.setBackground(getDefaultBG());

        List<ElementAudio> audios = null;
        // A null or empty audio list throws here and is swallowed, leaving url null rather than
        // the previous scene's.
        url = null;
        try {
            audios = elementDetails.getAudioUrls();
            url = audios.get(0).getUrl();
        } catch (Exception e) {
            //No play url
        }
        // Example: a progress of 50 shows the ring at 50, while 0 (not started) or 100 (done)
        // hides it.
        if (needShowProgress(elementDetails.getDownloadProgress())) {
            updateProgress(elementDetails.getDownloadProgress());
        } else {
            endProgress();
        }
    }

    /**
     * 判断是否在下载中
     *
     * @param progress 进度
     * @return true 下载中
     */
    public boolean isInDownloading(int progress) {
        return needShowProgress(progress);
    }

    public boolean needShowProgress(int progress) {
        // Both bounds are exclusive: 0 and 100 return false, and 1 to 99 return true.
        return progress > 0 && progress < PROGRESS_MAX;
    }

    /**
     * 设置名称下方的icon
     *
     * @param scene
     */
    public void setIcon(ElementDetails scene) {
        Bitmap defaultBitmap = PicUtils.decodeIcon(scene);
        if (defaultBitmap != null) {
            // Once the icon decodes, the scene's progress is set to the maximum, which marks it
            // complete.
            scene.setDownloadProgress(PROGRESS_MAX);
            imageView.setImageBitmap(defaultBitmap);
        }
    }

    /**
     * Builds a new oval drawable on each call, with the gradient running from top-right to
     * bottom-left across the given colors.
     */
    public static GradientDrawable getGradientDrawable(int [] gradientColors){
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, gradientColors);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    private GradientDrawable getDefaultBG(){
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, DEFAULT_COLORS);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }
}
