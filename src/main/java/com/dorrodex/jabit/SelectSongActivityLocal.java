/*
 * Walks the device's music library on one RecyclerView, going from artists to albums to tracks.
 * Each level sets its own title and a new adapter, and picking a row moves one level down. Back or
 * Up rebuilds the level above from the stored artist. One cursor listener shows the empty view
 * whenever the current adapter has no rows. Only a picked track ends the activity with RESULT_OK
 * and the track's uri; leaving from the artist level returns the default canceled result.
 */
package com.dorrodex.jabit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dorrodex.jabit.adapters.LocalAudioAlbumRecyclerViewAdapter;
import com.dorrodex.jabit.adapters.LocalAudioArtistRecyclerViewAdapter;
import com.dorrodex.jabit.adapters.LocalAudioRecyclerViewAdapter;
import com.dorrodex.jabitapp.R;

/**
 * Picks a track from the device's music: artist, then album, then track, all on one list. The
 * track's content uri is returned as the result's data; Back steps up one level.
 */
public class SelectSongActivityLocal extends Activity {

    private RecyclerView songList;
    private View emptyView;
    /**
     * The activity's own title, put back when returning to the artist level.
     */
    private CharSequence defaultTitle;

    // 0 artists, 1 albums of artistId, 2 tracks of an album
    private int level;
    /**
     * Kept after an artist is picked, so the track query can filter by it and Back from tracks can
     * rebuild that artist's album list.
     */
    private long artistId;
    private String artistName;

    private final LocalAudioRecyclerViewAdapter.OnCursorUpdateListener cursorListener = new LocalAudioRecyclerViewAdapter.OnCursorUpdateListener() {
        @Override
        public void onCursorUpdated() {
            // Reads the count from whichever adapter is current, so one listener serves all three
            // levels.
            emptyView.setVisibility(songList.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song_local);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        defaultTitle = getTitle();
        songList = (RecyclerView) findViewById(R.id.song_list);
        emptyView = findViewById(R.id.no_items);

        showArtists();
    }

    private void showArtists() {
        level = 0;
        setTitle(defaultTitle);

        // A new adapter on each visit, so going back queries the artists again.
        LocalAudioArtistRecyclerViewAdapter adapter = new LocalAudioArtistRecyclerViewAdapter(this, false);
        adapter.setOnCursorUpdateListener(cursorListener);
        adapter.setOnArtistPickedListener(new LocalAudioArtistRecyclerViewAdapter.OnArtistPickedListener() {
            @Override
            public void onArtistPicked(long id, String name) {
                artistId = id;
                artistName = name;
                showAlbums();
            }
        });
        songList.setAdapter(adapter);
    }

    private void showAlbums() {
        level = 1;
        setTitle(artistName);

        LocalAudioAlbumRecyclerViewAdapter adapter = new LocalAudioAlbumRecyclerViewAdapter(this, artistId, false);
        adapter.setOnCursorUpdateListener(cursorListener);
        adapter.setOnAlbumPickedListener(new LocalAudioAlbumRecyclerViewAdapter.OnAlbumPickedListener() {
            @Override
            public void onAlbumPicked(long albumId, String albumName) {
                // The album id is not stored: only the track level uses it, and Back from tracks
                // goes to the album list, not to the album.
                showTracks(albumId, albumName);
            }
        });
        songList.setAdapter(adapter);
    }

    private void showTracks(long albumId, String albumName) {
        level = 2;
        setTitle(albumName);

        LocalAudioRecyclerViewAdapter adapter = new LocalAudioRecyclerViewAdapter(this, artistId, albumId, false);
        adapter.setOnCursorUpdateListener(cursorListener);
        adapter.setSortOrder(LocalAudioRecyclerViewAdapter.SortOrder.TrackNumber);
        adapter.setOnSongPickedListener(new LocalAudioRecyclerViewAdapter.OnSongPickedListener() {
            @Override
            public void onSongPicked(long songId, String songTitle, Uri songUri) {
                // Only the content uri goes back; the id and title given with it are not returned.
                setResult(RESULT_OK, new Intent().setData(songUri));
                finish();
            }
        });
        songList.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back steps up one level, and only the artist level leaves the activity.
        if (level == 2) {
            showAlbums();
        } else if (level == 1) {
            showArtists();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so it too steps one level instead of finishing at once.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
