/*
 * Fills a list of Theme entries, one row per theme, with its name, description and image resource.
 * Each inflated row keeps a tag holder of its three views, so recycled rows skip the view lookups.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrodex.jabit.models.Theme;
import com.dorrodex.jabitapp.R;

import java.util.List;

public class ThemeAdapter extends ArrayAdapter<Theme> {
	private final Context context;
	/**
	 * getView reads rows by position from this list, so it must match the list given to the
	 * superclass.
	 */
	private final List<Theme> themes;

	public ThemeAdapter(Context context, List<Theme> themes) {
		super(context, R.layout.theme_list_content, themes);

		this.context = context;
		this.themes = themes;
	}

	/**
	 * Stored as the row's tag on inflation and fetched again on reuse.
	 */
	static class ThemeViewHolder {
		protected TextView titleView;
		protected TextView descriptionView;
		protected ImageView imageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new row is inflated only when no recycled view is offered. It is inflated with a null
		// parent, so the layout's root parameters are not applied.
		if (convertView == null) {
			// Using a LayoutInflater to create the view
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// Use the LayoutInflater and your list item layout to create a new
			// view.
			view = inflater.inflate(R.layout.theme_list_content, null);

			ThemeViewHolder viewHolder = new ThemeViewHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.title);
			viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
			view.setTag(viewHolder);
		}

		// Reused views always carry a holder, because every view from this adapter was tagged when
		// it was inflated.
		ThemeViewHolder viewHolder = (ThemeViewHolder) view.getTag();
		viewHolder.titleView.setText(themes.get(position).name);
		viewHolder.descriptionView.setText(themes.get(position).description);
		// image is passed as a drawable resource id.
		viewHolder.imageView.setImageResource(themes.get(position).image);

		return view;
	}
}
