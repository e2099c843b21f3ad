/*
 * Plots workout intervals, per-interval targets and recorded tick values against time, using
 * getTargetValue and getTickValue so a subclass can switch the plotted quantity. setWorkout stores
 * the player, sets maxValue and rebuilds the cached unit-square paths. onDraw draws the unzoomed
 * chart by scaling those paths with flipMatrix, which onSizeChanged builds. drawZoomed draws a
 * window given by the zoom layout: it works out which fractions of time and value are visible,
 * maps data through toViewPoint and adds grid lines and axis labels. scratchPoint, scratchPath,
 * clipRect and gridPaint are shared between these paths and overwritten on each use.
 */
package com.dorrodex.jabit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.TickObject;

import java.util.List;

/**
 * Draws a workout's intervals, target heartrates and recorded ticks, with zoomable axes and labels.
 */
public class WorkoutHeartrateView extends View implements ZoomLayout.ZoomLayoutChild {
	
	/**
	 * Used by formatFloat to scale a value by 10^decimals; its seven entries limit decimals to
	 * 0..6.
	 */
	private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000};
	
	private Paint targetPaint;
	private Paint gridPaint;
	private Paint linePaint;
	private Paint gridLabelPaint;
	private Paint evenColumnPaint;
	private Paint oddColumnPaint;
	private Paint axisLabelPaint;
	private Paint backgroundPaint;
	private LinearGradient targetGradient;
	private LinearGradient lineGradient;

	/**
	 * Target step outline with x as a fraction of total duration and y as a fraction of maxValue;
	 * null when there is no workout or no intervals.
	 */
	private Path targetPath;
	/**
	 * Filled tick-value area in the same unit space as targetPath; null when the workout or its
	 * tick list is missing.
	 */
	private Path tickPath;
	
	private Rect clipRect;
	/**
	 * toViewPoint returns this one instance, so a caller must read x or y before the next call
	 * overwrites them.
	 */
	private PointF scratchPoint;
	
	/**
	 * Chooses between target-height columns and alternating interval bands; it dereferences
	 * mWorkout, so it needs a workout to be set.
	 */
	boolean isHeartrateMode() {
		return mWorkout.hasHeartrateTargets();
	}
	
	/** The widest expected label text - used for spacing tick labels, width only */
	private int timeLabelWidth;
	/**
	 * Width of "999"; sets how wide the y label column is in the zoomed view.
	 */
	private int valueLabelWidth;
	/** The highest expected label text - used for spacing tick labels, height only */
	private int labelHeight;
	private int leftPadding;
	private int bottomPadding;
	
	/** maps the unit-sized cached paths to view pixels, flipping y */
	private Matrix flipMatrix;
	/**
	 * Reused by drawTargetArea, drawTickLine and drawZoomed; each one resets or overwrites it
	 * before drawing.
	 */
	private Path scratchPath;
	
	/**
	 * values may be longer than count after an earlier, larger result, so only the first count
	 * entries are valid.
	 */
	private static class AxisTicks {
		float[] values = new float[0];
		int count;
		int decimals; // digits after the decimal point
	}
	
	private final AxisTicks xAxis = new AxisTicks();
	private final AxisTicks yAxis = new AxisTicks();
	// view coordinates of the tick values
	private float[] xGridPositions = new float[0];
	private float[] yGridPositions = new float[0];
	// line endpoints for Canvas.drawLines
	private float[] xGridLines = new float[0];
	private float[] yGridLines = new float[0];
	
	/**
	 * formatFloat fills this from the right, so a label occupies its last N chars.
	 */
	private final char[] labelBuffer = new char[100];
	
	private Point point = new Point();
	
	/**
	 * Maps x in seconds and y in value units into a width by height window. minX and maxX are
	 * fractions of the duration; minY and maxY are fractions measured down from the top. Inputs
	 * are clamped, so off-window points pin to the edges. Example: duration 600, minX 0.5, maxX 1
	 * gives 300..600 s, and x=450 maps to 0.5*width; maxValue 200, minY 0.25, maxY 0.75 gives
	 * values 150..50, and y=100 maps to 0.5*height.
	 */
	private PointF toViewPoint(float x, float width, float height, float y, float minX, float maxX, float minY, float maxY) {
		float startTime = minX * mWorkout.getTotalDuration();
		float endTime = maxX * mWorkout.getTotalDuration();
		
		// x is scaled linearly onto full view width (from start to end time)
		float vx = (Math.max(startTime, Math.min(endTime, x)) - startTime) / (endTime - startTime) * width;
		// y=max + X*(1-y) maps top to 0 and bottom to height
		float topValue = (float)maxValue;
		topValue = topValue - topValue * minY;
		float bottomValue = (float)maxValue;
		bottomValue *= (1-maxY);
		float vy = (topValue - Math.max(bottomValue, Math.min(topValue, y))) / (topValue - bottomValue) * height;
		
		scratchPoint.set(vx, vy);
		
		return scratchPoint;
	}
	
	/**
	 * Width reserved left of the diagram for value labels, faded in with zoom: 0 at zoom 1, half
	 * at zoom 1.5, and the full valueLabelWidth plus two paddings from zoom 2.
	 */
	private int getDiagramStartX() {
		return (int)(Math.min(1, zoom - 1) * (valueLabelWidth + leftPadding * 2));
	}
	
	/**
	 * Labels sit under the zoomed diagram, pushed down by the label height plus padding using the
	 * same zoom factor.
	 */
	private float getLabelYPosition() {
		return zoomedHeight + Math.min(1, zoom - 1) * (labelHeight + bottomPadding);
	}
	
	/**
	 * Rounds at the first digit of the ceil(log10) decade. Example: 37.4 gives ceil(1.57)=2, mul
	 * 0.1, round(3.74)=4, result 40.
	 */
	private static float roundToSignificant(double num) {
		double absNum = num < 0 ? -num : num;
		int digitShift = (int)Math.ceil((float)Math.log10(absNum));
		float mul = (float)Math.pow(10, 1 - digitShift);
		return Math.round(num * mul) / mul;
	}
	
	/**
	 * Computes rounded tick values between min and max for roughly count ticks.
	 */
	private static void computeNiceTicks(float min, float max, int count, AxisTicks ticks) {
		// Example: min 50, max 150, count 5 gives range/count 20, which stays 20 after rounding.
		// Its leading digit is 2, which is not above 5, so the start is ceil(50/20)*20=60 and the
		// end is 140, giving ticks 60, 80, 100, 120 and 140. A leading digit above 5, as with 70,
		// bumps the step to the next power of ten, 100.
		double range = max - min;
		
		// An empty axis replaces values with a new empty array, so callers draw nothing for it.
		if (count == 0 || range <= 0) {
			ticks.values = new float[0];
			ticks.count = 0;
			return;
		}
		
		double idealStep = roundToSignificant(range / count);
		double magnitude = Math.pow(10, (int)Math.log10(idealStep));
		
		int stepMagnitude = (int)(idealStep / magnitude);
		
		if (stepMagnitude > 5) {
			idealStep = Math.floor(magnitude * 10);
		}
		
		double startCoordinate = Math.ceil(min / idealStep) * idealStep;
		// nextUp widens the end by one ulp so that the c <= end test still counts a tick landing
		// exactly on the end.
		double endCoordinate = Math.nextUp(Math.floor(max / idealStep) * idealStep);
		int tickCount = 0;
		
		// This counting pass and the fill loop below step the same way, so count and the values
		// written agree.
		for (double c = startCoordinate; c <= endCoordinate; c += idealStep) {
			++tickCount;
		}
		
		ticks.count = tickCount;
		
		if (ticks.values.length < ticks.count) {
			ticks.values = new float[ticks.count];
		}
		
		for (int k = 0; k < tickCount; ++k) {
			ticks.values[k] = (float)startCoordinate;
			startCoordinate += idealStep;
		}
		
		if (idealStep < 1) {
			// Example: a step of 0.2 gives ceil(0.699) = 1 decimal.
			ticks.decimals = (int)Math.ceil(-Math.log10(idealStep));
		} else {
			ticks.decimals = 0;
		}
	}
	
	/**
	 * Like computeNiceTicks, but picks the step from fixed time intervals in seconds.
	 */
	private static void computeTimeTicks(float min, float max, int count, WorkoutHeartrateView.AxisTicks ticks) {
		double range = max - min;
		
		if (count == 0 || range <= 0) {
			ticks.values = new float[0];
			ticks.count = 0;
			return;
		}
		
		// Candidate steps in seconds, from 1 s up to 1 h; if none fits within count ticks, the 1 h
		// step is used.
		float[] possibleSteps = { 1, 10, 30, 60, 5*60, 10*60, 30*60, 60*60 };
		double idealStep = possibleSteps[possibleSteps.length - 1];
		
		for (int k = 0; k < possibleSteps.length; ++k) {
			// Takes the smallest step whose tick count fits. Example: a range of 1200 s with count
			// 5 rejects 1, 10, 30 and 60 (1200, 120, 40 and 20 ticks) and picks 300, which gives
			// 4.
			if ((int)Math.ceil(range / possibleSteps[k]) <= count) {
				idealStep = (int)possibleSteps[k];
				break;
			}
		}
		
		double startCoordinate = Math.ceil(min / idealStep) * idealStep;
		double endCoordinate = Math.nextUp(Math.floor(max / idealStep) * idealStep);
		int tickCount = 0;
		
		for (double c = startCoordinate; c <= endCoordinate; c += idealStep) {
			++tickCount;
		}
		
		ticks.count = tickCount;
		
		if (ticks.values.length < ticks.count) {
			ticks.values = new float[ticks.count];
		}
		
		for (int k = 0; k < tickCount; ++k) {
			ticks.values[k] = (float)startCoordinate;
			startCoordinate += idealStep;
		}
		
		if (idealStep < 1) {
			ticks.decimals = (int)Math.ceil(-Math.log10(idealStep));
		} else {
			ticks.decimals = 0;
		}
	}
	
	/**
	 * Writes digits right to left at the end of buf and returns how many chars it used; the caller
	 * draws from buf.length - count. Example: 12.5 with 1 decimal rounds 125, then writes 5, '.',
	 * 2, 1 to give "12.5" and returns 4. Zero writes a single '0' whatever decimals is.
	 */
	private int formatFloat(char[] buf, float f, int decimals) {
		if (f == 0)  {
			buf[buf.length - 1] = '0';
			return 1;
		}
		
		int charCount = 0;
		boolean isNegative = false;
		int index = buf.length - 1; // fill buffer from right
		
		if (f < 0) {
			f = -f; isNegative = true;
		}
		
		if (decimals >= POWERS_OF_TEN.length) {
			decimals = POWERS_OF_TEN.length - 1;
		}
		
		long num = Math.round(f * POWERS_OF_TEN[decimals]); // rounded integer of whole number
		
		// Keeps writing while digits remain or until decimals+1 chars exist, so that the
		// fractional digits and the point are emitted.
		while (num != 0 || charCount < decimals + 1) {
			int remainder = (int)(num % 10);
			num /= 10;
			buf[index--] = (char)('0' + remainder);
			++charCount;
			if (charCount == decimals) {
				buf[index--] = '.';
				++charCount;
			}
		}
		
		if (isNegative) {
			// index already points one slot left of the last digit, so the sign lands just before
			// it.
			buf[index] = '-';
			++charCount;
		}
		
		return charCount;
	}
	
	private void drawTargetColumns(Canvas canvas, float minX, float maxX, float minY, float maxY, float startTime, float endTime, float topValue, float bottomValue, int width, int height) {
		if (mWorkout.getIntervalCount() > 0) {
			// Each column runs from the previous interval's end x (the first one from interval 0's
			// start) to this interval's end x.
			float lastX = toViewPoint(mWorkout.getIntervalStartTime(0), width, height, 0, minX, maxX, minY, maxY).x;

			for (int k=0; k<mWorkout.getIntervalCount(); ++k) {
				Interval interval = mWorkout.getInterval(k);
				PointF endPoint = toViewPoint(mWorkout.getIntervalEndTime(k), width, height, getTargetValue(interval), minX, maxX, minY, maxY);
				
				// Because toViewPoint clamps x, intervals outside the window collapse to
				// zero-width rectangles at its edges.
				if (endPoint.x >= 0) {
					if (endPoint.x > width) {
						break;
					}

					// Intervals with no positive target get no column, leaving the background
					// visible.
					if (getTargetValue(interval) > 0) {
						// The canvas is translated only by the window offset, so the label column
						// width is added here; the bottom is the diagram height.
						canvas.drawRect(getDiagramStartX() + lastX, endPoint.y, getDiagramStartX() + endPoint.x, height, targetPaint);
					}
				}
				lastX = endPoint.x;
			}
		}
	}
	
	int getTargetValue(Interval i) {
		return i.getTargetHeartrate();
	}
	
	int getTickValue(TickObject o) {
		return o.getCurrentHeartrate();
	}
	
	private void drawColumns(Canvas canvas, float minX, float maxX, float minY, float maxY, float startTime, float endTime, float topValue, float bottomValue, int width, int height) {
		if (mWorkout.getIntervalCount() > 0) {
			float lastX = toViewPoint(mWorkout.getIntervalStartTime(0), width, height, 0, minX, maxX, minY, maxY).x;

			for (int k=0; k<mWorkout.getIntervalCount(); ++k) {
				PointF endPoint = toViewPoint(mWorkout.getIntervalEndTime(k), width, height, 0, minX, maxX, minY, maxY);
				
				if (endPoint.x >= 0) {
					if (endPoint.x > width) {
						break;
					}
					
					// Alternates even and odd paint by interval index across the full diagram
					// height.
					canvas.drawRect(getDiagramStartX() + lastX, 0, getDiagramStartX() + endPoint.x, height, k % 2 == 0 ? evenColumnPaint : oddColumnPaint);
				}
				lastX = endPoint.x;
			}
		}
	}
	
	/**
	 * The four-argument View constructor exists only from API 21, hence the annotation; each
	 * constructor ends in initPaints.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	WorkoutHeartrateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints(context);
	}
	
	public WorkoutHeartrateView(Context context) {
		super(context);
		initPaints(context);
	}
	
	public WorkoutHeartrateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}
	
	public WorkoutHeartrateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints(context);
	}

	private int targetColor(boolean opaque) {
		// Keeps the resource color's RGB and forces alpha to 0xA0 whatever opaque is. Example:
		// 0xFF112233 becomes 0xA0112233.
		return (ContextCompat.getColor(getContext(), R.color.colorTarget) & 0x00FFFFFF) | 0xA0000000;
	}
	
	private int columnColor(boolean opaque) {
		// & binds tighter than |, so the Hard intensity color's RGB is kept and its alpha is
		// forced to 0xA0.
		return DisplayUtils.getIntensityColor(getContext(), Intensity.Hard, opaque) & 0x00FFFFFF | 0xA0000000;
	}
	
	/** we cache tickpath and targetpath so we don't have to redo all models data every time */
	private void rebuildTargetPath() {
		// Reads maxValue, so it must run after maxValue is final, as setWorkout does.
		targetPath = null;
		
		if (mWorkout != null && mWorkout.getIntervalCount() > 0) {
			targetPath = new Path();
			
			targetPath.moveTo(0, 0);
			double totalDuration = mWorkout.getTotalDuration();
			
			int lastX = 0;
			int x = 0;

			for (int k=0; k<mWorkout.getIntervalCount(); ++k) {
				Interval interval = mWorkout.getInterval(k);
				x = mWorkout.getIntervalEndTime(k);
				double targetValue = getTargetValue(interval);

				// Intervals without a positive target drop the outline to the baseline for their
				// span.
				if (targetValue <= 0) {
					targetPath.lineTo(lastX, 0);
					targetPath.lineTo(x, 0);
				} else {
					targetPath.lineTo(lastX, (float)targetValue);
					targetPath.lineTo(x, (float)targetValue);
				}
				lastX = x;
			}

			// Returns to the baseline at the last end time so that close() yields a filled area.
			targetPath.lineTo(x, 0);
			targetPath.close();
			
			Matrix scaleMatrix = new Matrix();
			// Example: with duration 600 s and maxValue 200, the point (300, 100) becomes (0.5,
			// 0.5).
			scaleMatrix.postScale((float)(1/totalDuration), (float)(1/maxValue)); // maps to (0,0) -> (1,1)
			
			targetPath.transform(scaleMatrix);
		}
	}
	
	private void rebuildTickPath() {
		tickPath = null;
		
		if (mWorkout != null && mWorkout.getWorkout() != null && mWorkout.getWorkout().getTicks() != null) {
			double totalRuntime = mWorkout.getTotalDuration();
			// tickpath is prescaled so that its bottom right is (1, 1). We scale it to
			// maxheartrate so that full heartrate is drawn, then flip so that the point (0,0) is at bottom left.
			tickPath = new Path(); 
			tickPath.moveTo(0, 0);
			
			List<TickObject> ticks = mWorkout.getWorkout().getTicks();
			
			// An empty tick list still leaves a non-null path containing only the start point.
			if (ticks.size() > 0) {
				for (TickObject tick : ticks) {
					tickPath.lineTo(tick.getTime() / 1000, getTickValue(tick));
				}
				// Drops to the baseline at the last tick time so the closed path fills under the
				// curve.
				tickPath.lineTo(ticks.get(ticks.size() - 1).getTime() / 1000, 0);
			}
			
			tickPath.close();
			
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale((float)(1/totalRuntime), (float)(1/maxValue)); // maps to (0,0) -> (1,1)
			
			tickPath.transform(scaleMatrix);
		}
	}
	
	private void drawGridAndLabels(Canvas canvas, float minX, float maxX, float minY, float maxY, float startTime, float endTime, float topValue, float bottomValue, int width, int height) {
		// Divides by twice the label size so each label gets about double its width or height.
		// Example: width 800 and timeLabelWidth 50 give 8 time ticks.
		computeTimeTicks(startTime, endTime, (width/timeLabelWidth)/2, xAxis);
		computeNiceTicks(bottomValue, topValue, (height/labelHeight)/2, yAxis);
		
		// expand if needed
		if (xGridPositions.length < xAxis.count) {
			xGridPositions = new float[xAxis.count];
		}
		
		if (yGridPositions.length < yAxis.count) {
			yGridPositions = new float[yAxis.count];
		}
		
		if (xGridLines.length < xAxis.count * 4) {
			xGridLines = new float[xAxis.count * 4];
		}
		
		if (yGridLines.length < yAxis.count * 4) {
			yGridLines = new float[yAxis.count * 4];
		}
		
		// Only x is used here; the y argument 0 is a placeholder.
		for (int k=0; k<xAxis.count; ++k) {
			// get x position for all values
			xGridPositions[k] = toViewPoint(xAxis.values[k], width, height, 0, minX, maxX, minY, maxY).x;
		}
		
		for (int k=0; k<yAxis.count; ++k) {
			// get y
			yGridPositions[k] = toViewPoint(0, width, height, yAxis.values[k], minX, maxX, minY, maxY).y;
		}
		
		for (int k=0; k<xAxis.count; ++k) {
			// vertical lines
			xGridLines[k * 4 + 0] = getDiagramStartX() + (float)Math.floor((xGridPositions[k]));
			xGridLines[k * 4 + 1] = 0;
			xGridLines[k * 4 + 2] = getDiagramStartX() + (float)Math.floor((xGridPositions[k]));
			xGridLines[k * 4 + 3] = height;
		}
		
		canvas.drawLines(xGridLines, 0, xAxis.count * 4, gridPaint);
		
		for (int k=0; k<yAxis.count; ++k) {
			// Horizontal lines span the diagram from the label column to its right edge.
			yGridLines[k * 4 + 0] = getDiagramStartX();
			yGridLines[k * 4 + 1] = (float)Math.floor((yGridPositions[k]));
			yGridLines[k * 4 + 2] = getDiagramStartX() + width;
			yGridLines[k * 4 + 3] = (float)Math.floor((yGridPositions[k]));
		}
		
		canvas.drawLines(yGridLines, 0, yAxis.count * 4, gridPaint);
		
		// The same paint serves both axes, so the alignment is reset before each label loop; its
		// alpha comes from drawZoomed.
		axisLabelPaint.setTextAlign(Paint.Align.CENTER);
		for (int k=0; k<xAxis.count; ++k) {
			// Tick values are seconds; the cast happens before the multiply, so milliseconds are
			// whole seconds.
			String duration = DisplayUtils.formatDuration((int)xAxis.values[k] * 1000);
			canvas.drawText(duration, 0, duration.length(), xGridPositions[k] + getDiagramStartX() + 0, getLabelYPosition(), axisLabelPaint);
		}
		
		axisLabelPaint.setTextAlign(Paint.Align.RIGHT);
		for (int k=0; k<yAxis.count; ++k) {
			int valueLen = formatFloat(labelBuffer, yAxis.values[k], yAxis.decimals);
			// Right-aligns the value against the end of the label column and shifts it down half a
			// label height to sit on its grid line.
			canvas.drawText(labelBuffer, labelBuffer.length - valueLen, valueLen, valueLabelWidth + leftPadding, yGridPositions[k] + labelHeight/2, axisLabelPaint);
		}
	}
	
	// parameter of interface ZoomLayoutChild
	private float zoomedWidth;
	/**
	 * Visible diagram size, excluding the label areas, from the last drawZoomed; getLabelYPosition
	 * reads zoomedHeight.
	 */
	private float zoomedHeight;
	/**
	 * Set by setScale and by drawZoomed; getDiagramStartX and the label fade depend on it.
	 */
	private float zoom;
	
	@Override
	public void drawZoomed(Canvas canvas, float zoom, float x, float y, int width, int height, int fullWidth, int fullHeight) {
		// The clip stays inside the scaled content when the visible window is larger than it.
		final float clipWidth = Math.min(fullWidth * zoom, width);
		final float clipHeight = Math.min(fullHeight * zoom, height);
		clipRect.set((int)x, (int)y, (int)(x + clipWidth), (int)(y + clipHeight));
		// only draw the background within the clip window
		canvas.drawRect(clipRect, backgroundPaint);
		
		// These two values use the zoom stored before this call, since this.zoom is updated only
		// further down.
		float diagramStartX = getDiagramStartX();
		float labelAreaHeight = Math.min(1, this.zoom - 1) * (labelHeight + bottomPadding * 2);
		float diagramHeight = getHeight() - labelAreaHeight;
		
		// Converts the window offset and size into fractions of the diagram. Example: at zoom 1
		// with x=0 and width equal to the view width, minX is 0 and maxX is 1, so the whole
		// workout is shown.
		float minX = x / (getWidth() - diagramStartX);
		float maxX = Math.min(1, minX + (width - diagramStartX) / (getWidth() - diagramStartX));
		float minY = y / (diagramHeight);
		float maxY = Math.min(1, minY + (height - labelAreaHeight) / (diagramHeight));
		
		this.zoom = zoom;
		
		zoomedWidth = Math.min(fullWidth * zoom - diagramStartX, width - diagramStartX);
		zoomedHeight = Math.min(fullHeight * zoom - labelAreaHeight, height - labelAreaHeight);
		
		float startTime = minX * mWorkout.getTotalDuration();
		float endTime = maxX * mWorkout.getTotalDuration();
		
		// Label alpha follows the same fade: 0 at zoom 1, 127 at zoom 1.5, 255 from zoom 2.
		axisLabelPaint.setAlpha((int)(Math.min(1, this.zoom - 1) * 255));
		canvas.save();
		canvas.translate(x, y);
		
		float topValue = (float)maxValue;
		topValue = topValue - topValue * minY;
		float bottomValue = (float)maxValue;
		bottomValue *= (1-maxY);
		
		// columns are drawn relative to (0,0) of zoom clip window
		if (isHeartrateMode()) {
			drawTargetColumns(canvas, minX, maxX, minY, maxY, startTime, endTime, topValue, bottomValue, (int)zoomedWidth, (int)zoomedHeight);
		} else {
			drawColumns(canvas, minX, maxX, minY, maxY, startTime, endTime, topValue, bottomValue, (int)zoomedWidth, (int)zoomedHeight);
		}
		
		// grid is drawn relative to (0,0) of zoom clip window
		drawGridAndLabels(canvas, minX, maxX, minY, maxY, startTime, endTime, topValue, bottomValue, (int)zoomedWidth, (int)zoomedHeight);
		
		canvas.restore();
		// Unlike the columns and grid, the tick path is built without the label offset, so it goes
		// into this translation.
		canvas.save(); // ticks are drawn relative to (diagramStartX, 0) of the zoom clip window
		canvas.translate(getDiagramStartX() + x, y);
		// actual ticks
		{
			// -1 marks that no visible tick has been seen yet.
			float lastTime = -1;
			
			scratchPath.reset();
			
			List<TickObject> ticks = mWorkout.getWorkout().getTicks();
			
			if (ticks != null && ticks.size() > 0) {
				for (TickObject tick : ticks) {

					float tickTime = tick.getTime() / 1000;

					// Ticks more than 2 s outside the window are skipped; toViewPoint would clamp
					// them to an edge anyway.
					if (tickTime < startTime - 2 || tickTime > endTime + 2) { continue; } // for performance

					// The area starts on the baseline under the first visible tick so that it can
					// be filled.
					if (lastTime == -1) {
						PointF tickPoint = toViewPoint(tickTime, zoomedWidth, zoomedHeight, 0, minX, maxX, minY, maxY);
						scratchPath.moveTo(tickPoint.x, tickPoint.y);
					}

					PointF tickPoint = toViewPoint(tickTime, zoomedWidth, zoomedHeight, getTickValue(tick), minX, maxX, minY, maxY);
					scratchPath.lineTo(tickPoint.x, tickPoint.y);
					lastTime = tickTime;
				}
				// Ends on the baseline under the last visible tick before close(); when no tick is
				// visible the path stays empty.
				if (lastTime != -1) {
					PointF tickPoint = toViewPoint(lastTime, zoomedWidth, zoomedHeight, 0, minX, maxX, minY, maxY);
					scratchPath.lineTo(tickPoint.x, tickPoint.y);
				}
				scratchPath.close();
			}

			canvas.drawPath(scratchPath, linePaint);
		}
		
		canvas.restore();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (!isInEditMode()) {
			// Gradients run vertically over the view height, switching colors between 30% and 100%
			// of it.
			targetGradient = new LinearGradient(0, 0, 0, h, new int[] {targetColor(true), targetColor(false)}, new float[] {0.3f, 1}, Shader.TileMode.REPEAT);
			lineGradient = new LinearGradient(0, 0, 0, h, new int[] {columnColor(true), columnColor(false)}, new float[] {0.3f, 1}, Shader.TileMode.REPEAT);
			linePaint.setShader(lineGradient);
		}
		
		// Maps the unit space to pixels with y flipped. Example: (0.5, 0.25) in a 1000x400 view
		// becomes (500, 300). drawTargetArea and drawTickLine need it, so they work only after the
		// first size change.
		flipMatrix = new Matrix();
		flipMatrix.setScale(getWidth(), -getHeight());
		flipMatrix.postTranslate(0, getHeight());
	}
	
	protected void initPaints(Context context) { 
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		clipRect = new Rect();
		scratchPoint = new PointF();
		scratchPath = new Path();
		
		targetPaint = new Paint();
		targetPaint.setStyle(Paint.Style.FILL);
		targetPaint.setColor(targetColor(true));
		
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.WHITE);
		
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(Color.BLACK);
		
		gridLabelPaint = new Paint();
		gridLabelPaint.setStyle(Paint.Style.STROKE);
		gridLabelPaint.setColor(Color.BLACK);
		
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.RED);
		
		evenColumnPaint = new Paint();
		evenColumnPaint.setStyle(Paint.Style.FILL);
		evenColumnPaint.setColor(ContextCompat.getColor(context, R.color.colorColumnEven));
		
		oddColumnPaint = new Paint();
		oddColumnPaint.setStyle(Paint.Style.FILL);
		oddColumnPaint.setColor(ContextCompat.getColor(context, R.color.colorColumnOdd));
		
		axisLabelPaint = new Paint();
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setTextSize(DisplayUtils.dpToPx(10, getContext()));
		axisLabelPaint.setColor(Color.BLACK);
		
		// Font top is negative (above the baseline), hence abs; the label sizes assume at most
		// three value digits and times up to 1:00:00.
		labelHeight = (int)Math.abs(axisLabelPaint.getFontMetrics().top);
		timeLabelWidth = (int)axisLabelPaint.measureText("1:00:00");
		valueLabelWidth = (int)axisLabelPaint.measureText("999");
		leftPadding = DisplayUtils.dpToPx(4, getContext());
		bottomPadding = DisplayUtils.dpToPx(4, getContext());
	}
	
	protected void drawTargetArea(Canvas canvas) {
		if (targetPath != null) {
			// Writes the pixel-space copy into scratchPath, leaving the cached unit path
			// unchanged.
			targetPath.transform(flipMatrix, scratchPath);
			canvas.drawPath(scratchPath, targetPaint);
		}
	}
	
	protected void drawGridLines(Canvas canvas, boolean lines) {
		// Multiples of the grid distance below maxValue. Example: maxValue 220 and distance 20
		// give 11 lines, at 0 through 200.
		int count = (int)Math.floor(maxValue / getGridDistance());
		
		for (int k=0; k<count; ++k) {
			int number = getGridDistance() * k;
			
			if (number == 0) {
				// This mutates the shared gridPaint, so after this method it is left as a 1 px
				// light grey line, and drawGridAndLabels draws with it as it stands.
				gridPaint.setStrokeWidth(3);
				gridPaint.setColor(Color.BLACK);
			} else {
				gridPaint.setStrokeWidth(1);
				gridPaint.setColor(0xFFE0E0E0);
			}
			
			float y = (float)(getHeight() * number / maxValue);
			if (lines) {
				canvas.drawLine(0, getHeight() - 1 - y, getWidth(), getHeight() - 1 - y, gridPaint);
			} else if (number > 0) {
				if (k % 2 == 0) {
					// Sizes text to about 1/1.2 of one grid gap. Example: height 440, distance 20
					// and maxValue 220 give about 33 px.
					float textSize = (float) (getHeight() * getGridDistance() / (maxValue * 1.20f));
					gridLabelPaint.setTextSize(textSize);
					// clipRect is reused as scratch for the bounds of "999", which centers each
					// number in a fixed box at both the left and the right edge.
					gridLabelPaint.getTextBounds("999", 0, 3, clipRect);
					float tw = gridLabelPaint.measureText(String.valueOf(number));
					canvas.drawText(String.valueOf(number), 5 + (clipRect.width() - tw) / 2, getHeight() - 1 - y + clipRect.height() / 2, gridLabelPaint);
					canvas.drawText(String.valueOf(number), getWidth() - 5 - clipRect.width() + (clipRect.width() - tw) / 2, getHeight() - 1 - y + clipRect.height() / 2, gridLabelPaint);
				}
			}
		}
	}
	
	protected void drawTickLine(Canvas canvas) {
		if (tickPath != null) {
			scratchPath.reset();
			scratchPath.addPath(tickPath, flipMatrix);
			canvas.drawPath(scratchPath, linePaint);
	
		}
	}
	
	int getGridDistance() {
		return 20;
	}
	
	/**
	 * Default maximum of the y axis; raised when targets or ticks exceed it.
	 */
	int getNormalMax() {
		return 220;
	}
	
	protected double maxValue; //max value of y axis - either the highest heartrate within the workout, or either the highest target heartrate, or normal max
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (getWidth() <= 0 || mWorkout == null) {
			return;
		}
		
		// With no intervals the whole view is filled with the target paint instead of a chart.
		if (mWorkout.getIntervalCount() == 0) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), targetPaint);
			return;
		}
		
		
		if (!isHeartrateMode()) {
			double totalDuration = mWorkout.getTotalDuration();
			
			int startX = 0;
			
			for (int k=0; k<mWorkout.getIntervalCount(); ++k) {
				mWorkout.getInterval(k);
				// ceil makes adjacent bands meet with no gap. Example: end 200 of 600 s in 1000 px
				// gives ceil(333.3)=334.
				int endX = (int)Math.ceil(mWorkout.getIntervalEndTime(k) / totalDuration * getWidth());
				canvas.drawRect(startX, 0, endX, getHeight(), k % 2 == 0 ? evenColumnPaint : oddColumnPaint);
				startX = endX;
			}
		}
		
		// Grid lines go under the data, and labels are drawn last so they sit on top.
		drawGridLines(canvas, true);
		drawTargetArea(canvas);
		drawTickLine(canvas);
		drawGridLines(canvas, false);
	}

	public void setWorkout(WorkoutPlayer workout) {
		mWorkout = workout;
		// The axis maximum is at least getNormalMax and rises to the largest target or tick value.
		// Example: 220 with a tick at 231 gives 231.
		maxValue = getNormalMax();
		
		if (mWorkout != null && mWorkout.getIntervalCount() > 0) {
			for (int k = 0; k < mWorkout.getIntervalCount(); ++k) {
				Interval interval = mWorkout.getInterval(k);
				maxValue = Math.max(maxValue, getTargetValue(interval));
			}
		}
		
		if (mWorkout != null && mWorkout.getWorkout() != null && mWorkout.getWorkout().getTicks() != null) {
			for (TickObject o : mWorkout.getWorkout().getTicks()) {
				maxValue = Math.max(maxValue, getTickValue(o));
			}
		}
		
		// Both rebuilds divide by maxValue, so they run only after it is computed; a null workout
		// leaves both paths null.
		rebuildTargetPath();
		rebuildTickPath();
		invalidate();
	}

	/**
	 * The subclass reads this in isHeartrateMode; it is null until setWorkout is called.
	 */
	protected WorkoutPlayer mWorkout;

	@Override
	public void setScale(float scale) {
		// Sets the zoom that getDiagramStartX and the label fade read before the next drawZoomed.
		zoom = scale;
	}
}
