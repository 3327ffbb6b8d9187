/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (2.8 API): opens file: and asset:/// URIs,
 * the two kinds this project plays.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context mContext;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        // userAgent is ignored here; ExoPlayer sends it with http requests.
        mContext = context.getApplicationContext();
    }

    /**
     * Stand-in only: the stream behind the URI.
     */
    public InputStream open(Uri uri) throws IOException {
        if ("asset".equals(uri.getScheme())) {
            return mContext.getAssets().open(uri.getPath().substring(1));
        }
        return new FileInputStream(uri.getPath());
    }
}
