/*
 * Scene element with display data: an icon, titles, a description, a two-color gradient parsed
 * from colorParam, a download progress value and a prebuilt flag. canPlay looks for the element's
 * audio file first on storage and then in the bundled assets.
 */
package com.miui.whitenoise.bean.response;

import android.graphics.Color;

import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;

public class ElementDetails extends SceneElement {
    private String icon;
    private String title;
    private String description;

    private String engTitle;

    private String colorParam;
    private int startColor;
    private int endColor;

    private int downloadProgress;
    private boolean isPrebuilt;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColorParam() {
        return colorParam;
    }

    public void setColorParam(String colorParam) {
        this.colorParam = colorParam;
        parseColor();
    }

    private void parseColor() {
        // colorParam must hold at least two colors separated by ';'. For example, "#112233;
        // #445566" gives the start and end colors from the two trimmed parts. A null value, a
        // single entry or a string Color.parseColor cannot read throws an exception.
        String[] colors = colorParam.split(";");

        setStartColor(Color.parseColor(colors[0].trim()));
        setEndColor(Color.parseColor(colors[1].trim()));
    }

    public int getStartColor() {
        // A stored 0 counts as not parsed yet, so reading it parses colorParam again, which also
        // recomputes endColor.
        if (startColor == 0) {
            parseColor();
        }
        return startColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public int getEndColor() {
        if (endColor == 0) {
            parseColor();
        }
        return endColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int[] getGradientColor() {
        // Returns the stored fields directly, without the lazy parsing the getters do, so both
        // values stay 0 until setColorParam or one of the getters has parsed them.
        return new int[]{startColor, endColor};
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean canPlay() {
        // The storage path is checked first, and the assets lookup runs only when no file exists
        // there; both paths come from the audioName inherited from AudioBean.
        return MediaBase.isFileExist(AudioUtils.getAudioPathFromSd(audioName)) ||
                AudioUtils.isAudioFileExistOnAssets(AudioUtils.getAudioPathFromAssets(audioName));
    }

    public String getEngTitle() {
        return engTitle;
    }

    public void setEngTitle(String engTitle) {
        this.engTitle = engTitle;
    }

    public boolean isPrebuilt() {
        return isPrebuilt;
    }

    public void setPrebuilt(boolean prebuilt) {
        isPrebuilt = prebuilt;
    }
}
