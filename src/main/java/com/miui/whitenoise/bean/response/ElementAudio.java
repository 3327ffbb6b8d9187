/*
 * Serializable pair of an audio URL, which setUrl can replace, and a duration, which has no
 * setter.
 */
package com.miui.whitenoise.bean.response;

import java.io.Serializable;

/**
 * One audio file of an element: its URL and its length in milliseconds.
 */
public class ElementAudio implements Serializable {
    private String url;
    private int duration;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }
}
