/*
 * Adapter for list and spinner widgets that shows every Intensity constant in declaration order.
 * Each row is an inflated layout holding an IntensityView set to that constant and a label with
 * the constant's toString text.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.views.IntensityView;

public class IntensityAdapter extends BaseAdapter {

	/**
	 * The layout must contain views with ids intensity and intensityLabel. It defaults to
	 * intensity_list_content, and neither constructor keeps the context.
	 */
	private final int layoutResId;

	public IntensityAdapter(Context context) {
		layoutResId = R.layout.intensity_list_content;
	}

	public IntensityAdapter(Context context, int listItemLayout) {
		layoutResId = listItemLayout;
	}

	@Override
	public int getCount() {
		return Intensity.values().length;
	}

	@Override
	public Object getItem(int position) {
		return Intensity.values()[position];
	}

	@Override
	public long getItemId(int position) {
		// Enum hashCode is identity-based, so these ids hold only within one process run.
		return Intensity.values()[position].hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled view is reused as is and only its intensity and label are reset; otherwise
		// the configured layout is inflated into the parent without being attached.
		if (convertView != null) {
			view = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(layoutResId, parent, false);
		}

		Intensity intensity = Intensity.values()[position];
		IntensityView intensityView = (IntensityView) view.findViewById(R.id.intensity);
		intensityView.setIntensity(intensity);

		TextView label = (TextView) view.findViewById(R.id.intensityLabel);
		label.setText(intensity.toString());

		return view;
	}
}
