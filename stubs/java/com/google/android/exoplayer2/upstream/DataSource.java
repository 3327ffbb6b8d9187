/*
 * Stand-in for ExoPlayer 2's DataSource (2.8 API): only its Factory, which the media source keeps.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
