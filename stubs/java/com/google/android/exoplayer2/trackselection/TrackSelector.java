/*
 * Stand-in for ExoPlayer 2's TrackSelector (2.8 API); the stand-in player has no tracks to pick.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
