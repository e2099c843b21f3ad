/*
 * Displays the radio station name and now-playing text from the app's radio controller, above a
 * PlaybackControlView that drives the controller's player. onFinishInflate finds the child views,
 * binds the player and fills the texts. After that, refresh rereads the controller each time a
 * local "media_state_changed" broadcast arrives. The receiver is registered only while the view is
 * attached to a window.
 */
package com.dorrodex.jabit.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.jabit.App;
import com.dorrodex.jabitapp.R;
import com.google.android.exoplayer2.ui.PlaybackControlView;

public class RadioView extends RelativeLayout {

	/**
	 * Calls refresh, which relies on the views found in onFinishInflate.
	 */
	private final BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	private TextView selectedChannel;
	private TextView nowPlaying;
	private PlaybackControlView playerControl;

	public RadioView(Context context) {
		super(context);
		init();
	}

	public RadioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void refresh() {
		String channelName = App.getInstance().getRadioController().getStationName();

		// A null station name shows the placeholder string and disables the controls.
		if (channelName == null) {
			channelName = getContext().getString(R.string.radio_no_station);
			playerControl.setEnabled(false);
		} else {
			playerControl.setEnabled(true);
		}

		selectedChannel.setText(channelName);
		// The now-playing text is set exactly as returned, including null.
		nowPlaying.setText(App.getInstance().getRadioController().getNowPlaying());
	}

	void init() {
	}

	IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		// Must match the action string used by whoever sends the local broadcast.
		intentFilter.addAction("media_state_changed");
		return intentFilter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Pairing registration with attach and detach means a detached view is neither updated nor
		// kept referenced by the broadcast manager.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mediaStateReceiver, getIntentFilter());
	}

	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mediaStateReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		playerControl = (PlaybackControlView) findViewById(R.id.exo_player);

		// A negative timeout keeps the controls from hiding themselves.
		playerControl.setShowTimeoutMs(-1);

		// Layout previews skip the App singleton and its controller.
		if (!isInEditMode()) {
			playerControl.setPlayer(App.getInstance().getRadioController().getPlayer());
		}

		selectedChannel = (TextView) findViewById(R.id.selected_channel);
		nowPlaying = (TextView) findViewById(R.id.now_playing);
		selectedChannel.setText(R.string.radio_no_station);
		nowPlaying.setText(null);

		// Shows the controls immediately; with the timeout above they stay shown.
		playerControl.show();

		if (!isInEditMode()) {
			refresh();
		}
	}

	/**
	 * Works only after inflation. If no btnTuneIn view exists, the listener is silently dropped.
	 */
	public void setTuneInListener(OnClickListener listener){
		View btn = findViewById(R.id.btnTuneIn);
		if (btn != null){
			btn.setOnClickListener(listener);
		}
	}
}
