/*
 * Builds ExoPlayer instances for the audio of play points and for background videos. Both paths
 * end in getPreparedPlayer, which creates a player on the application context and prepares it with
 * one media source for a single URI. Each call returns a new player that the caller owns and must
 * release.
 */
package com.miui.whitenoise.playback;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.util.media.VideoUtils;

import java.io.File;

/**
 * Makes prepared players: the caller only sets volume, repeat mode and play-when-ready.
 */
public class SimpleExoPlayerUtil {

    private static final String USER_AGENT = "WhiteNoise";

    /**
     * A player for the point's audio: the downloaded copy when there is one, else the bundled
     * asset.
     */
    public static SimpleExoPlayer getExoPlayer(PlayPoint playPoint) {
        String path = AudioUtils.getAudioPathFromSd(playPoint.getAudioName());
        Uri uri = MediaBase.isFileExist(path) ? Uri.fromFile(new File(path))
                : Uri.parse("asset:///" + AudioUtils.getAudioPathFromAssets(playPoint.getAudioName()));
        return getPreparedPlayer(uri);
    }

    public static SimpleExoPlayer getVideoPlayer(String video) {
        // Videos are read only from the cache path; unlike audio, there is no asset to fall back
        // on.
        return getPreparedPlayer(Uri.fromFile(new File(VideoUtils.getVideoPath(video))));
    }

    private static SimpleExoPlayer getPreparedPlayer(Uri uri) {
        Context context = SoundEffectApp.getMyApplicationContext();
        // A new player per call, so players never share state.
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
        // prepare starts loading and returns before the media is ready; nothing plays until the
        // caller sets playWhenReady.
        player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(context, USER_AGENT))
                .createMediaSource(uri));
        return player;
    }
}
