/*
 * Plays one audio source through a single MediaPlayer that is created lazily and prepared
 * asynchronously. prepare must come first; play, pause and stop do nothing until it has created
 * the player. Until onPrepared sets prepared, a start request waits in playWhenReady. pause
 * records in wasPlaying whether playback or a pending start was interrupted, and play later
 * resumes it.
 */
package com.dorrodex.jabit;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private final Context context;
    private MediaPlayer player;
    private boolean wasPlaying;
    private boolean playWhenReady;
    private boolean prepared;
    /**
     * Milliseconds to seek to once prepared; 0 keeps the start of the source.
     */
    private int startPosition;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Resumes only if the last pause interrupted playback or a start pending preparation. Calling
     * play after stop, or before any pause, does nothing.
     */
    public void play() {
        if (player != null && wasPlaying) {
            wasPlaying = false;
            if (prepared) {
                player.start();
            } else {
                playWhenReady = true;
            }
        }
    }

    public void prepare(String source, boolean autoPlay, int startPosition) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }

        // reset returns a reused player to the idle state that setDataSource requires. prepared is
        // cleared because the new source is not ready yet.
        player.reset();
        prepared = false;
        playWhenReady = autoPlay;
        this.startPosition = startPosition;

        try {
            player.setDataSource(context, Uri.parse(source));
            player.prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void pause() {
        if (player != null && prepared) {
            // Records whether sound was actually playing, so pausing an already paused player
            // leaves nothing for play to resume.
            wasPlaying = player.isPlaying();
            player.pause();
        } else if (player != null) {
            // Still preparing: the pending start is held back until play resumes it.
            wasPlaying = playWhenReady;
            playWhenReady = false;
        }
    }

    public void stop() {
        if (player != null) {
            wasPlaying = false;
            if (prepared) {
                player.pause();
            } else {
                playWhenReady = false;
            }
        }
    }

    /** Frees the MediaPlayer; a later prepare creates a new one. */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // For example, prepare(src, true, 30000) seeks to 30000 ms here and then starts playing.
        // The offset is cleared once it has been used.
        if (startPosition != 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        if (playWhenReady) {
            playWhenReady = false;
            mediaPlayer.start();
        }
    }
}
