/*
 * Eases progress along a decaying sine that overshoots and settles at 1. Inputs of 0 and 1 are
 * returned exactly, since the formula would give about 0.008 at 0.
 */
package com.dorrodex.jabit.ui;

import android.view.animation.Interpolator;

public class ElasticOutInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float t)
	{
		if (t == 0 || t == 1)
		{
			return t;
		}

		// exponentially decaying sine wave that settles at 1
		float p = .6f;
		float s = 0.12f;
		return (float) Math.pow(2, -10 * t) * (float) Math.sin((t - s) * 8.482301f / p) + 1;
	}
}
