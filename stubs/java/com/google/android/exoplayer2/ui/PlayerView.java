/*
 * Stand-in for ExoPlayer 2's PlayerView (2.8 API): a plain view that holds its player. The
 * stand-in player renders no video, so the view shows nothing of its own.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private Player mPlayer;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        // The player is only stored here; ExoPlayer's PlayerView renders it and shows controls.
        mPlayer = player;
    }
}
