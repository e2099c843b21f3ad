// Replacement for ExoPlayer 2's DefaultLoadControl: MediaPlayer does its own buffering, so there is
// nothing to configure.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
