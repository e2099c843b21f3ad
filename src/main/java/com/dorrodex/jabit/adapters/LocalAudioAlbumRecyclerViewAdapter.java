/*
 * Lists the albums of one artist from the media store, sorted by album name, as clickable rows.
 * Loading, cursor swapping and positions come from CursorRecyclerAdapter, which calls loadCursor
 * on a worker thread. A click hands the row's album id and name to the album-picked listener. Each
 * finished load notifies the cursor-update listener.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.jabitapp.R;

public class LocalAudioAlbumRecyclerViewAdapter
        extends CursorRecyclerAdapter {
    /**
     * Chooses the "internal" or "external" media volume for the query.
     */
    private final boolean internal;
    /**
     * The artist whose albums the content URI is built for.
     */
    private final long artistId;

    /**
     * Uses the song adapter's listener interface so all three local-audio adapters report loads
     * the same way.
     */
    private LocalAudioRecyclerViewAdapter.OnCursorUpdateListener cursorUpdateListener;
    private OnAlbumPickedListener albumPickedListener;

    public LocalAudioAlbumRecyclerViewAdapter(Context context, long artistId, boolean internal) {
        super(context);

        this.artistId = artistId;
        this.internal = internal;
    }

    @Override
    public RecyclerView.ViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.local_audio_album_item,
                parent, false);
        return new AlbumViewHolder(root);
    }

    @Override
    public void bindCursorViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // With no cursor loaded yet, the holder is left unbound.
        if (cursor != null) {
            final AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
            albumHolder.bind(cursor);
            // A new listener is attached on every bind. It reads the holder's fields at click
            // time, so a rebound holder reports its current album.
            albumHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumPickedListener != null) {
                        albumPickedListener.onAlbumPicked(albumHolder.albumId, albumHolder.albumName);
                    }
                }
            });
        }
    }

    @Override
    public int getCursorViewType(int position) {
        // All cursor rows share one layout, and 0 stays clear of the header and footer types -100
        // and -101.
        return 0;
    }

    public void setOnAlbumPickedListener(OnAlbumPickedListener listener) {
        albumPickedListener = listener;
    }

    public void setOnCursorUpdateListener(LocalAudioRecyclerViewAdapter.OnCursorUpdateListener listener) {
        cursorUpdateListener = listener;
    }

    @Override
    public long getCursorItemId(int position) {
        // Moving the shared cursor here also changes its current row, which is why
        // onBindViewHolder repositions it before binding.
        try {
            if (getCursor().moveToPosition(position)) {
                return getCursor().getLong(getCursor().getColumnIndex(MediaStore.Audio.Media._ID));
            }
        } catch (Exception e) {
        }

        // A null cursor, an unreachable row or a missing column falls through to this id: for
        // example, position 3 yields 1003.
        return position + 1000; // On error, return a positive Id
    }

    @Override
    public void recycleCursorViewHolder(RecyclerView.ViewHolder holder) {
        ((AlbumViewHolder) holder).recycle();
    }

    @Override
    public Cursor loadCursor() {
        // The projection has no song-count column under the Albums name used by AlbumViewHolder,
        // and when that column is absent the row shows 0 tracks.
        try {
            String[] cols = new String[]{
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Artists.Albums.ALBUM,
                    MediaStore.Audio.Artists.Albums.ALBUM_ART,
                    MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS
            };

            // Any exception during the query is swallowed and null is returned, which the base
            // adapter shows as no rows.
            return getContext().getContentResolver().query(
                    MediaStore.Audio.Artists.Albums.getContentUri(
                            internal ? "internal" : "external", artistId),
                    cols,
                    null,
                    null,
                    MediaStore.Audio.Artists.Albums.ALBUM + " ASC");
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public void onCursorLoaded() {
        super.onCursorLoaded();

        if (cursorUpdateListener != null) {
            cursorUpdateListener.onCursorUpdated();
        }
    }

    public interface OnAlbumPickedListener {
        void onAlbumPicked(long albumId, String albumName);
    }
}
