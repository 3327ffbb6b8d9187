/*
 * Stand-in for ExoPlayer 2's MediaSource (2.8 API).
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
