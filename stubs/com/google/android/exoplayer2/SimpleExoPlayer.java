// Replacement for ExoPlayer 2's SimpleExoPlayer, playing through android.media.MediaPlayer: prepare
// opens the source's Uri, playback starts once prepared while playWhenReady is set, and the state
// (IDLE, BUFFERING, READY, ENDED) and errors go to the listeners on the calling thread's looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Only onPlayerStateChanged and onPlayerError are ever called; the real player also calls
 * onTimelineChanged, onTracksChanged, onLoadingChanged and onPositionDiscontinuity. It also offers
 * no seeking, stop or release, which the real player has.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Context context;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Drops the current stream and starts loading the source's. */
    public void prepare(ExtractorMediaSource source) {
        releaseMediaPlayer();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
            setPlaybackState(STATE_READY);
        });
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                setPlaybackState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra, null));
            }
            return true;
        });

        setPlaybackState(STATE_BUFFERING);
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", source.getDataSourceFactory().getUserAgent());
            player.setDataSource(context, source.getUri(), headers);
            player.prepareAsync();
        } catch (Exception e) {
            fail(new ExoPlaybackException("Cannot open " + source.getUri(), e));
        }
    }

    /** Plays or pauses a prepared stream; before that, decides whether playback starts when ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
