// Replacement for ExoPlayer 2's DefaultTrackSelector: MediaPlayer plays the stream's default track.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveVideoTrackSelection.Factory trackSelectionFactory) {
    }
}
