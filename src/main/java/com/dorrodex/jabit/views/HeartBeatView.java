/*
 * Draws an animated heartbeat trace (a flat line, a small upward bump, then a zigzag spike) with a
 * glowing dot that runs along it. onSizeChanged builds the trace path and its key points from the
 * view size. setPosition stores a fraction of the width and asks for a redraw, and onDraw slides
 * the stroke gradient and the dot to that x. yAt computes the dot's height from the same key
 * points the path uses, so the dot follows the drawn line. Nothing is drawn until the first size
 * change has built the path.
 */
package com.dorrodex.jabit.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabitcommon.DisplayUtils;

public class HeartBeatView extends View {

	private Paint strokePaint;
	private Paint glowPaint;
	/**
	 * Seven x positions of the trace's key points in pixels, filled in onSizeChanged; yAt reads
	 * indexes 0 to 6.
	 */
	private float[] xKeys;
	/**
	 * Matching y positions for xKeys, in pixels from the top.
	 */
	private float[] yKeys;
	/**
	 * Radius of the dot in pixels (8 dp), which is also the radius of its radial gradient.
	 */
	private int glowRadius;
	private Path heartPath;
	/**
	 * Fraction of the view width where the dot sits; onDraw multiplies it by getWidth().
	 */
	private float position = 0.0f;
	/**
	 * Reused by every onDraw as the target of heartPath.offset, so drawing allocates no new path.
	 */
	private Path offsetPath = new Path();

	public HeartBeatView(Context context) {
		super(context);
		init(context, null);
	}

	public HeartBeatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HeartBeatView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@SuppressLint("NewApi")
	HeartBeatView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(DisplayUtils.dpToPx(4, context));

		glowPaint = new Paint();
		glowPaint.setStyle(Paint.Style.FILL);

		glowRadius = DisplayUtils.dpToPx(8, context);

		// Goes from a white core to red at 20% of the radius, then to fully transparent red at the
		// edge. It is centred on the origin, so the dot is drawn at (0,0) after the canvas is
		// translated.
		RadialGradient rg = new RadialGradient(0, 0, glowRadius, new int[] {
				Color.WHITE, Color.RED, 0xFF0000 }, new float[] { 0.0f, 0.2f,
				1.0f }, Shader.TileMode.CLAMP);

		glowPaint.setShader(rg);
	}

	/**
	 * Returns the trace's y at pixel x: the middle height outside the key range, a sine-shaped
	 * bump between keys 0 and 1, and linear interpolation between neighbouring keys from key 1 to
	 * 6. Example with a 400x200 view: keys run from x=100 to 300, x=125 is the bump centre,
	 * acos(0)=π/2, so y = 100 - 200*0.05 = 90.
	 */
	private float yAt(int x) {
		float verticalMiddle = getHeight() / 2.0f;

		if (x < xKeys[0] || x > xKeys[6]) {
			return verticalMiddle;
		} else if (x < xKeys[1]) {
			// not the elegant way :(
			double distrFromX0 = (xKeys[1] - xKeys[0]) * 0.5d;
			// Guards a zero-width bump, where keys 0 and 1 are equal and the division would be by
			// zero; that case falls through to the middle height.
			if (distrFromX0 > 0) {
				double tOnHalfCircle = Math
						.acos((x - (xKeys[0] + distrFromX0)) / distrFromX0);
				// safe since x is the mid point in the halfCircle
				// beside that we are in domain since the above mid point is
				// xKeys[0] + distrFromX0,
				// and we substract the xKeys[0] + distrFromX0 from x, we are
				// between -distrFromX0 and distrFromX0 completely contained in
				// domain [-1,1]
				// round to width or height
				double radius = Math.min(getWidth(), getHeight()) * 0.05d;
				// The radius matches the 5% half-height of the arc's rectangle in onSizeChanged,
				// so the dot stays on the drawn arc. The amplitude is subtracted because y grows
				// downward.
				float halfCircleAmplitude = (float) (radius * Math
						.sin(tOnHalfCircle));

				return verticalMiddle - halfCircleAmplitude;
			}
		} else {
			// linear from top to right top
			for (int i = 2; i <= 6; i++) {
				// The first key to the right of x picks the segment, and x equal to key 6 matches
				// none and ends at the middle height. Example with a 400x200 view: x=180 lies
				// between key 2 (160, 94) and key 3 (200, 120), so t=0.5 and y=107.
				if (x < xKeys[i]) {
					float t = (x - xKeys[i - 1])
							/ (xKeys[i] - xKeys[i - 1]);
					return yKeys[i - 1] + t * (yKeys[i] - yKeys[i - 1]);
				}
			}
		}
		return verticalMiddle;
	}

	@Keep
	public float getPosition() {
		return position;
	}

	@Keep
	public void setPosition(float position) {
		this.position = position;
		// Schedules onDraw for the next animation frame and may be called off the UI thread.
		postInvalidateOnAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x = (int) (position * getWidth());

		// heartPath is null until the first onSizeChanged, and yAt also needs the key arrays built
		// there.
		if (heartPath != null) {
			canvas.save();

			// Translating by x and offsetting the path by -x leaves the trace in place, but the
			// stroke shader lives in canvas coordinates and so moves with the dot. With the
			// repeating gradient, bright red sits just left of x and fades out half a width behind
			// it, while everything right of x falls in the transparent first half.
			canvas.translate(x, 0);

			heartPath.offset(-x, 0f, offsetPath);

			canvas.drawPath(offsetPath, strokePaint);

			// The canvas is already shifted to x, so this only moves it down to the trace height.
			canvas.translate(0, yAt(x));
			canvas.drawCircle(0, 0, glowRadius, glowPaint);

			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Key points are laid out in a centred square of side min(w,h); offsetX and offsetY centre
		// that square along the longer axis.
		float dimension = Math.min(w, h);

		float offsetX = (w - dimension) / 2f;
		float offsetY = (h - dimension) / 2f;

		float verticalMiddle = h / 2f;

		// These are fractions of the square's side. A y of 0.5 is the middle, 0 is the top and 1
		// is the bottom, which gives the spike up at key 4 and down at key 5.
		float[] xPoints = { 0, 0.25f, 0.30f, 0.50f, 0.66f, 0.82f, 1 };
		float[] yPoints = { 0.5f, 0.5f, 0.47f, 0.60f, 0, 1, 0.5f };

		xKeys = new float[xPoints.length];

		for (int i = 0; i < xPoints.length; i++) {
			xKeys[i] = dimension * xPoints[i] + offsetX;
		}

		yKeys = new float[yPoints.length];
		for (int i = 0; i < yPoints.length; i++) {
			yKeys[i] = dimension * yPoints[i] + offsetY;
		}

		// The path runs from the left edge to the right edge, so only the part between keys 0 and
		// 6 leaves the middle line.
		heartPath = new Path();
		// Left start
		heartPath.moveTo(0, verticalMiddle);
		// linear
		heartPath.lineTo(xKeys[0], yKeys[0]);
		// first curve / half-circle
		heartPath.arcTo(new RectF(xKeys[0], yKeys[0] - dimension * 0.05f,
				xKeys[1], yKeys[1] + dimension * 0.05f), 180f, 180f);
		// zigzag through the remaining key points
		heartPath.lineTo(xKeys[2], yKeys[2]);
		heartPath.lineTo(xKeys[3], yKeys[3]);
		heartPath.lineTo(xKeys[4], yKeys[4]);
		heartPath.lineTo(xKeys[5], yKeys[5]);
		heartPath.lineTo(xKeys[6], yKeys[6]);

		// last part right straight
		heartPath.lineTo(w, verticalMiddle);

		int transparentLightRed = 0x00FF6666;
		int lightRed = 0xFFFF6666;
		int red = 0xFFFF0000;
		int transparentDarkRed = 0x00330000;
		// Spans the full width: transparent for the first half, then light red to red, with a hard
		// stop to transparent at the end. REPEAT lets onDraw's translation wrap the pattern
		// around.
		LinearGradient linearGradient = new LinearGradient(0, 0, w, 0, new int[]{transparentLightRed, lightRed, red, transparentDarkRed}, new float[] { 0.5f, 0.8f, 1.0f, 1.0f}, Shader.TileMode.REPEAT);

		strokePaint.setShader(linearGradient);
	}
}
