/*
 * Lists music tracks from one media volume, optionally narrowed to an artist or album and by a
 * free-text filter, in a chosen sort order. loadCursor assembles a parameterised selection on a
 * worker thread, and CursorRecyclerAdapter installs the resulting cursor. A click reports the
 * track's id, title and content URI to the song-picked listener. Changing the sort order reloads
 * with the same filter.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.jabitapp.R;

import java.util.ArrayList;

public class LocalAudioRecyclerViewAdapter extends CursorRecyclerAdapter {
    /**
     * -1 means no artist restriction, as does -1 for albumId.
     */
    private final long artistId;
    private final long albumId;

    private final boolean internal;

    /**
     * Read during loadCursor, so a change takes effect only through the reload in setSortOrder.
     */
    private SortOrder sortOrder = SortOrder.Artist;
    private OnCursorUpdateListener cursorUpdateListener;
    private OnSongPickedListener songPickedListener;

    /**
     * Artist and Song add no direction, so the query sorts them ascending.
     */
    public enum SortOrder {
        Artist,
        Song,
        DurationDesc,
        DurationAsc,
        TrackNumber
    }

    public LocalAudioRecyclerViewAdapter(Context context, long artistId, long albumId, boolean internal) {
        super(context);

        this.artistId = artistId;
        this.albumId = albumId;
        this.internal = internal;
    }

    @Override
    public RecyclerView.ViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.local_audio_item,
                parent, false);
        return new SongViewHolder(root);
    }

    @Override
    public void bindCursorViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // Before the first load finishes the cursor is null and the holder stays unbound.
        if (cursor != null) {
            final SongViewHolder songHolder = (SongViewHolder) holder;
            songHolder.bind(cursor, internal);
            // Reads the holder's fields when clicked, so the reported track is the one most
            // recently bound.
            songHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (songPickedListener != null) {
                        songPickedListener.onSongPicked(songHolder.songId, songHolder.songTitle, songHolder.dataUri);
                    }
                }
            });
        }
    }

    @Override
    public int getCursorViewType(int position) {
        return 0;
    }

    public void setOnCursorUpdateListener(OnCursorUpdateListener listener) {
        cursorUpdateListener = listener;
    }

    public void setOnSongPickedListener(OnSongPickedListener listener) {
        songPickedListener = listener;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // reload keeps the current filter, so only the order of the rows changes.
        reload();
    }

    @Override
    public long getCursorItemId(int position) {
        try {
            if (getCursor().moveToPosition(position)) {
                // The row for an id is reached by moving the shared cursor, and binding
                // repositions it afterwards.
                return getCursor().getLong(getCursor().getColumnIndex(MediaStore.Audio.Media._ID));
            }
        } catch (Exception e) {
        }

        // A null cursor or missing row falls back to position plus 1000, e.g. 7 gives 1007.
        return position + 1000; // On error, return a positive Id
    }

    @Override
    public void recycleCursorViewHolder(RecyclerView.ViewHolder holder) {
        ((SongViewHolder) holder).recycle();
    }

    @Override
    public Cursor loadCursor() {
        try {
            // Clauses and their arguments are appended in the same order so the ? placeholders
            // line up. For filter "rock", artistId 7 and albumId -1, the arguments are three
            // copies of "%rock%" followed by "7".
            String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            ArrayList<String> whereArgs = new ArrayList<String>();

            // The same pattern is matched against artist, title and album. The surrounding % turns
            // it into a substring match, and a % or _ in the filter also acts as a LIKE wildcard.
            if (!TextUtils.isEmpty(filter)) {
                where += " AND (" + MediaStore.Audio.Media.ARTIST + " LIKE ? OR "
                        + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.Media.ALBUM + " LIKE ?" + ")";
                whereArgs.add("%" + filter + "%");
                whereArgs.add("%" + filter + "%");
                whereArgs.add("%" + filter + "%");
            }

            // Arguments are passed as strings, e.g. artistId 7 binds "7".
            if (artistId != -1) {
                where += " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?";
                whereArgs.add(String.valueOf(artistId));
            }

            if (albumId != -1) {
                where += " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?";
                whereArgs.add(String.valueOf(albumId));
            }

            // The columns SongViewHolder reads come from this list, and DATA and DISPLAY_NAME are
            // fetched as well.
            String[] cols = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION
            };

            String orderByColumn = null;

            // The local sortOrder shadows the field but holds the same value, taken through the
            // getter.
            SortOrder sortOrder = getSortOrder();
            // Set order by clause
            switch (sortOrder) {
                case Artist:
                    orderByColumn = MediaStore.Audio.Media.ARTIST;
                    break;
                case Song:
                    orderByColumn = MediaStore.Audio.Media.TITLE;
                    break;
                case DurationAsc:
                    orderByColumn = MediaStore.Audio.Media.DURATION + " ASC";
                    break;
                case DurationDesc:
                    orderByColumn = MediaStore.Audio.Media.DURATION + " DESC";
                    break;
                case TrackNumber:
                    // TRACK is not in the projection; the sort can still use it.
                    orderByColumn = MediaStore.Audio.Media.TRACK + " ASC";
                    break;
            }

            return getContext().getContentResolver().query(
                    internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cols,
                    where,
                    (whereArgs.size() == 0) ? null : whereArgs.toArray(new String[0]),
                    orderByColumn);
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

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public interface OnSongPickedListener {
        void onSongPicked(long songId, String songTitle, Uri songUri);
    }

    /**
     * Also used by the album and artist adapters to report that a new cursor was installed.
     */
    public interface OnCursorUpdateListener {
        void onCursorUpdated();
    }
}
