// Replacement for ExoPlayer 2's TrackSelectionArray: only the type of a listener parameter; the
// MediaPlayer-based player reports no track changes.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
