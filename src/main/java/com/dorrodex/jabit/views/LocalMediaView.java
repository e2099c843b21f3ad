/*
 * Shows a local media item's embedded cover art and fades itself in and out whenever its
 * visibility changes. setSongId reads the picture through MediaMetadataRetriever into the
 * album_image child and then asks for VISIBLE; when no id is given, it clears the image and asks
 * for GONE instead. The overridden setVisibility sends every change to fadeIn or fadeOut. These
 * set the real visibility through the superclass: before the fade-in starts, and only when the
 * fade-out ends. A disabled view marks a running fade-out.
 */
package com.dorrodex.jabit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrodex.jabitapp.R;

import java.io.IOException;

public class LocalMediaView extends FrameLayout {
	/**
	 * Found in onFinishInflate. Before that it is null, and setSongId then only changes
	 * visibility.
	 */
	private ImageView albumImage;

	public LocalMediaView(Context context) {
		super(context);
	}

	public LocalMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LocalMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private void fadeIn() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(1000);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Re-enables a view that a fade-out disabled, since setVisibility treats a disabled view
		// as fading out.
		this.setEnabled(true);
		// Calls the superclass directly, because the overriding setVisibility would start another
		// fade.
		super.setVisibility(VISIBLE);
		startAnimation(anim);
	}

	/**
	 * isGone picks GONE rather than INVISIBLE as the final state; the view stays visible while its
	 * alpha runs to 0.
	 */
	private void fadeOut(final boolean isGone) {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(1000);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isGone) {
					// LocalMediaView.super bypasses the overriding setVisibility, which would
					// otherwise start a new fade.
					LocalMediaView.super.setVisibility(GONE);
				} else {
					LocalMediaView.super.setVisibility(INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		//avoid clicking while its fading out
		this.setEnabled(false);
		startAnimation(anim);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		albumImage = (ImageView) findViewById(R.id.album_image);
	}

	/**
	 * localMediaId is parsed as a Uri. Null or empty hides the view and drops the old image.
	 */
	public void setSongId(String localMediaId) {
		if (TextUtils.isEmpty(localMediaId)) {
			if (albumImage != null) {
				albumImage.setImageDrawable(null);
			}
			setVisibility(GONE);
		} else {
			if (albumImage != null) {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				try {
					mediaMetadataRetriever.setDataSource(getContext(), Uri.parse(localMediaId));
					byte[] embeddedPicture = mediaMetadataRetriever.getEmbeddedPicture();
					// If there is no embedded picture, or the bytes do not decode, the previous
					// image also stays.
					if (embeddedPicture != null) {
						Bitmap bitmap =
								BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
						if (bitmap != null) {
							albumImage.setImageBitmap(bitmap);
						}
					}
				} catch (RuntimeException e) {
					// a deleted or unreadable item keeps the previous image
				} finally {
					try {
						// Runs whether or not reading succeeded, so the retriever is released on
						// every path.
						mediaMetadataRetriever.release();
					} catch (IOException e) {
					}
				}
			}

			// Shown even when no picture was found.
			setVisibility(VISIBLE);
		}
	}

	/**
	 * Every change is animated. Asking for the current visibility again does nothing, so repeated
	 * calls do not restart a fade; asking to show during a fade-out (the view is disabled then)
	 * fades it in again.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility != getVisibility() || visibility == VISIBLE && !isEnabled()) {
			if (visibility == VISIBLE) {
				fadeIn();
			} else {
				// Any value other than VISIBLE or INVISIBLE, in practice GONE, ends as GONE.
				fadeOut(visibility != INVISIBLE);
			}
		}
	}
}
