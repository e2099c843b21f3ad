// Replacement for ExoPlayer 2's DefaultDataSourceFactory: keeps the user agent that the
// MediaPlayer-based player sends with its HTTP requests.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    private final String userAgent;

    /**
     * Context and meter are ignored, unlike ExoPlayer, which builds data sources with them.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
