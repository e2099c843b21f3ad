// Replacement for ExoPlayer 2's AdaptiveVideoTrackSelection: audio streams have no video tracks to
// choose between, so its factory only carries the bandwidth meter.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory {

        /**
         * The bandwidth meter is not kept.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
