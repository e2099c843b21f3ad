/*
 * Plays internet radio streams with ExoPlayer and publishes a simple Idle, Loading or Playing
 * state. setStation stores the station text and the link, moves to Loading and either plays the
 * link at once or, for a .m3u link, first fetches the playlist in the background and plays its
 * first line. The player's state callbacks then move the state to Playing or Idle, and every
 * change is sent as a local broadcast. The player is created on first use and this object stays
 * registered as its listener.
 */
package com.dorrodex.jabit.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class StreamPlayer implements ExoPlayer.EventListener {
    private final Context context;
    private SimpleExoPlayer player;

    public enum PlaybackState {
        Idle,
        Loading,
        Playing;
    }
    /**
     * Starts as Idle and changes only through setState.
     */
    private PlaybackState state;

    public StreamPlayer(Context context) {
        this.context = context;
        this.state = PlaybackState.Idle;
    }

    private String url;
    private String title;
    private String subtitle;

    /**
     * Every change, including one to the same state, sends a "media_state_changed" local broadcast
     * with no extras.
     */
    private void setState(PlaybackState state) {
        this.state = state;

        Intent intent = new Intent("media_state_changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Links ending in .m3u (any letter case) are resolved in the background first. The state stays
     * Loading until the player reports back; it turns Idle when the playlist cannot be read.
     */
    public void setStation(String title, String subtitle, String url) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        setState(PlaybackState.Loading);

        if (this.url.toLowerCase(Locale.US).endsWith(".m3u")) {
            resolvePlaylist(this.url);
        } else {
            playUrl(this.url);
        }
    }

    /**
     * Each call prepares a new extractor source on the shared player, replacing what it played
     * before, and starts playback as soon as it is ready.
     */
    private void playUrl(String url) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "JaBIT"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        com.google.android.exoplayer2.source.ExtractorMediaSource audioSource = new com.google.android.exoplayer2.source.ExtractorMediaSource(Uri.parse(url),
                dataSourceFactory, extractorsFactory, null, null);

        getPlayer().prepare(audioSource);
        getPlayer().setPlayWhenReady(true);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Built once and reused, with this object added as listener once at creation.
     */
    public SimpleExoPlayer getPlayer() {
        if (this.player == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
            com.google.android.exoplayer2.DefaultLoadControl loadControl = new com.google.android.exoplayer2.DefaultLoadControl();

            this.player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector, loadControl);
            this.player.addListener(this);
        }

        return this.player;
    }

    /**
     * Playback is paused instead of released; the player then reports ready without
     * play-when-ready, which sets the state to Idle.
     */
    public void stop() {
        getPlayer().setPlayWhenReady(false);
    }

    @Override
    public void onPositionDiscontinuity() {
        // Nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        setState(PlaybackState.Idle);
    }

    @Override
    public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, Object manifest) {
        // Nothing
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        // Nothing
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Nothing
    }

    /**
     * Buffering is not handled, so the state stays as it was, for example Loading while a new
     * stream fills its buffer.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                setState(PlaybackState.Idle);
                break;
            case ExoPlayer.STATE_READY:
                // Ready but paused counts as Idle, as after stop().
                if (playWhenReady) {
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Idle);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                setState(PlaybackState.Idle);
                break;
        }
    }

    /**
     * Resolution runs off the main thread and its result is applied on the main thread.
     */
    private void resolvePlaylist(String url) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return fetchFirstLine(params);
            }

            // Only the first line of the playlist is read and used as-is as the stream link; a
            // failed request or an empty body gives null.
            protected String fetchFirstLine(String[] params) {
                try {
                    String url = params[0];

                    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line = in.readLine();
                        in.close();
                        return line;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                deliverUrl(result);
            }

            // A station chosen since then drops this result; a null result ends Idle.
            private void deliverUrl(String result) {
                super.onPostExecute(result);

                if (!url.equals(StreamPlayer.this.url)) {
                    return;
                }
                if (result != null) {
                    playUrl(result);
                } else {
                    setState(PlaybackState.Idle);
                }
            }
        }.execute(url);
    }


    public String getStationName() {
        return title;
    }

    public String getNowPlaying() {
        return subtitle;
    }
}
