/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (2.8 API).
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
