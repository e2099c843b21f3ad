/*
 * Stands in for the media store in Robolectric tests. install registers it under the "media"
 * authority. Each query rebuilds name-to-value rows from the fixed track table, narrows them by
 * the URI path, then by the caller's selection, sorts them and copies the requested columns into a
 * MatrixCursor. Artist and album URIs first drop non-music tracks and then fold the rest into one
 * row per artist or album through group. Inserts, deletes and updates throw, so every query sees
 * the same five tracks.
 */
package com.dorrodex.jabit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's music library, as the host's part: a media store provider over a few tracks. It answers
 * the artist list, an artist's albums, the track list and one track, with the projection, the
 * selections the app writes ("column = ?", "column != 0", joined by AND) and a one-column sort order.
 */
public class MusicLibrary extends ContentProvider {

    /**
     * Column names in the same order as the values in each TRACKS entry; query pairs them index by
     * index, so the two must stay aligned.
     */
    private static final String[] COLUMNS = {Audio.Media._ID, Audio.Media.ARTIST_ID, Audio.Media.ARTIST,
            Audio.Media.ALBUM_ID, Audio.Media.ALBUM, Audio.Media.TITLE, Audio.Media.TRACK, Audio.Media.DURATION,
            Audio.Media.IS_MUSIC, Audio.Media.DISPLAY_NAME};

    /** Artists and albums count music only, as the media store does. */
    private static final String MUSIC = Audio.Media.IS_MUSIC + " != 0";

    /**
     * Five tracks over two artists and three albums. The last entry has IS_MUSIC 0, so artist and
     * album lists leave it out, while the plain media list still returns it unless the caller
     * selects on that column.
     */
    private static final Object[][] TRACKS = {
            {1L, 10L, "Nina Vale", 100L, "Northern Lights", "Aurora", 2, 205000, 1, "aurora.mp3"},
            {2L, 10L, "Nina Vale", 100L, "Northern Lights", "Polar Night", 1, 181000, 1, "polar_night.mp3"},
            {3L, 10L, "Nina Vale", 101L, "Tidewater", "Low Tide", 1, 240000, 1, "low_tide.mp3"},
            {4L, 11L, "Arlo Finch", 102L, "Rust", "Iron Road", 1, 199000, 1, "iron_road.mp3"},
            {5L, 11L, "Arlo Finch", 102L, "Rust", "Voice memo", 2, 9000, 0, "memo.m4a"},
    };

    /** Registers the library for the media store authority. */
    public static void install() {
        Robolectric.setupContentProvider(MusicLibrary.class, "media");
    }

    @Override
    public boolean onCreate() {
        // All data is static, so there is nothing to prepare.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Rows are rebuilt as new maps on each query, so the grouping and sorting below never
        // alter TRACKS. Each LinkedHashMap keeps COLUMNS order, which becomes the default
        // projection.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] track : TRACKS) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                row.put(COLUMNS[i], track[i]);
            }
            rows.add(row);
        }
        // Artist list: music only, one row per artist id. Nina Vale gets 3 tracks and 2 albums;
        // Arlo Finch gets 1 track and 1 album, because the memo is dropped.
        if (path.size() == 3 && path.get(2).equals("artists")) {
            rows = group(select(rows, MUSIC, null), Audio.Media.ARTIST_ID, Audio.Artists.ARTIST);
        } else if (path.size() == 5 && path.get(2).equals("artists") && path.get(4).equals("albums")) {
            // Albums of one artist. The id from the path is compared as text, so "10" matches the
            // stored 10L through String.valueOf.
            rows = group(select(rows, MUSIC + " AND " + Audio.Media.ARTIST_ID + " = ?", new String[]{path.get(3)}),
                    Audio.Media.ALBUM_ID, Audio.Albums.ALBUM);
        } else if (path.size() == 4 && path.get(2).equals("media")) {
            // A single track, picked by its id in the last path segment.
            rows = select(rows, Audio.Media._ID + " = ?", new String[]{path.get(3)});
        } else if (!(path.size() == 3 && path.get(2).equals("media"))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The caller's selection runs after the URI's own filter. For artist or album URIs it
        // therefore sees grouped rows and can only name columns those rows carry.
        rows = select(rows, selection, args);
        if (sortOrder != null) {
            // "track DESC" gives [track, DESC] and "title" gives [title]. Only the first word
            // picks the column; a second word only sets the direction.
            String[] order = sortOrder.trim().split(" +");
            // Text order by default, lowercased so case does not split the order. A missing column
            // compares as "null".
            Comparator<Map<String, Object>> byColumn = Comparator.comparing(
                    row -> String.valueOf(row.get(order[0])).toLowerCase());
            // If the first row holds a number in that column, all rows compare numerically.
            // Otherwise 10 would sort before 2 as text.
            if (row(rows) != null && row(rows).get(order[0]) instanceof Number) {
                byColumn = Comparator.comparingLong(row -> ((Number) row.get(order[0])).longValue());
            }
            // Only a second word of DESC, in any case, reverses the order; anything else sorts
            // ascending. List.sort is stable, so equal rows keep table order.
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }

        // With no projection, the first row's keys are used: COLUMNS for track rows, the group's
        // keys for artist and album rows. An empty result falls back to COLUMNS.
        String[] names = projection != null ? projection
                : row(rows) != null ? row(rows).keySet().toArray(new String[0]) : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // A requested name that the row lacks yields a null cell rather than an error.
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * The first row, or null when there are none; query uses it to guess the sort type and the
     * default columns.
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One row per value of {@code key}: its id, its name, its track and album counts. */
    private static List<Map<String, Object>> group(List<Map<String, Object>> tracks, String key, String name) {
        // One result row per distinct key value, in the order each value is first met.
        Map<Object, Map<String, Object>> groups = new LinkedHashMap<>();
        // Distinct album ids seen for each key, which give the album count.
        Map<Object, List<Object>> albums = new LinkedHashMap<>();
        for (Map<String, Object> track : tracks) {
            Map<String, Object> group = groups.computeIfAbsent(track.get(key), id -> new LinkedHashMap<>());
            // The group's _ID is the grouped value itself, so an artist row's _ID is the artist id
            // and an album row's _ID is the album id.
            group.put(Audio.Media._ID, track.get(key));
            // Reads the track's column of the same name, so the display name comes from whichever
            // track was met last.
            group.put(name, track.get(name));
            // The first track of a group stores 1; each later one adds 1 to the stored count.
            group.merge(Audio.Artists.NUMBER_OF_TRACKS, 1, (a, b) -> (Integer) a + 1);
            // Album rows read NUMBER_OF_SONGS, so it mirrors the track count kept just above.
            group.put(Audio.Albums.NUMBER_OF_SONGS, group.get(Audio.Artists.NUMBER_OF_TRACKS));
            List<Object> seen = albums.computeIfAbsent(track.get(key), id -> new ArrayList<>());
            // Nina Vale's album ids come as 100, 100 and 101; the repeat is skipped, so her album
            // count is 2.
            if (!seen.contains(track.get(Audio.Media.ALBUM_ID))) {
                seen.add(track.get(Audio.Media.ALBUM_ID));
            }
            group.put(Audio.Artists.NUMBER_OF_ALBUMS, seen.size());
            // No cover art exists here, so the column is present but holds null.
            group.put(Audio.Albums.ALBUM_ART, null);
        }
        return new ArrayList<>(groups.values());
    }

    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String selection, String[] args) {
        // No selection keeps every row and returns the same list.
        if (selection == null) {
            return rows;
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean match = true;
            // Counts the "?" marks used so far, so arguments are taken in the order the
            // placeholders appear across all terms.
            int arg = 0;
            // Terms must be joined by " AND " in exactly that case and spacing.
            for (String term : selection.split(" AND ")) {
                // Each term must split into exactly three words: column, operator and value. For
                // example, "is_music != 0" gives [is_music, !=, 0].
                String[] parts = term.trim().split(" +");
                if (parts.length != 3 || !(parts[1].equals("=") || parts[1].equals("!="))) {
                    throw new IllegalArgumentException("Unsupported selection " + selection);
                }
                // A literal value is used as written; "?" takes the next argument.
                String value = parts[2].equals("?") ? args[arg++] : parts[2];
                // Compares the text forms of the values. For the memo under "is_music != 0", "0"
                // equals "0", which does not match "=" being false, so the row fails. A missing
                // column reads as "null".
                match &= String.valueOf(row.get(parts[0])).equals(value) == parts[1].equals("=");
            }
            if (match) {
                kept.add(row);
            }
        }
        return kept;
    }

    @Override
    public String getType(Uri uri) {
        // One type for every URI, whatever it names.
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only; the three write operations all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
