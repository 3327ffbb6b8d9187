/*
 * Serializable value holder for one audio's playback settings, read and written through plain
 * getters and setters that do no range checks.
 */
package com.miui.whitenoise.bean;

import java.io.Serializable;

/**
 * Playback settings of an audio: how often a dot plays, its volume, pitch and speed.
 */
public class AudioParameter implements Serializable {

    /**
     * The volume a line gets when none is stored: half of the seek bar.
     */
    public static final float DEFAULT_VOLUME = 0.5f;
    public static final float MAX_VOLUME = 1.0f;

    /**
     * How many times a dot plays in each loop of the lines: once, unless its parameters say more.
     */
    protected int frequency = 1;
    /**
     * Starts at 0, not DEFAULT_VOLUME; the default is applied only when a caller sets it.
     */
    protected float volume;
    /**
     * Pitch and speed likewise stay 0 until their setters run.
     */
    protected float pitch;
    protected float speed;

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Takes a volume from the stored configuration.
     */
    public void setConfigVolume(float volume) {
        // Goes through setVolume, so an override of setVolume also sees volumes that come from the
        // configuration.
        setVolume(volume);
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
