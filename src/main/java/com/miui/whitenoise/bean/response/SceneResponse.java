/*
 * Read-only data for one scene: the title and description in two forms, a background thumbnail and
 * video, crop rules for a small and a large picture, and its list of elements. There are no
 * setters, so the fields are filled from outside, and any of them, elements included, may be null
 * when the data leaves it out.
 */
package com.miui.whitenoise.bean.response;

import com.miui.whitenoise.bean.PicCropRule;

import java.util.List;

/**
 * A recommended scene as the server sends it.
 */
public class SceneResponse {
    private String title;
    private String description;
    private String engTitle;
    private String engDescription;
    private String bgThumbnail;
    private String bgVideo;
    private PicCropRule cropPicSmall;
    private PicCropRule cropPicLarge;
    private List<SceneElement> elements;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getEngTitle() {
        return engTitle;
    }

    public String getEngDescription() {
        return engDescription;
    }

    public String getBgThumbnail() {
        return bgThumbnail;
    }

    public String getBgVideo() {
        return bgVideo;
    }

    public PicCropRule getCropPicSmall() {
        return cropPicSmall;
    }

    public PicCropRule getCropPicLarge() {
        return cropPicLarge;
    }

    public List<SceneElement> getElements() {
        return elements;
    }
}
