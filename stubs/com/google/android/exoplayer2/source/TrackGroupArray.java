// Replacement for ExoPlayer 2's TrackGroupArray: only the type of a listener parameter; the
// MediaPlayer-based player reports no track changes.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
