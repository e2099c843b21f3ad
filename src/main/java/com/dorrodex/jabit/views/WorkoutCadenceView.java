/*
 * Reuses WorkoutHeartrateView's chart for cadence by overriding its value hooks. Targets come from
 * each interval's target cadence and live values from each tick's current cadence.
 */
package com.dorrodex.jabit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.TickObject;

public class WorkoutCadenceView extends WorkoutHeartrateView {

	public WorkoutCadenceView(Context context) {
		super(context);
	}

	public WorkoutCadenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorkoutCadenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WorkoutCadenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected int getTargetValue(Interval interval) {
		return interval.getTargetCadence();
	}

	@Override
	protected int getTickValue(TickObject currentTick) {
		return currentTick.getCurrentCadence();
	}

	@Override
	boolean isHeartrateMode() {
		// True only when the inherited mWorkout has cadence data.
		return mWorkout.hasCadence();
	}

	@Override
	protected int getGridDistance() {
		// Grid lines every 10 cadence units, with 120 as the normal maximum below.
		return 10;
	}

	@Override
	protected int getNormalMax() {
		return 120;
	}
}
