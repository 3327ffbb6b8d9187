/*
 * Stand-in for ExoPlayer 2's AnalyticsListener (2.8 API): the one event this project listens to.
 */
package com.google.android.exoplayer2.analytics;

public interface AnalyticsListener {

    final class EventTime {
        public final long realtimeMs;
        public final long currentPlaybackPositionMs;

        public EventTime(long realtimeMs, long currentPlaybackPositionMs) {
            this.realtimeMs = realtimeMs;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    void onAudioSessionId(EventTime eventTime, int audioSessionId);
}
