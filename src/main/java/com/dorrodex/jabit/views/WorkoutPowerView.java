/*
 * Plots power on the same chart: the value hooks read power from intervals and ticks, so targets,
 * ticks and maxValue are all in power. The target-column mode follows power targets, with a 50
 * grid step and a 500 default maximum.
 */
package com.dorrodex.jabit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.TickObject;

/**
 * Variant of WorkoutHeartrateView that shows power instead of heartrate.
 */
public class WorkoutPowerView extends WorkoutHeartrateView {
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WorkoutPowerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public WorkoutPowerView(Context context) {
		super(context);
	}
	
	public WorkoutPowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WorkoutPowerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected int getTargetValue(Interval i) {
		return i.getTargetPower();
	}
	
	@Override
	protected int getTickValue(TickObject o) {
		return o.getCurrentPower();
	}
	
	/**
	 * When true the chart draws target-height columns; otherwise it draws alternating interval
	 * bands.
	 */
	@Override
	boolean isHeartrateMode() {
		return mWorkout.hasPowerTargets();
	}
	
	@Override
	protected int getGridDistance() {
		return 50;
	}
	
	@Override
	protected int getNormalMax() {
		return 500;
	}
}
