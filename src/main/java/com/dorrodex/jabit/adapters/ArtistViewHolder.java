/*
 * Shows one artist row by filling a name and a summary of track and album counts from the current
 * row of a media cursor. It keeps the artist's id and display name in public fields for a click
 * listener to read after binding. The cursor must already sit on the wanted row when bind runs.
 */
package com.dorrodex.jabit.adapters;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;

public class ArtistViewHolder extends RecyclerView.ViewHolder {
	public long artistId;
	public String artistName;

	private final TextView nameView;
	private final TextView infoView;

	public ArtistViewHolder(View root) {
		super(root);

		nameView = (TextView) root.findViewById(R.id.artist);
		infoView = (TextView) root.findViewById(R.id.artist_info);
	}

	public void bind(Cursor cursor) {
		// _ID has no -1 check, so the query's projection must include it.
		artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

		int subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		String artistName = (subIndex != -1) ? cursor.getString(subIndex) : null;
		// A missing column and an empty name both become the fixed label, so artistName is never
		// null or empty after bind.
		if (TextUtils.isEmpty(artistName)) {
			artistName = "Unknown artist";
		}
		this.artistName = artistName;
		nameView.setText(artistName);
		nameView.setVisibility(View.VISIBLE);

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
		// Either count column may be absent and then reads as 0, so a cursor with neither shows "0
		// tracks in 0 albums".
		int tracks = (subIndex != -1) ? cursor.getInt(subIndex) : 0;

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
		int albums = (subIndex != -1) ? cursor.getInt(subIndex) : 0;

		String numberStr = String.format("%d tracks in %d albums", tracks, albums);
		infoView.setText(numberStr);
	}

	@Override
	public String toString() {
		return super.toString() + " '" + nameView.getText() + "'";
	}

	public void recycle() {

	}
}
