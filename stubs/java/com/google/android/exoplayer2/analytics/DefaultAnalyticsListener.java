/*
 * Stand-in for ExoPlayer 2's DefaultAnalyticsListener (2.8 API): an AnalyticsListener that ignores
 * every event.
 */
package com.google.android.exoplayer2.analytics;

public abstract class DefaultAnalyticsListener implements AnalyticsListener {

    @Override
    public void onAudioSessionId(EventTime eventTime, int audioSessionId) {
    }
}
