/*
 * Audio data model that adds a name and two flags to the playback parameters inherited from
 * AudioParameter.
 */
package com.miui.whitenoise.bean;

import java.io.Serializable;

public class AudioBean extends AudioParameter implements Serializable {
    protected String audioName;

    /**
     * The two flags have separate setters and nothing here keeps them exclusive, so both may be
     * true at once, or neither.
     */
    protected boolean isLineAudio;
    protected boolean isPointAudio;

    public boolean isLineAudio() {
        return isLineAudio;
    }

    public void setLineAudio(boolean lineAudio) {
        isLineAudio = lineAudio;
    }

    public boolean isPointAudio() {
        return isPointAudio;
    }

    public void setPointAudio(boolean pointAudio) {
        isPointAudio = pointAudio;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }
}
