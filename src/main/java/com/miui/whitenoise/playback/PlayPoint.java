/*
 * Extends AudioBean with dot scheduling data: candidate clip names, the longest clip duration, a
 * total time span and a start time. For a dot, parseFromElement builds a template from a
 * SceneElement; the caller then sets volume and frequency, and convertToSinglePoint spreads that
 * many single points across totalEndTime, each with a randomly chosen clip. Line audio instead
 * uses getDataFromMaterial, which starts at time 0.
 */
package com.miui.whitenoise.playback;

import com.miui.whitenoise.bean.AudioBean;
import com.miui.whitenoise.bean.AudioParameter;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.bean.response.SceneElement;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;

import java.util.ArrayList;
import java.util.List;

public class PlayPoint extends AudioBean {

    private List<String> names;
    private int duration;

    private long totalEndTime; //时间长短，毫秒

    private long startPlayTime; //开始播放的时间戳

    public PlayPoint() {

    }

    /**
     * True only for point audio that has at least one candidate name.
     */
    public boolean isCategoryPointAudio() {
        return (isPointAudio && names != null && names.size() > 0);
    }


    public long getStartPlayTime() {
        return startPlayTime;
    }

    public void setStartPlayTime(long startPlayTime) {
        this.startPlayTime = startPlayTime;
    }


    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * finish time
     */
    public long getTotalEndTime() {
        return totalEndTime;
    }

    /**
     * 表示播放总共的结束时间
     */
    public void setTotalEndTime(long totalEndTime) {
        this.totalEndTime = totalEndTime;
    }

    /**
     * Splits totalEndTime into frequency equal slots, and each point starts at its slot's start
     * plus an offset from AudioUtils.getRandom, bounded by the slot length minus the longest clip
     * duration. Example: 60000 ms, frequency 3 and duration 5000 give slots starting at 0, 20000
     * and 40000, with a bound of 15000. A frequency of zero yields an empty list, and playDot's
     * get(0) then throws; names must already be set.
     */
    public List<PlayPoint> convertToSinglePoint() {
        long[] playTime = new long[frequency];
        float totalMillis = totalEndTime;
        int tmpDuration = (int) (totalMillis / frequency) - duration;
        for (int i = 0; i < frequency; i++) {
            playTime[i] = (long) (i * totalMillis / frequency) + AudioUtils.getRandom(tmpDuration);
        }
        List<PlayPoint> list = new ArrayList<>(frequency);
        for (long time : playTime) {
            PlayPoint audioBean = new PlayPoint();
            audioBean.setPointAudio(true);
            audioBean.setStartPlayTime(time);
            // Each point draws its own clip, so repeats of one dot can play different sounds.
            audioBean.setAudioName(names.get(AudioUtils.getRandom(names.size())));
            audioBean.setVolume(volume);
            list.add(audioBean);
        }
        return list;
    }


    public void getDataFromMaterial(ElementDetails elementDetails) {
        setLineAudio(true);
        setStartPlayTime(0);
        setVolume(elementDetails.getVolume());
        setAudioName(elementDetails.getAudioName());
    }

    /**
     * For a line, takes the first URL's name and duration; for a dot, collects every URL's name
     * and keeps the longest duration, which convertToSinglePoint subtracts from each slot. Volume
     * and frequency are left for the caller to set.
     */
    public static PlayPoint parseFromElement(SceneElement element) {
        PlayPoint playPoint = new PlayPoint();
        playPoint.setLineAudio(element.isLine());
        playPoint.setPointAudio(element.isDot());
        int duration = 0;
        if (element.isLine()) {
            duration = element.getAudioUrls().get(0).getDuration();
            playPoint.setAudioName(MediaBase.getNameFromUrl(element.getAudioUrls().get(0).getUrl()));
        } else {
            List<String> names = new ArrayList<>(element.getAudioUrls().size());
            for (ElementAudio audio : element.getAudioUrls()) {
                if (audio.getDuration() > duration) {
                    duration = audio.getDuration();
                }
                names.add(MediaBase.getNameFromUrl(audio.getUrl()));
            }
            playPoint.setNames(names);
        }
        playPoint.setDuration(duration);
        return playPoint;
    }

    /**
     * Copies only the frequency; a null parameter leaves the point unchanged.
     */
    public void parseFromAudioParameter(AudioParameter audioParameter) {
        if (audioParameter != null) {
            setFrequency(audioParameter.getFrequency());
        }
    }

}
