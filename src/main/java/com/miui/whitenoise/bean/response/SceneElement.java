/*
 * Audio element of a scene, made of an id, a type code, a list of audio URLs and a parameter
 * string. getAudioParameter turns that string into an AudioParameter. Type 1 is reported by isLine
 * and type 2 by isDot.
 */
package com.miui.whitenoise.bean.response;

import android.text.TextUtils;

import com.miui.whitenoise.bean.AudioBean;
import com.miui.whitenoise.bean.AudioParameter;

import java.util.List;

public class SceneElement extends AudioBean {

    protected int elementId;

    /**
     * 元素播放参数
     * 格式：逗号分隔的 key:value，key 可为 frequency、volume、pitch、speed
     */
    protected String param;

    protected List<ElementAudio> audioUrls;
    protected int type;

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public List<ElementAudio> getAudioUrls() {
        return audioUrls;
    }

    public void setAudioUrls(List<ElementAudio> audioUrls) {
        this.audioUrls = audioUrls;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Any type other than 1 or 2 makes both isLine and isDot false, and neither check reads the
     * isLineAudio or isPointAudio flags.
     */
    public boolean isLine() {
        return type == 1;
    }

    public boolean isDot() {
        return type == 2;
    }

    public AudioParameter getAudioParameter() {
        // Returns null when param is null or empty; otherwise it returns a new AudioParameter in
        // which only the listed keys are set. For example, "volume:0.5,speed:2" sets volume to 0.5
        // and speed to 2.0. Unknown keys are skipped, and keys must match exactly with no
        // surrounding spaces. A known key without ':' or with a value that cannot be parsed as a
        // number throws.
        AudioParameter ap = null;
        if (!TextUtils.isEmpty(param)) {
            ap = new AudioParameter();
            final String[] keyvalues = param.split(",");
            for (String s : keyvalues) {
                final String[] temp = s.split(":");
                if ("frequency".equals(temp[0])) {
                    ap.setFrequency(Integer.valueOf(temp[1]));
                } else if ("volume".equals(temp[0])) {
                    ap.setVolume(Float.valueOf(temp[1]));
                } else if ("pitch".equals(temp[0])) {
                    ap.setPitch(Float.valueOf(temp[1]));
                } else if ("speed".equals(temp[0])) {
                    ap.setSpeed(Float.valueOf(temp[1]));
                }
            }
        }
        return ap;
    }
}
