/*
 * Shows one track row from the current row of a media cursor: an artist-and-album line, a title,
 * and a formatted duration. Each part is hidden when it has no data. bind also records the track's
 * id, title and content URI in public fields, which the adapter's click listener passes on. The
 * cursor must already be positioned on the wanted row.
 */
package com.dorrodex.jabit.adapters;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;

public class SongViewHolder extends RecyclerView.ViewHolder {
	public long songId;
	public Uri dataUri;

	private final TextView artistView;
	private final TextView titleView;
	private final TextView durationView;

	public String songTitle;

	public SongViewHolder(View root) {
		super(root);

		artistView = (TextView) root.findViewById(R.id.artist);
		titleView = (TextView) root.findViewById(R.id.song);
		durationView = (TextView) root.findViewById(R.id.length);
	}

	public void bind(Cursor cursor, boolean internal) {
		// _ID is read without a -1 check, so the projection must include it.
		songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		// The URI uses the same volume as the query that produced the cursor, giving a content URI
		// for this single track.
		dataUri = ContentUris.withAppendedId(
				internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				songId);

		String artistName = null;
		String albumName = null;

		int subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		artistName = (subIndex != -1) ? cursor.getString(subIndex) : null;

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		albumName = (subIndex != -1) ? cursor.getString(subIndex) : null;

		String title = "";
		// With an album, the line becomes "Artist - Album", and a missing artist becomes "Unknown
		// artist". Without an album, the artist alone is shown, and when both are empty the line
		// is hidden.
		if (!TextUtils.isEmpty(albumName)) {
			if (TextUtils.isEmpty(artistName)) {
				artistName = "Unknown artist";
			}

			artistName += " - " + albumName;
		}

		if (TextUtils.isEmpty(artistName)) {
			artistView.setVisibility(View.GONE);
		} else {
			artistView.setText(artistName);
			artistView.setVisibility(View.VISIBLE);
		}

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		// songTitle can be null here, and the click listener passes it through as is.
		title = (subIndex != -1) ? cursor.getString(subIndex) : null;
		songTitle = title;

		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		// MediaStore durations are in milliseconds; a missing column reads as 0.
		int duration = (subIndex != -1) ? cursor.getInt(subIndex) : 0;

		// Both a zero duration and a missing column hide the view.
		if (duration == 0) {
			durationView.setVisibility(View.GONE);
		} else {

			String durationStr = DisplayUtils.formatDurationWords(duration);
			durationView.setText(durationStr);
			durationView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " '" + titleView.getText() + "'";
	}

	public void recycle() {

	}
}
