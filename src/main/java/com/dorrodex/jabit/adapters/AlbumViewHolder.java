/*
 * Shows one album row by filling a title and a track count from the current row of a media cursor.
 * It keeps the album's id and display name in public fields so that a click listener can read them
 * after binding. The caller must move the cursor to the wanted row before calling bind.
 */
package com.dorrodex.jabit.adapters;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;

public class AlbumViewHolder extends RecyclerView.ViewHolder {
	public long albumId;
	public String albumName;

	private final TextView titleView;
	private final TextView infoView;

	public AlbumViewHolder(View root) {
		super(root);

		titleView = (TextView) root.findViewById(R.id.album);
		infoView = (TextView) root.findViewById(R.id.album_info);
	}

	public void bind(Cursor cursor) {
		// _ID is read without a -1 check, so the cursor's projection must include it, unlike the
		// optional columns below.
		albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

		int subIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		String albumName = (subIndex != -1) ? cursor.getString(subIndex) : null;
		// A missing column and an empty value both fall back to the fixed label, so albumName is
		// never null or empty after bind.
		if (TextUtils.isEmpty(albumName)) {
			albumName = "Unknown album";
		}
		this.albumName = albumName;
		titleView.setText(albumName);
		titleView.setVisibility(View.VISIBLE);

		subIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
		// When the song-count column is absent, the row shows "0 tracks".
		int tracks = (subIndex != -1) ? cursor.getInt(subIndex) : 0;

		String trackStr = String.format("%d tracks", tracks);
		infoView.setText(trackStr);
	}

	@Override
	public String toString() {
		return super.toString() + " '" + titleView.getText() + "'";
	}

	public void recycle() {

	}
}
