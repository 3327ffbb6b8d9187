/*
 * Pairs a point player started by DotPlayTask with the PlayPoint it plays, so the task can tell
 * whether a point is already sounding and can find the players of a removed dot.
 */
package com.miui.whitenoise.playback;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayBean {

    private SimpleExoPlayer player;

    private PlayPoint playPoint;

    public PlayBean(SimpleExoPlayer player, PlayPoint playPoint) {
        this.player = player;
        this.playPoint = playPoint;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public PlayPoint getPlayPoint() {
        return playPoint;
    }

    public void setPlayPoint(PlayPoint playPoint) {
        this.playPoint = playPoint;
    }
}
