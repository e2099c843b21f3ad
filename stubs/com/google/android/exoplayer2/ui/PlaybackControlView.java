// Replacement for ExoPlayer 2's PlaybackControlView: a play/pause button bound to a SimpleExoPlayer.
// It never hides by itself: the app's only show timeout is -1, "always shown".
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Only a play/pause button is shown; the real view also has rewind, fast-forward, previous and
 * next buttons, a seek bar and position and duration text.
 */
public class PlaybackControlView extends FrameLayout {

    private final ImageButton playPauseButton;
    private SimpleExoPlayer player;

    private final ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity() {
        }
    };

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playPauseButton = new ImageButton(context);
        playPauseButton.setOnClickListener(v -> {
            if (player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updatePlayPauseButton();
    }

    /**
     * A null player throws here, and a previous player keeps this listener; the real view detaches
     * from the old player first and accepts null.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        player.addListener(playerListener);
        updatePlayPauseButton();
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
    }

    private void updatePlayPauseButton() {
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != ExoPlayer.STATE_IDLE
                && player.getPlaybackState() != ExoPlayer.STATE_ENDED;
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
    }
}
