// Replacement for ExoPlayer 2's Timeline: only the type of a listener parameter; the MediaPlayer-based
// player reports no timelines.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
