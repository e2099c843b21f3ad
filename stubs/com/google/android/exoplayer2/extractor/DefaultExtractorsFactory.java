// Replacement for ExoPlayer 2's DefaultExtractorsFactory: MediaPlayer picks the container format
// itself, so there is nothing to configure.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
