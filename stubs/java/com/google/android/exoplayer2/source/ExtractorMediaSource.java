/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource (2.8 API). It extracts nothing: the clip's
 * length, all the stand-in player needs, is read from the MP3 frame headers by the served
 * javazoom:jlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {
        private final DataSource.Factory mDataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mDataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, mDataSourceFactory);
        }
    }

    /**
     * Stand-in only: the clip's length in milliseconds, or 0 when it can't be read.
     */
    public long getDurationMs() {
        try (InputStream in = ((DefaultDataSourceFactory) mDataSourceFactory).open(mUri)) {
            Bitstream bitstream = new Bitstream(in);
            float durationMs = 0;
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                durationMs += header.ms_per_frame();
                bitstream.closeFrame();
            }
            return (long) durationMs;
        } catch (Exception e) {
            return 0;
        }
    }
}
