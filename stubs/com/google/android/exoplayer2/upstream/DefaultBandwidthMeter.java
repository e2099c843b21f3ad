// Replacement for ExoPlayer 2's DefaultBandwidthMeter: MediaPlayer measures nothing the app reads.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
