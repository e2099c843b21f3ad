package com.dorrodex.jabit.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.j.j;
import com.google.android.exoplayer2.j.l;
import com.google.android.exoplayer2.k.r;
import com.google.android.exoplayer2.q;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Plays one audio stream at a time and announces each state change with a local broadcast.
 */
public class StreamPlayer implements e_2.a {
    private final Context context;
    private q player;

    public enum PlaybackState {
        Idle,
        Loading,
        Playing;
    }
    private PlaybackState state;

    public StreamPlayer(Context context) {
        this.context = context;
        this.state = PlaybackState.Idle;
    }

    private String url;
    private String title;
    private String subtitle;

    /**
     * The broadcast carries no extras, so receivers have to query this object for details.
     */
    private void setState(PlaybackState state) {
        this.state = state;

        Intent intent = new Intent("media_state_changed");
        android.support.v4.content.c.a(context).a(intent);
    }

    /**
     * Links ending in .m3u (any letter case) are resolved in the background first. The state stays
     * Loading until the player reports back.
     */
    public void play(String title, String subtitle, String url) {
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

    private void playUrl(String url) {
        j bandwidthMeter = new j();
        l dataSourceFactory = new l(getContext(), r.a(getContext(), "JaBIT"), bandwidthMeter);
        c_2 flexibleTimeExtractorsFactory = new c_2();
        com.google.android.exoplayer2.g.b audioSource = new com.google.android.exoplayer2.g.b(Uri.parse(url),
                dataSourceFactory, flexibleTimeExtractorsFactory, null, null);

        getPlayer().a(audioSource);
        getPlayer().a(true);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Created on first use, and registers this object as its listener so playback events update
     * the state.
     */
    public q getPlayer() {
        if (this.player == null) {
            j bandwidthMeter = new j();
            com.google.android.exoplayer2.i.a.a_2 videoTrackSelectionFactory = new com.google.android.exoplayer2.i.a.a_2(bandwidthMeter);
            com.google.android.exoplayer2.i.c trackSelector = new com.google.android.exoplayer2.i.c(videoTrackSelectionFactory);
            com.google.android.exoplayer2.c_2 loadControl = new com.google.android.exoplayer2.c_2();

            this.player = f_2.a(getContext(), trackSelector, loadControl);
            this.player.a(this);
        }

        return this.player;
    }

    public void pause() {
        getPlayer().a(false);
    }

    @Override
    public void e() {
        // Nothing
    }

    @Override
    public void a(d_2 error) {
        setState(PlaybackState.Idle);
    }

    @Override
    public void a(com.google.android.exoplayer2.r timeline, Object manifest) {
        // Nothing
    }

    @Override
    public void a(i trackGroups, com.google.android.exoplayer2.i.g trackSelections) {
        // Nothing
    }

    @Override
    public void a(boolean isLoading) {
        // Nothing
    }

    /**
     * State 2 (buffering) is not handled, so the state stays as it was, normally Loading.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 1: // Idle
                setState(PlaybackState.Idle);
                break;
            case 3: // Ready
                if (playWhenReady) {
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Idle);
                }
                break;
            case 4: // Ended
                setState(PlaybackState.Idle);
                break;
        }
    }

    private void resolvePlaylist(String url) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return fetchFirstLine(params);
            }

            // Only the first line of the playlist is used as the stream URL. Any failure returns
            // null.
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

            // A null result leaves playback unstarted, and the state stays Loading.
            private void deliverUrl(String result) {
                super.onPostExecute(result);

                if (result != null) {
                    playUrl(result);
                }
            }
        }.execute(url);
    }


    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
