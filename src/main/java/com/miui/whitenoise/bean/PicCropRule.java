/*
 * Serializable crop rule whose width, height and center line can only be read; large is the one
 * field with a setter, so nothing in this class sets the others.
 */
package com.miui.whitenoise.bean;

import java.io.Serializable;

/**
 * How a scene picture is cropped: the aspect ratio width:height, and the center line of the crop
 * as a fraction of the picture's height. large marks the rule for the large picture.
 */
public class PicCropRule implements Serializable {
    private int width;
    private int height;
    /**
     * A fraction of the picture height, e.g. 0.5 puts the crop's center halfway down.
     */
    private float centerLine;
    private boolean large;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getCenterLine() {
        return centerLine;
    }

    public void setLarge(boolean large) {
        this.large = large;
    }
}
