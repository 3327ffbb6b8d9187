/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (2.8 API). The player is a device, so this one
 * decodes nothing and makes no sound: it keeps the state a player has (play-when-ready, repeat
 * mode, volume, listeners, an audio session id) and a position that follows the clock while it
 * plays, wrapping at the clip's length when it repeats. A one-shot clip reaches STATE_ENDED after
 * its length. Events come on the looper of the thread that made the player (else the main one).
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleExoPlayer implements Player {

    /**
     * Ids here count up from 1 across all players, whereas ExoPlayer takes its ids from the
     * platform's audio sessions.
     */
    private static final AtomicInteger sNextAudioSessionId = new AtomicInteger(1);

    private final Handler mHandler;
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> mAnalyticsListeners = new CopyOnWriteArrayList<>();
    private final int mAudioSessionId = sNextAudioSessionId.getAndIncrement();
    private final Runnable mEndOfClip = new Runnable() {
        @Override
        public void run() {
            onClipEnded();
        }
    };

    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private int mRepeatMode = REPEAT_MODE_OFF;
    private float mVolume = 1f;
    private long mDurationMs;
    /** Position reached before the current stretch of playing began. */
    private long mPositionMs;
    /** When the current stretch of playing began, or -1 while not playing. */
    private long mPlayingSinceMs = -1;

    protected SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Reads the clip's length; a clip that can't be read leaves the player idle, as a failed
     * preparation does.
     */
    public void prepare(MediaSource mediaSource) {
        // Here the clip is read on the calling thread, the state goes straight from idle to ready,
        // and a failure sends no event. ExoPlayer loads on its own thread, passes through
        // STATE_BUFFERING and reports failures to onPlayerError.
        long durationMs = ((ExtractorMediaSource) mediaSource).getDurationMs();
        synchronized (this) {
            if (durationMs <= 0) {
                return;
            }
            mDurationMs = durationMs;
            mPositionMs = 0;
            mState = STATE_READY;
            updateClock();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AnalyticsListener.EventTime eventTime = new AnalyticsListener.EventTime(
                        SystemClock.elapsedRealtime(), getCurrentPosition());
                for (AnalyticsListener listener : mAnalyticsListeners) {
                    listener.onAudioSessionId(eventTime, mAudioSessionId);
                }
            }
        });
        notifyStateChanged();
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        mAnalyticsListeners.add(listener);
    }

    public int getAudioSessionId() {
        // Here the id is known before prepare; ExoPlayer gives C.AUDIO_SESSION_ID_UNSET until
        // audio starts.
        return mAudioSessionId;
    }

    public void setVolume(float volume) {
        // The volume is only stored and has no effect here, whereas ExoPlayer scales its audio
        // output by it.
        mVolume = volume;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (this) {
            if (mPlayWhenReady == playWhenReady) {
                return;
            }
            mPlayWhenReady = playWhenReady;
            updateClock();
        }
        notifyStateChanged();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return mState;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        synchronized (this) {
            mRepeatMode = repeatMode;
            updateClock();
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = mPositionMs;
        if (mPlayingSinceMs >= 0) {
            position += SystemClock.elapsedRealtime() - mPlayingSinceMs;
        }
        if (mDurationMs <= 0) {
            return position;
        }
        return mRepeatMode == REPEAT_MODE_ONE ? position % mDurationMs : Math.min(position, mDurationMs);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (mState == STATE_IDLE) {
                return;
            }
            mState = STATE_IDLE;
            updateClock();
        }
        notifyStateChanged();
    }

    @Override
    public void release() {
        synchronized (this) {
            mState = STATE_IDLE;
            updateClock();
        }
        mListeners.clear();
        mAnalyticsListeners.clear();
    }

    /**
     * Banks the position played so far and, when the clip plays on, restarts the clock and
     * schedules the end of a one-shot clip.
     */
    private void updateClock() {
        mPositionMs = getCurrentPosition();
        mHandler.removeCallbacks(mEndOfClip);
        boolean playing = mPlayWhenReady && mState == STATE_READY;
        mPlayingSinceMs = playing ? SystemClock.elapsedRealtime() : -1;
        if (playing && mRepeatMode != REPEAT_MODE_ONE) {
            mHandler.postDelayed(mEndOfClip, mDurationMs - mPositionMs);
        }
    }

    private void onClipEnded() {
        synchronized (this) {
            if (mState != STATE_READY || mRepeatMode == REPEAT_MODE_ONE) {
                return;
            }
            mPositionMs = mDurationMs;
            mPlayingSinceMs = -1;
            mState = STATE_ENDED;
        }
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        final boolean playWhenReady;
        final int state;
        synchronized (this) {
            playWhenReady = mPlayWhenReady;
            state = mState;
        }
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
