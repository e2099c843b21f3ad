/*
 * Lists all artists on one media volume, sorted by artist name, as clickable rows showing track
 * and album counts. CursorRecyclerAdapter runs loadCursor on a worker thread and swaps in the
 * result. A click reports the row's artist id and name to the artist-picked listener. Each
 * completed load notifies the cursor-update listener.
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

public class LocalAudioArtistRecyclerViewAdapter
        extends CursorRecyclerAdapter {
    /**
     * Selects the internal or external Artists content URI.
     */
    private final boolean internal;

    /**
     * Shares the song adapter's listener interface with the other local-audio adapters.
     */
    private LocalAudioRecyclerViewAdapter.OnCursorUpdateListener cursorUpdateListener;
    private OnArtistPickedListener artistPickedListener;

    public LocalAudioArtistRecyclerViewAdapter(Context context, boolean internal) {
        super(context);

        this.internal = internal;
    }

    @Override
    public RecyclerView.ViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.local_audio_artist_item,
                parent, false);
        return new ArtistViewHolder(root);
    }

    @Override
    public void bindCursorViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // Rows stay unbound until the first cursor arrives.
        if (cursor != null) {
            final ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
            artistHolder.bind(cursor);
            // The listener is replaced on each bind and reads the holder's fields when clicked, so
            // it reports whatever artist was bound last.
            artistHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (artistPickedListener != null) {
                        artistPickedListener.onArtistPicked(artistHolder.artistId, artistHolder.artistName);
                    }
                }
            });
        }
    }

    @Override
    public int getCursorViewType(int position) {
        // A single row type; 0 keeps clear of the sentinel header and footer types.
        return 0;
    }

    public void setOnArtistPickedListener(OnArtistPickedListener listener) {
        artistPickedListener = listener;
    }

    public void setOnCursorUpdateListener(LocalAudioRecyclerViewAdapter.OnCursorUpdateListener listener) {
        cursorUpdateListener = listener;
    }

    @Override
    public long getCursorItemId(int position) {
        try {
            // This moves the shared cursor; onBindViewHolder repositions it before binding, so the
            // side effect does no harm there.
            if (getCursor().moveToPosition(position)) {
                return getCursor().getLong(getCursor().getColumnIndex(MediaStore.Audio.Media._ID));
            }
        } catch (Exception e) {
        }

        // Covers a null cursor, an out-of-range row or a missing column: position 5 yields 1005.
        return position + 1000; // On error, return a positive Id
    }

    @Override
    public void recycleCursorViewHolder(RecyclerView.ViewHolder holder) {
        ((ArtistViewHolder) holder).recycle();
    }

    @Override
    public Cursor loadCursor() {
        try {

            // These column names are the ones ArtistViewHolder looks up, so its track and album
            // counts come straight from this projection.
            String[] cols = new String[]{
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
            };

            // There is no selection, so every artist on the volume is listed; any exception below
            // yields null and an empty list.
            return getContext().getContentResolver().query(
                    internal ? MediaStore.Audio.Artists.INTERNAL_CONTENT_URI :
                            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    cols,
                    null,
                    null,
                    MediaStore.Audio.Artists.ARTIST + " ASC");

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

    public interface OnArtistPickedListener {
        void onArtistPicked(long artistId, String artistName);
    }
}
